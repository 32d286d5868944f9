package me.aldanix.simplevoicechatfilters.mixin;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.voice.client.KeyEvents;

import me.aldanix.simplevoicechatfilters.gui.PatchedVoiceChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the voice-chat screen with the patched version.
 * KeyEvents.handleKeybinds opens the voice chat GUI;
 * redirecting its VoiceChatScreen constructor swaps in PatchedVoiceChatScreen.
 */
@Mixin(KeyEvents.class)
public abstract class KeyEventsMixin {

    /**
     * With require = 0, a missing constructor call in handleKeybinds leaves the stock screen in
     * place instead of failing the mixin load; remap = false keeps the target names unmapped.
     */
    @Redirect(
            method = "handleKeybinds",
            at = @At(value = "NEW",
                     target = "Lde/maxhenkel/voicechat/gui/VoiceChatScreen;",
                     remap = false),
            remap = false,
            require = 0
    )
    private VoiceChatScreen simplevoicechatfilters$openPatchedScreen() {
        // The replacement must be a VoiceChatScreen subtype, because the redirected NEW site
        // expects that type.
        return new PatchedVoiceChatScreen();
    }
}
