package net.minecraft.client.input;

/** Stand-in for a mouse button event as the game hands it to a widget; nothing reads its details. */
public record MouseButtonEvent() {
}
