/*
 * Runs the mic preview end to end. A WAV file named by the svcf.mic property serves as microphone
 * input, and playback is read back from a PCM file named from the svcf.speaker value and the
 * current thread's name. The preview is the plugin's static PREVIEW, filtered by the shared
 * ENGINE, and is started and stopped through the Preview button on FiltersScreen. start() loads a
 * one-second 700 Hz clip named beep, so the test can check that clips are dropped while
 * previewing.
 */
package me.aldanix.simplevoicechatfilters.audio;

import static me.aldanix.simplevoicechatfilters.ModTestSupport.FRAME;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.level;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.tone;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.gui.FiltersScreen;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mic preview on the stand-in sound card. */
class MicPreviewTest {
    private static final MicPreview PREVIEW = FiltersVoicechatPlugin.PREVIEW;
    private static EventRegistration voiceChat;

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.wipeConfig();
        voiceChat = ModTestSupport.startMod();
        // 48000 samples at 48 kHz make a one-second clip. refreshAsync returns before the scan
        // ends, so the test polls until beep appears.
        ModTestSupport.writeWav(SoundboardManager.CONFIG_DIR.resolve("beep.wav"), tone(700, 48000, 10000), 48000);
        SoundboardManager.refreshAsync();
        ModTestSupport.waitFor("the beep clip", () -> SoundboardManager.getClips().stream()
                .anyMatch(clip -> clip.id.equals("beep")));
    }

    @Test
    void playsTheFilteredMicrophoneLocallyAndSendsNothingMeanwhile() throws Exception {
        // One second of 440 Hz at amplitude 8000 becomes the recorded microphone input.
        Path mic = Path.of("preview-mic.wav");
        ModTestSupport.writeWav(mic, tone(440, 48000, 8000), 48000);
        System.setProperty("svcf.mic", mic.toString());
        System.setProperty("svcf.speaker", "preview-speaker");
        FiltersVoicechatPlugin.ENGINE.setType(VoiceFilterType.ROBOT);
        FiltersVoicechatPlugin.ENGINE.setIntensity(1f);
        FiltersVoicechatPlugin.syncPreviewEngine();

        Minecraft.getInstance().gui.setScreen(new FiltersScreen());
        // While stopped, the button reads "Preview: off"; pressing it starts the preview.
        ModTestSupport.press("Preview: off");
        assertTrue(PREVIEW.isRunning());
        // A clip queued during the preview and a microphone frame dispatched now must both be
        // silenced: the frame comes back as zeros and the clip is no longer active.
        SoundboardManager.play("beep");
        ClientSoundEvent frame = new ClientSoundEvent(tone(440, FRAME, 8000));
        voiceChat.dispatch(frame);
        assertArrayEquals(new short[FRAME], frame.getRawAudio());
        assertFalse(SoundboardManager.hasActivePlayback(), "queued clip dropped");
        // Half a second allows about 25 frames of 20 ms to play before the stop; at least 10 are
        // required below.
        Thread.sleep(500);
        ModTestSupport.press("Preview: on");
        assertFalse(PREVIEW.isRunning());

        // The played samples are read as 16-bit little-endian shorts; an odd trailing byte is
        // ignored.
        byte[] bytes = Files.readAllBytes(Path.of("preview-speaker-" + Thread.currentThread().getName() + ".pcm"));
        short[] heard = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(heard);
        assertTrue(heard.length >= FRAME * 10, "heard " + heard.length + " samples");
        // A 90 Hz ring carrier moves a 440 Hz tone to 350 and 530 Hz.
        int to = FRAME * 10;
        // A strong 530 Hz component and a weak 440 Hz one over the first 10 frames show that the
        // preview played ROBOT's output, not the raw tone.
        assertTrue(level(heard, 0, to, 530) > 2000);
        assertTrue(level(heard, 0, to, 440) < 500);
    }

    @Test
    void aMissingMicrophoneLeavesItStoppedWithAnError() {
        // For a path that does not exist, pressing the button must leave the preview off and put
        // the error on the button in place of its state.
        System.setProperty("svcf.mic", "no-such-recording.wav");
        Minecraft.getInstance().gui.setScreen(new FiltersScreen());
        ModTestSupport.press("Preview");
        assertFalse(PREVIEW.isRunning());
        assertEquals("Preview: No microphone", ModTestSupport.widget("Preview").getMessage().getString());

        // With the property cleared, a direct start must clear the earlier error; stop() keeps the
        // preview from outliving the test.
        System.clearProperty("svcf.mic");
        PREVIEW.start();
        assertNull(PREVIEW.getErrorMessage());
        PREVIEW.stop();
    }
}
