package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric API's connection events; with no network, the host fires the disconnect. */
public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() {
    }

    /** Runs when the player leaves a server; the handler is the host's connection, if any. */
    public interface Disconnect {
        void onPlayDisconnect(Object handler, Minecraft client);
    }
}
