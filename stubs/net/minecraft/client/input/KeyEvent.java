package net.minecraft.client.input;

/** Stand-in for a key press as the game hands it to a screen. */
public record KeyEvent(int key) {
}
