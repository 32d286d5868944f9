package net.minecraft.client.input;

/** Stand-in for a mouse button event as the game hands it to a widget. */
public record MouseButtonEvent(double x, double y, int button) {
}
