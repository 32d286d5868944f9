package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

/** Stand-in for the player: what the game shows on the action bar is printed instead. */
public class LocalPlayer {
    public void sendOverlayMessage(Component message) {
        System.out.println("[action bar] " + message.getString());
    }
}
