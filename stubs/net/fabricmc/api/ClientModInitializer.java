package net.fabricmc.api;

/** Stand-in for Fabric's client entrypoint, which the loader calls once at start. */
public interface ClientModInitializer {
    void onInitializeClient();
}
