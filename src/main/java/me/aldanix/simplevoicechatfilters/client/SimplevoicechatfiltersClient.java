/*
 * Runs once when the client starts. It loads the saved settings and copies the three filter
 * chains, tone and mix into the shared voice engine. It fills the assignable soundboard slots,
 * hooks the bypass and soundboard keys into the end of each client tick, and starts the
 * soundboard.
 */
package me.aldanix.simplevoicechatfilters.client;

import me.aldanix.simplevoicechatfilters.audio.SoundboardManager;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class SimplevoicechatfiltersClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Must run before get(), which otherwise returns the built-in defaults rather than the
        // file's values.
        FiltersConfig.load();
        FiltersConfig config = FiltersConfig.get();
        FiltersVoicechatPlugin.ENGINE.setType(config.getFilterType());
        FiltersVoicechatPlugin.ENGINE.setIntensity(config.intensity);
        FiltersVoicechatPlugin.ENGINE.setTypeB(config.getFilterTypeB());
        FiltersVoicechatPlugin.ENGINE.setIntensityB(config.intensityB);
        FiltersVoicechatPlugin.ENGINE.setTypeC(config.getFilterTypeC());
        FiltersVoicechatPlugin.ENGINE.setIntensityC(config.intensityC);
        FiltersVoicechatPlugin.ENGINE.setTone(config.tone);
        FiltersVoicechatPlugin.ENGINE.setMixOverride(config.mixOverride);
        // Only the first ASSIGNABLE_SLOT_COUNT slots come from the config; load() sizes that array
        // to exactly this count, so the index stays in range.
        for (int i = 0; i < SoundboardKeyBinds.ASSIGNABLE_SLOT_COUNT; i++) {
            SoundboardKeyBinds.setSlotSound(i, config.soundboardKeybindIds[i]);
        }
        KeyBinds.register();
        SoundboardKeyBinds.register();
        SoundboardManager.refreshAsync();
        SoundboardManager.startLocalPlayback();
        // Stop any running preview if the player leaves a server mid-preview.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FiltersVoicechatPlugin.PREVIEW.stop());
    }
}
