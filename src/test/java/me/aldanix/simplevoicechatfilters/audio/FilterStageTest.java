/*
 * Drives single FilterStage instances as an engine slot does, in FRAME-sized blocks, and checks
 * each effect by measuring its output. run() feeds a signal block by block, so a stage's memory
 * carries across blocks. rms() gives overall loudness and the shared level() helper gives the
 * level at one frequency. Stages keep state between calls, so each check builds its own through
 * stage().
 */
package me.aldanix.simplevoicechatfilters.audio;

import static me.aldanix.simplevoicechatfilters.ModTestSupport.FRAME;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.level;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.tone;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The 14 effects on their DSP blocks, driven block by block as the engine drives a slot. */
class FilterStageTest {

    /** Runs a signal through a stage in 960-sample blocks. */
    private static short[] run(FilterStage stage, short[] input) {
        // Works on a copy, so the caller's input can be reused for every effect. The input length
        // must be a multiple of FRAME, or the last arraycopy overruns out.
        short[] out = input.clone();
        for (int at = 0; at < out.length; at += FRAME) {
            short[] block = Arrays.copyOfRange(out, at, at + FRAME);
            stage.applyTo(block);
            System.arraycopy(block, 0, out, at, FRAME);
        }
        return out;
    }

    private static FilterStage stage(VoiceFilterType type, float intensity) {
        FilterStage stage = new FilterStage();
        stage.setType(type);
        stage.setIntensity(intensity);
        return stage;
    }

    /**
     * Root mean square over [from, to). The sum is kept in double because squares of 16-bit
     * samples would overflow an int after a few terms. An empty range divides 0 by 0 and gives
     * NaN.
     */
    private static double rms(short[] pcm, int from, int to) {
        double sum = 0.0;
        for (int i = from; i < to; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    void everyEffectAudiblyChangesAToneAndNoneOrZeroLeavesIt() {
        short[] input = tone(440, FRAME * 6, 8000);
        // Every type except NONE, at strength 1, must move the tone. From the third frame on, the
        // difference must have an RMS over 400, 5% of the 8000 amplitude, while the output stays
        // under 32000 RMS, so no effect simply saturates.
        for (VoiceFilterType type : VoiceFilterType.values()) {
            if (type == VoiceFilterType.NONE) {
                continue;
            }
            short[] out = run(stage(type, 1f), input);
            short[] diff = new short[out.length];
            for (int i = 0; i < out.length; i++) {
                // The difference of two shorts can reach ±65535, so it is clamped into short range
                // before its RMS is taken.
                diff[i] = (short) Math.max(-32768, Math.min(32767, out[i] - input[i]));
            }
            assertTrue(rms(diff, FRAME * 2, out.length) > 400, type + " left the tone nearly as it was");
            assertTrue(rms(out, FRAME * 2, out.length) < 32000, type + " drove the tone to full scale");
        }
        // A new engine starts at NONE and leaves a frame untouched. Setting ROBOT without a
        // strength must also leave it untouched, because the default strength is 0.
        FilterEngine engine = new FilterEngine();
        short[] frame = tone(440, FRAME, 8000);
        engine.process(frame);
        assertArrayEquals(tone(440, FRAME, 8000), frame, "NONE");
        engine.setType(VoiceFilterType.ROBOT);
        // frame still holds the unchanged tone at this point, so this pass starts from the same
        // input.
        engine.process(frame);
        assertArrayEquals(tone(440, FRAME, 8000), frame, "strength 0");
    }

    @Test
    void pitchTwelveSemitonesUpDoublesTheFrequency() {
        // At strength 2.4, from the fifth frame on, the 880 Hz level must exceed four times the
        // 440 Hz level, meaning the tone has moved up an octave.
        short[] out = run(stage(VoiceFilterType.PITCH, 2.4f), tone(440, FRAME * 10, 8000));
        int from = FRAME * 4;
        assertTrue(level(out, from, out.length, 880) > 4 * level(out, from, out.length, 440));
    }

    @Test
    void echoRepeatsAnImpulseAQuarterSecondLater() {
        // A single impulse in 15 frames, 14400 samples. The search starts at index 1 so the
        // impulse itself is skipped; the loudest later sample is the echo, expected at 12000,
        // which is a quarter second at 48 kHz.
        short[] input = new short[FRAME * 15];
        input[0] = 20000;
        short[] out = run(stage(VoiceFilterType.ECHO, 1f), input);
        int peak = 1;
        for (int i = 1; i < out.length; i++) {
            if (Math.abs(out[i]) > Math.abs(out[peak])) {
                peak = i;
            }
        }
        assertEquals(12000, peak);
    }

    @Test
    void radioKeepsTheVoiceBandAndCutsTheLows() {
        // A 1 kHz tone at amplitude 8000 must keep a level over 6000, while a 100 Hz tone must
        // drop below 800, both measured from the third frame.
        short[] kHz = run(stage(VoiceFilterType.RADIO, 1f), tone(1000, FRAME * 5, 8000));
        short[] low = run(stage(VoiceFilterType.RADIO, 1f), tone(100, FRAME * 5, 8000));
        int from = FRAME * 2;
        assertTrue(level(kHz, from, kHz.length, 1000) > 6000);
        assertTrue(level(low, from, low.length, 100) < 800);
    }

    @Test
    void muffledAtFullStrengthStillPassesTheLowsAndCutsTheHighs() {
        int from = FRAME * 2;
        // MUFFLED at either end of its range, +3 or -3, must still pass 200 Hz at over 3000 of its
        // 4000 amplitude; only +3 is checked for cutting 3 kHz below 400.
        for (float intensity : new float[] { 3f, -3f }) {
            short[] low = run(stage(VoiceFilterType.MUFFLED, intensity), tone(200, FRAME * 5, 4000));
            assertTrue(level(low, from, low.length, 200) > 3000, "200 Hz at " + intensity);
        }
        short[] high = run(stage(VoiceFilterType.MUFFLED, 3f), tone(3000, FRAME * 5, 4000));
        assertTrue(level(high, from, high.length, 3000) < 400);
    }

    @Test
    void switchingTheTypeClearsTheTail() {
        short[] silence = new short[FRAME * 15];
        // Control case: an echo stage left alone still sounds during the silence that follows.
        FilterStage kept = stage(VoiceFilterType.ECHO, 1f);
        run(kept, tone(440, FRAME, 20000));
        assertTrue(rms(run(kept, silence), 0, silence.length) > 100, "echo rings on");

        FilterStage switched = stage(VoiceFilterType.ECHO, 1f);
        run(switched, tone(440, FRAME, 20000));
        // Switching away and back, even to the same type, must empty the delay line, so the
        // silence that follows is exactly zero.
        switched.setType(VoiceFilterType.REVERB);
        switched.setType(VoiceFilterType.ECHO);
        assertEquals(0.0, rms(run(switched, silence), 0, silence.length));
    }
}
