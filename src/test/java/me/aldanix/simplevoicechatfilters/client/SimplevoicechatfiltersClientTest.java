/*
 * Checks a cold start. A config.json written before the mod starts must be restored into the
 * plugin's ENGINE and the soundboard key slots, and exactly one handler must be registered for
 * each of the two sound events. Leaving a server must stop a running preview.
 */
package me.aldanix.simplevoicechatfilters.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Starting the game with the mod restores the saved settings and hooks the voice. */
class SimplevoicechatfiltersClientTest {

    @Test
    void startRestoresSavedSettingsAndRegistersTheSoundHandlers() throws Exception {
        // Starts from an empty config folder, so only the JSON below is loaded.
        ModTestSupport.wipeConfig();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("simplevoicechatfilters/config.json");
        Files.createDirectories(file.getParent());
        // Every slot, strength, tone and mix differs from its default, and the key slot list has
        // an empty id in the middle to show that empty slots round-trip.
        Files.writeString(file, """
                {"filterType": "echo", "intensity": 1.0,
                 "filterTypeB": "pitch", "intensityB": -1.5,
                 "filterTypeC": "reverb", "intensityC": 0.5,
                 "tone": -0.25, "mixOverride": 0.4,
                 "soundboardKeybindIds": ["vineboom", "", "gun"]}
                """);

        EventRegistration voiceChat = ModTestSupport.startMod();

        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;
        assertEquals(VoiceFilterType.ECHO, engine.getType());
        assertEquals(1.0f, engine.getIntensity());
        assertEquals(VoiceFilterType.PITCH, engine.getTypeB());
        assertEquals(-1.5f, engine.getIntensityB());
        assertEquals(VoiceFilterType.REVERB, engine.getTypeC());
        assertEquals(0.5f, engine.getIntensityC());
        assertEquals(-0.25f, engine.getTone());
        assertEquals(0.4f, engine.getMixOverride());
        assertEquals("vineboom", SoundboardKeyBinds.getSlotSound(0));
        assertEquals("", SoundboardKeyBinds.getSlotSound(1));
        assertEquals("gun", SoundboardKeyBinds.getSlotSound(2));
        // Exactly one handler for each event; a second registration would be counted here.
        assertEquals(1, voiceChat.handlerCount(ClientSoundEvent.class));
        assertEquals(1, voiceChat.handlerCount(MergeClientSoundEvent.class));

        FiltersVoicechatPlugin.PREVIEW.start();
        assertTrue(FiltersVoicechatPlugin.PREVIEW.isRunning());
        // Every registered disconnect listener is called as a real disconnect would call it; the
        // handler argument is null here.
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(null, Minecraft.getInstance());
        }
        assertFalse(FiltersVoicechatPlugin.PREVIEW.isRunning(), "leaving the server stops the preview");
    }
}
