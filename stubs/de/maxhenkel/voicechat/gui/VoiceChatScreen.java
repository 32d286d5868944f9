package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Simple Voice Chat's main panel: an empty panel centred on the screen. */
public class VoiceChatScreen extends Screen {
    protected int xSize = 195;
    protected int ySize = 76;
    protected int guiLeft;
    protected int guiTop;

    public VoiceChatScreen() {
        super(Component.literal("Voice Chat"));
    }

    @Override
    protected void init() {
        super.init();
        guiLeft = (width - xSize) / 2;
        guiTop = (height - ySize) / 2;
    }
}
