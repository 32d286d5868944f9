package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;

import net.minecraft.client.Minecraft;

/** Stand-in for Simple Voice Chat's key handling: its key opens the voice chat screen. */
public class KeyEvents {
    public void handleKeybinds() {
        Minecraft.getInstance().gui.setScreen(new VoiceChatScreen());
    }
}
