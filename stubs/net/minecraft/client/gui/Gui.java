package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's gui: holds the current screen and lays it out at a fixed GUI size. */
public class Gui {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private final Minecraft minecraft;
    /** The open screen, or null in game. */
    public Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
