package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

/**
 * Stand-in for the game client: the one instance, its options, the player in the world, the gui
 * that holds the current screen, and the client tick that the host runs.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    /**
     * Never null here, but the game leaves it null until a world is joined.
     */
    public LocalPlayer player = new LocalPlayer();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private boolean shiftDown;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** Host part: holds or releases Shift. */
    public void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** Host part: one client tick. The current screen ticks, then the end-of-tick listeners run. */
    public void tick() {
        if (gui.screen != null) {
            gui.screen.tick();
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }
}
