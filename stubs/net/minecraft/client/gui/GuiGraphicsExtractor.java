package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's drawing surface. Nothing is rendered here, so it draws nothing. */
public class GuiGraphicsExtractor {
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }
}
