package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for a Fabric API event: the listeners registered on it, which the host calls. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host part: the listeners to call, in the order they registered. */
    public List<T> listeners() {
        return listeners;
    }
}
