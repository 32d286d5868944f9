/*
 * Checks FilterEngine both as the voice chat plugin drives it and as a standalone three-slot
 * chain. Microphone frames are wrapped in ClientSoundEvent and dispatched through the registration
 * that startMod returns, so they pass through the plugin's handlers into the static ENGINE.
 * MergeClientSoundEvent is used to check the tail lane. ENGINE and the config are static and
 * shared by every test, so neutral() resets filters, bypass and smoothTails before each one. The
 * chain-order and tone/mix checks build a fresh engine per call through process(), so no filter
 * memory carries between runs.
 */
package me.aldanix.simplevoicechatfilters.audio;

import static me.aldanix.simplevoicechatfilters.ModTestSupport.FRAME;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.level;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.tone;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

import java.util.Arrays;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The live chain: microphone frames through the plugin's handlers into the engine. */
class FilterEngineTest {
    /**
     * The plugin's static engine, the one its sound handlers use; every dispatched frame in these
     * tests passes through this instance.
     */
    private static final FilterEngine ENGINE = FiltersVoicechatPlugin.ENGINE;
    private static EventRegistration voiceChat;

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.wipeConfig();
        // The returned registration is where the plugin's handlers live; dispatching on it is how
        // frames reach the engine.
        voiceChat = ModTestSupport.startMod();
    }

    @BeforeEach
    void neutral() {
        FiltersVoicechatPlugin.resetAllFilters();
        ENGINE.setBypassed(false);
        // One test turns smoothTails off; restoring it here stops that change reaching later tests
        // through the shared config.
        FiltersConfig.get().smoothTails = true;
    }

    /**
     * Dispatches the frame as a microphone event and returns the event's audio once every handler
     * has run, which is what would be sent.
     */
    private short[] send(short[] frame) {
        ClientSoundEvent event = new ClientSoundEvent(frame);
        voiceChat.dispatch(event);
        return event.getRawAudio();
    }

    @Test
    void microphoneFramesAreRingModulatedUntilBypassed() {
        ENGINE.setType(VoiceFilterType.ROBOT);
        ENGINE.setIntensity(1f);
        // A 440 Hz tone at amplitude 8000 stays well inside the 16-bit range, so the product
        // checked below never clips.
        short[] input = tone(440, FRAME, 8000);
        short[] sent = send(input.clone());
        // Full-strength ROBOT multiplies each sample by a 90 Hz sine sampled at 48 kHz; sample 0
        // is always 0 because sin(0) is 0. A tolerance of 1 allows for rounding.
        for (int i = 0; i < FRAME; i++) {
            assertEquals(Math.round(input[i] * Math.sin(2.0 * Math.PI * 90.0 * i / 48000.0)), sent[i], 1);
        }

        // Once bypassed, the same input must come back unchanged sample for sample.
        ENGINE.toggleBypassed();
        assertArrayEquals(input, send(input.clone()));
    }

    @Test
    void leavingBypassDropsAudioHeldFromBefore() {
        ENGINE.setType(VoiceFilterType.ECHO);
        ENGINE.setIntensity(1f);
        // A loud tone fills the echo's delay buffer before bypass is toggled on and then straight
        // off again.
        send(tone(440, FRAME, 20000));
        ENGINE.toggleBypassed();
        ENGINE.toggleBypassed();
        // Fifteen 960-sample frames are 14400 samples, 0.3 s at 48 kHz. That is longer than the
        // 0.25 s echo delay, so any held audio would surface here, yet every frame must stay
        // silent.
        for (int f = 0; f < 15; f++) {
            assertArrayEquals(new short[FRAME], send(new short[FRAME]));
        }
    }

    @Test
    void slotsRunInOrderAThenBThenC() {
        // Builds the expected result by running three separate stages on one frame, one after
        // another in A, B, C order.
        VoiceFilterType[] chain = {VoiceFilterType.MUFFLED, VoiceFilterType.BITCRUSH, VoiceFilterType.ROBOT};
        short[] expected = tone(440, FRAME, 8000);
        for (VoiceFilterType type : chain) {
            FilterStage stage = new FilterStage();
            stage.setType(type);
            stage.setIntensity(1f);
            stage.applyTo(expected);
        }
        // The engine with the same slots at tone 0 and mix 0 must match exactly, and the reversed
        // order must not, which shows the slot order is kept.
        assertArrayEquals(expected, process(chain[0], chain[1], chain[2], 0f, 0f, tone(440, FRAME, 8000)));
        assertFalse(Arrays.equals(expected,
                process(chain[2], chain[1], chain[0], 0f, 0f, tone(440, FRAME, 8000))));
    }

    /**
     * Runs pcm through a new engine with all three slots at strength 1 and the given tone and mix,
     * frame by frame, writing each result back in place. pcm's length must be a multiple of FRAME,
     * or the last arraycopy runs past its end.
     */
    private static short[] process(VoiceFilterType a, VoiceFilterType b, VoiceFilterType c,
                                   float tone, float mix, short[] pcm) {
        FilterEngine engine = new FilterEngine();
        engine.setType(a);
        engine.setIntensity(1f);
        engine.setTypeB(b);
        engine.setIntensityB(1f);
        engine.setTypeC(c);
        engine.setIntensityC(1f);
        engine.setTone(tone);
        engine.setMixOverride(mix);
        for (int at = 0; at < pcm.length; at += FRAME) {
            short[] frame = Arrays.copyOfRange(pcm, at, at + FRAME);
            engine.process(frame);
            System.arraycopy(frame, 0, pcm, at, FRAME);
        }
        return pcm;
    }

    @Test
    void toneAndMixShapeTheChainOutput() {
        VoiceFilterType n = VoiceFilterType.NONE;
        short[] voice = tone(440, FRAME, 8000);
        // Mix -1 must give back the dry input unchanged, even with ROBOT on.
        assertArrayEquals(voice, process(VoiceFilterType.ROBOT, n, n, 0f, -1f, voice.clone()), "mix -1 is dry");
        // Mix +1 must double the change that mix 0 makes. For example, if BITCRUSH moves a sample
        // by 30 at mix 0, it must move it by 60, give or take 1.
        short[] doubled = process(VoiceFilterType.BITCRUSH, n, n, 0f, 1f, voice.clone());
        short[] wet = process(VoiceFilterType.BITCRUSH, n, n, 0f, 0f, voice.clone());
        for (int i = 0; i < FRAME; i++) {
            assertEquals(2 * (wet[i] - voice[i]), doubled[i] - voice[i], 1, "mix +1 doubles the change");
        }

        // Levels are measured from the fourth frame onward, leaving the first three frames out of
        // the measurement.
        int from = FRAME * 3;
        short[] high = tone(6000, FRAME * 5, 8000);
        double open = level(process(VoiceFilterType.CHORUS, n, n, 0f, 0f, high.clone()), from, high.length, 6000);
        // Tone -1 must cut a 6 kHz tone through CHORUS to under a quarter of its level at tone 0.
        // Tone +1 below must do the same to 150 Hz.
        double dark = level(process(VoiceFilterType.CHORUS, n, n, -1f, 0f, high.clone()), from, high.length, 6000);
        assertTrue(dark < open / 4, "tone -1 cuts 6 kHz");

        short[] low = tone(150, FRAME * 5, 8000);
        open = level(process(VoiceFilterType.CHORUS, n, n, 0f, 0f, low.clone()), from, low.length, 150);
        double bright = level(process(VoiceFilterType.CHORUS, n, n, 1f, 0f, low.clone()), from, low.length, 150);
        assertTrue(bright < open / 4, "tone +1 cuts 150 Hz");
    }

    @Test
    void onlyEchoAndReverbRingOnAndNotWhileBypassed() {
        // ROBOT alone keeps no tail, adding REVERB in slot C makes one, and bypass hides it again,
        // so the check has to look past slot A and at the bypass flag.
        ENGINE.setType(VoiceFilterType.ROBOT);
        ENGINE.setIntensity(1f);
        assertFalse(ENGINE.hasTailCapableFilterActive());
        ENGINE.setTypeC(VoiceFilterType.REVERB);
        ENGINE.setIntensityC(1f);
        assertTrue(ENGINE.hasTailCapableFilterActive());
        ENGINE.setBypassed(true);
        assertFalse(ENGINE.hasTailCapableFilterActive());
    }

    @Test
    void resetAllFiltersLeavesEngineConfigAndPreviewNeutral() {
        ENGINE.setTypeB(VoiceFilterType.GROWL);
        ENGINE.setIntensityB(2f);
        ENGINE.setTone(0.5f);
        FiltersConfig.get().setFilterTypeB(VoiceFilterType.GROWL);
        FiltersConfig.get().mixOverride = 0.3f;
        // Syncs the preview engine first, so the reset is checked against a preview that followed
        // the main engine.
        FiltersVoicechatPlugin.syncPreviewEngine();

        FiltersVoicechatPlugin.resetAllFilters();
        // The reset must reach the live engine, the preview engine and the saved config, including
        // mixOverride.
        for (FilterEngine engine : new FilterEngine[] {ENGINE, FiltersVoicechatPlugin.PREVIEW.getEngine()}) {
            assertEquals(VoiceFilterType.NONE, engine.getTypeB());
            assertEquals(0f, engine.getIntensityB());
            assertEquals(0f, engine.getTone());
        }
        assertEquals(VoiceFilterType.NONE, FiltersConfig.get().getFilterTypeB());
        assertEquals(0f, FiltersConfig.get().mixOverride);
    }

    @Test
    void smoothTailsKeepTheLaneOpenAfterTheVoiceStops() {
        ENGINE.setType(VoiceFilterType.ECHO);
        ENGINE.setIntensity(1f);
        // One echoing frame starts a tail.
        send(tone(440, FRAME, 8000));
        MergeClientSoundEvent merge = new MergeClientSoundEvent();
        // With smoothTails on, the merge event receives a silent frame of FRAME samples rather
        // than null, which keeps the lane open after the voice stops.
        voiceChat.dispatch(merge);
        assertNotNull(merge.getMergedAudio());
        assertArrayEquals(new short[FRAME], merge.getMergedAudio());

        // With smoothTails off, the handler leaves the merged audio null.
        FiltersConfig.get().smoothTails = false;
        MergeClientSoundEvent off = new MergeClientSoundEvent();
        voiceChat.dispatch(off);
        assertNull(off.getMergedAudio());
    }
}
