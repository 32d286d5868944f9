package de.maxhenkel.voicechat.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Stand-in for Simple Voice Chat's event registry: keeps each plugin handler for the host. */
public class EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.computeIfAbsent(eventClass, c -> new ArrayList<>()).add((Consumer<Object>) onEvent);
    }

    /** Host part: hands an event to every handler registered for its class. */
    public void dispatch(Object event) {
        for (Consumer<Object> handler : handlers.getOrDefault(event.getClass(), List.of())) {
            handler.accept(event);
        }
    }

    /** Host part: how many handlers are registered for an event class. */
    public int handlerCount(Class<?> eventClass) {
        return handlers.getOrDefault(eventClass, List.of()).size();
    }
}
