package me.aldanix.simplevoicechatfilters.audio;

import java.util.Arrays;
import java.util.Random;

/**
 * One filter slot: holds an effect type, its intensity and all per-type DSP state.
 */
public class FilterStage {

    /**
     * Type and intensity are volatile so that a value set on one thread is visible to the thread
     * that calls applyTo. Each per-type method reads intensity once at its start, so one block is
     * always processed with a single strength.
     */
    private volatile VoiceFilterType type = VoiceFilterType.NONE;
    /**
     * Filter strength in [-3, 3]. The magnitude sets how strong the effect is; in some effects
     * the sign selects a variant. 0 means the stage is inactive.
     */
    private volatile float intensity = 0f;

    // ---- Shared tunable biquad bank (used by several types) ----
    private final BiquadFilter filter1 = new BiquadFilter();
    private final BiquadFilter filter2 = new BiquadFilter();
    private final BiquadFilter auxFilter = new BiquadFilter(); // peak EQ band

    // ---- Per-type state ----
    private final PitchShifter pitchShifter = new PitchShifter();
    private final PitchShifter auxPitchShifter = new PitchShifter(); // second voice for harmonizer/growl
    private final DelayLine delayLine = new DelayLine(24000); // up to 500 ms @ 48 kHz
    private final Vibrato chorusVibratoA = new Vibrato();
    private final Vibrato chorusVibratoB = new Vibrato();
    private final Vibrato chorusVibratoC = new Vibrato();
    private double ringModPhase;
    private double lfoPhase;
    private double chorusWanderPhase; // LFO modulating the chorus voices' own LFO rates

    // Chorus: a single modulated-delay voice in a circular buffer.
    private static final int CHORUS_BUFFER_SIZE = 2048;
    /**
     * Masking with SIZE - 1 only works as a modulo because 2048 is a power of two. The largest
     * chorus delay is 960 + 576 = 1536 samples, which fits in the buffer.
     */
    private static final int CHORUS_BUFFER_MASK  = CHORUS_BUFFER_SIZE - 1;
    private final float[] chorusBuffer = new float[CHORUS_BUFFER_SIZE];
    private int chorusWritePos;
    private double chorusLfoPhase;

    // Echo: circular buffers for the dry input and the fed-back output.
    private static final int ECHO_BUFFER_SIZE = 73000;
    private final float[] echoDry = new float[ECHO_BUFFER_SIZE];
    private final float[] echoOut = new float[ECHO_BUFFER_SIZE];
    private int echoWritePos;

    // Telephone band-pass: second-stage filters cascaded in series with filter1/filter2
    // for the 300–3400 Hz passband (~24 dB/octave each side).
    private final BiquadFilter telephoneHp2 = new BiquadFilter();
    private final BiquadFilter telephoneLp2 = new BiquadFilter();

    // Bitcrush: sample-and-hold state for downsampling.
    private double bitcrushHoldValue;
    private int bitcrushHoldCounter;

    // Whisper: envelope follower for noise modulation.
    private static final int WHISPER_BLOCK_SIZE = 128;
    private double whisperEnvelope;
    private double whisperBlockSumSq;
    private int whisperBlockPos;
    private final Random whisperNoise = new Random();

    // Freeverb-style reverb: 4 parallel feedback combs + 2 allpasses in series.
    private static final int REVERB_COMB_COUNT = 4;
    private static final double[] REVERB_COMB_BASE_SEC = { 0.0297, 0.0371, 0.0411, 0.0437 };
    private static final int REVERB_COMB_BUFFER_SIZE = 8192; // max comb delay = 0.0437 * 2.2 * 48000 ≈ 4615
    private final float[][] reverbCombDry = new float[REVERB_COMB_COUNT][REVERB_COMB_BUFFER_SIZE];
    private final float[][] reverbCombOut = new float[REVERB_COMB_COUNT][REVERB_COMB_BUFFER_SIZE];
    private final int[] reverbCombWritePos = new int[REVERB_COMB_COUNT];

    private static final int REVERB_ALLPASS_BUFFER_SIZE = 512; // longest allpass delay used = 240
    private final float[] reverbAllpass1Buffer = new float[REVERB_ALLPASS_BUFFER_SIZE];
    private final float[] reverbAllpass2Buffer = new float[REVERB_ALLPASS_BUFFER_SIZE];
    private int reverbAllpass1WritePos;
    private int reverbAllpass2WritePos;

    private static final int SAMPLE_RATE = 48000;

    /**
     * Calling this again with the current type does nothing, so the effect's tail and phases
     * survive a repeated selection.
     */
    public synchronized void setType(VoiceFilterType newType) {
        // Changing effect resets this slot's state so the new effect starts clean.
        if (this.type != newType) {
            this.type = newType;
            resetFull();
        }
    }

    public VoiceFilterType getType() {
        return type;
    }

    public void setIntensity(float newIntensity) {
        this.intensity = (float) DspUtils.clamp(newIntensity, -3.0, 3.0);
    }

    public float getIntensity() {
        return intensity;
    }

    /**
     * A slot set to zero strength counts as inactive even when a type is selected.
     */
    public boolean isActive() {
        return type != VoiceFilterType.NONE && intensity != 0f;
    }

    /** Clears ALL per-type state. */
    public void resetFull() {
        filter1.reset();
        filter2.reset();
        auxFilter.reset();
        pitchShifter.reset();
        auxPitchShifter.reset();
        delayLine.reset();
        chorusVibratoA.reset();
        chorusVibratoB.reset();
        chorusVibratoC.reset();
        chorusVibratoA.seedPhase(0.0);
        chorusVibratoB.seedPhase(2.05);
        chorusVibratoC.seedPhase(4.35);
        ringModPhase = 0;
        lfoPhase = 0;
        chorusWanderPhase = 0.0;
        Arrays.fill(chorusBuffer, 0f);
        chorusWritePos = 0;
        chorusLfoPhase = 0.0;
        Arrays.fill(echoDry, 0f);
        Arrays.fill(echoOut, 0f);
        echoWritePos = 0;
        telephoneHp2.reset();
        telephoneLp2.reset();
        bitcrushHoldValue = 0.0;
        bitcrushHoldCounter = 0;
        whisperEnvelope = 0.0;
        whisperBlockSumSq = 0.0;
        whisperBlockPos = 0;
        for (int i = 0; i < REVERB_COMB_COUNT; i++) {
            Arrays.fill(reverbCombDry[i], 0f);
            Arrays.fill(reverbCombOut[i], 0f);
            reverbCombWritePos[i] = 0;
        }
        Arrays.fill(reverbAllpass1Buffer, 0f);
        Arrays.fill(reverbAllpass2Buffer, 0f);
        reverbAllpass1WritePos = 0;
        reverbAllpass2WritePos = 0;
    }

    /**
     * Clears the pitch and delay buffers while keeping oscillator phases, write positions and
     * biquad state.
     */
    public synchronized void resetTransientBuffers() {
        pitchShifter.reset();
        auxPitchShifter.reset();
        delayLine.reset();
        Arrays.fill(chorusBuffer, 0f);

        Arrays.fill(echoDry, 0f);
        Arrays.fill(echoOut, 0f);
        for (int i = 0; i < REVERB_COMB_COUNT; i++) {
            Arrays.fill(reverbCombDry[i], 0f);
            Arrays.fill(reverbCombOut[i], 0f);
        }
        Arrays.fill(reverbAllpass1Buffer, 0f);
        Arrays.fill(reverbAllpass2Buffer, 0f);
    }

    /** Applies this stage's filter to {@code pcm} in place. No-op for NONE. */
    public synchronized void applyTo(short[] pcm) {
        switch (type) {
            case ROBOT -> applyRobot(pcm);
            case MUFFLED -> applyMuffled(pcm);
            case PITCH -> applyPitch(pcm);
            case DEMON -> applyDemon(pcm);
            case RADIO -> applyRadio(pcm);
            case ECHO -> applyEcho(pcm);
            case CHORUS -> applyChorus(pcm);
            case MEGAPHONE -> applyMegaphone(pcm);
            case DEEP_FRIED -> applyDeepFried(pcm);
            case HARMONIZER -> applyHarmonizer(pcm);
            case GROWL -> applyGrowl(pcm);
            case BITCRUSH -> applyBitcrush(pcm);
            case WHISPER -> applyWhisper(pcm);
            case REVERB -> applyReverb(pcm);
            default -> { /* nothing */ }
        }
    }

    // ------------------------------------------------------------------
    // Per-type DSP. Most effects derive their parameters from |intensity|:
    //   |i| in [0,1] moves from the mildest setting to the default one.
    //   |i| in [1,3] moves from the default setting to the extreme one.
    // ------------------------------------------------------------------

    /** Converts milliseconds to samples at 48 kHz. */
    private static double msToSamples(double ms) {
        return ms * SAMPLE_RATE / 1000.0;
    }

    /**
     * Maps a magnitude in [0,1] from {@code min} to {@code def}, and a magnitude in [1,3] from
     * {@code def} to {@code max}.
     */
    private static double paramForMagnitude(double absIntensity, double min, double def, double max) {
        if (absIntensity <= 1.0)
            return DspUtils.lerp(min, def, Math.max(0.0, absIntensity));
        else
            return DspUtils.lerp(def, max, Math.min(absIntensity - 1.0, 2.0) / 2.0);
    }

    // ---- Robot ----

    private void applyRobot(short[] pcm) {
        double a = Math.abs(intensity);

        // Ring-modulation carrier from 10 Hz through 90 Hz (default) up to 400 Hz.
        double carrierHz = paramForMagnitude(a, 10.0, 90.0, 400.0);
        // Worked example: at the default 90 Hz the phase step is 2π * 90 / 48000 ≈ 0.0118 rad per
        // sample.
        double carrierInc = 2.0 * Math.PI * carrierHz / SAMPLE_RATE;

        for (int i = 0; i < pcm.length; i++) {
            // The carrier is a bipolar sine, so the output passes zero at each half cycle, which
            // is what gives ring modulation its metallic tone.
            pcm[i] = DspUtils.clampToShort(pcm[i] * Math.sin(ringModPhase));
            ringModPhase += carrierInc;
            // Wrapping the phase each cycle keeps it small, so sin() keeps full precision over
            // long streams.
            if (ringModPhase > 2.0 * Math.PI) ringModPhase -= 2.0 * Math.PI;
        }
    }

    // ---- Chorus ----

    private void applyChorus(short[] pcm) {
        double a = Math.abs(intensity);

        // Rate, depth and mix all grow with the magnitude.
        double rateHz  = paramForMagnitude(a, 0.05, 0.8,  5.0);
        double depth   = paramForMagnitude(a, 0.0,  0.5,  1.0);
        double wetMix  = paramForMagnitude(a, 0.0,  0.5,  1.0);

        // The 960-sample base delay is larger than the 576-sample maximum sweep, so the read
        // position always stays behind the write position.
        double baseDelay    = 960.0;          // 20 ms
        double depthDelay   = 576.0 * depth;  // up to 12 ms sweep
        double inc          = 2.0 * Math.PI * rateHz / SAMPLE_RATE;

        for (int i = 0; i < pcm.length; i++) {
            // The sample is written before the delayed read. This is harmless because the delay is
            // at least 384 samples and never reaches the slot just written.
            chorusBuffer[chorusWritePos & CHORUS_BUFFER_MASK] = pcm[i];

            double delay = baseDelay + depthDelay * Math.sin(chorusLfoPhase);
            double wet = chorusInterpolate(chorusWritePos - delay);
            double dry = pcm[i];
            pcm[i] = DspUtils.clampToShort((1.0 - wetMix) * dry + wetMix * wet);

            // The write index is only masked when used, never wrapped itself.
            chorusWritePos++;
            chorusLfoPhase += inc;
            if (chorusLfoPhase > 2.0 * Math.PI) chorusLfoPhase -= 2.0 * Math.PI;
        }
    }

    /**
     * Linear interpolation between two neighbouring samples for a fractional delay. The position
     * can be negative; the mask still maps it correctly, for example -1 & 2047 = 2047.
     */
    private double chorusInterpolate(double pos) {
        int i = (int) Math.floor(pos);
        double frac = pos - i;
        float s0 = chorusBuffer[i & CHORUS_BUFFER_MASK];
        float s1 = chorusBuffer[(i + 1) & CHORUS_BUFFER_MASK];
        return DspUtils.lerp(s0, s1, frac);
    }

    // ---- Echo ----

    private void applyEcho(short[] pcm) {
        double a = Math.abs(intensity);

        // Delay time, feedback and wet mix all grow with the magnitude.
        double delayMs = paramForMagnitude(a, 30.0, 250.0, 1500.0);
        double feedback = paramForMagnitude(a, 0.0, 0.35,  0.9);
        double wetMix  = paramForMagnitude(a, 0.0,  0.35,  1.0);

        // The lower bound of 1 keeps the read slot different from the slot written in the same
        // iteration.
        int delaySamples = (int) DspUtils.clamp(
                msToSamples(delayMs), 1, ECHO_BUFFER_SIZE - 1);

        for (int i = 0; i < pcm.length; i++) {
            // floorMod is used because the write index minus the delay is negative near the start
            // of the buffer.
            int readPos = Math.floorMod(
                    echoWritePos - delaySamples, ECHO_BUFFER_SIZE);
            double dryDelayed = echoDry[readPos];
            double wetDelayed = echoOut[readPos];
            // The dry input and the fed-back output are kept in separate buffers, so the feedback
            // only circulates the wet path. With the feedback clamped to 0.9 and stored at 16-bit
            // range, the loop cannot grow without bound.
            double wet = dryDelayed + feedback * wetDelayed;
            double dry = pcm[i];
            echoDry[echoWritePos] = (float) dry;
            // The stored feedback signal is kept within the 16-bit range.
            echoOut[echoWritePos] =
                    (float) DspUtils.clamp(wet, -32768.0, 32767.0);
            pcm[i] = DspUtils.clampToShort((1.0 - wetMix) * dry + wetMix * wet);
            echoWritePos = (echoWritePos + 1) % ECHO_BUFFER_SIZE;
        }
    }

    // ---- Bitcrush ----

    private void applyBitcrush(short[] pcm) {
        double a = Math.abs(intensity);

        // Bit depth falls and the downsampling factor rises with the magnitude.
        double bits = paramForMagnitude(a, 16.0, 8.0, 2.0);
        int downsample = Math.max(1, (int) Math.round(
                paramForMagnitude(a, 1.0, 4.0, 32.0)));

        // Levels on each side of zero, for example 2^7 = 128 at 8 bits.
        double levels = Math.pow(2.0, bits - 1.0);
        for (int i = 0; i < pcm.length; i++) {
            // The hold counter persists across calls, so a hold period that spans a block boundary
            // is continued rather than restarted.
            if (bitcrushHoldCounter == 0) {
                bitcrushHoldValue = pcm[i] / 32767.0;
            }
            bitcrushHoldCounter = (bitcrushHoldCounter + 1) % downsample;
            double held = Math.round(bitcrushHoldValue * levels) / levels;
            pcm[i] = DspUtils.clampToShort(held * 32767.0);
        }
    }

    // ---- Radio ----

    private void applyRadio(short[] pcm) {
        double a = Math.abs(intensity);
        // Radio strength saturates at magnitude 1. Above that only the dry/wet blend is at its
        // limit and nothing else changes.
        double m = Math.min(a, 1.0);
        double q = 0.7071067811865476; // Butterworth Q
        double lo = 300.0, hi = 3400.0;
        // The coefficients are recomputed every block but the filter state is kept, so setting
        // them with fixed values does not click between blocks.
        filter1.set(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, lo, q, 0.0);
        telephoneHp2.set(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, lo, q, 0.0);
        filter2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, hi, q, 0.0);
        telephoneLp2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, hi, q, 0.0);

        for (int i = 0; i < pcm.length; i++) {
            double dry = pcm[i];
            // Two high-pass and two low-pass stages in series give the steeper band edges of the
            // telephone passband.
            double s = filter1.process(dry);
            s = telephoneHp2.process(s);
            s = filter2.process(s);
            s = telephoneLp2.process(s);
            double drive = 1.6;
            // tanh soft-clips the normalized signal with drive 1.6. The 0.92 factor keeps the peak
            // just below full scale.
            s = Math.tanh(s / 32767.0 * drive) * 0.92 * 32767.0;
            pcm[i] = DspUtils.clampToShort(DspUtils.lerp(dry, s, m));
        }
    }

    // ---- Whisper ----

    private void applyWhisper(short[] pcm) {
        double a = Math.abs(intensity);
        // Whisper strength saturates at magnitude 1.
        double m = Math.min(a, 1.0);
        for (int i = 0; i < pcm.length; i++) {
            double s = pcm[i] / 32767.0;
            whisperBlockSumSq += s * s;
            whisperBlockPos++;
            // The envelope is updated once per 128 samples (about 2.7 ms). Each update keeps 72 %
            // of the old value, so the noise follows speech loudness without tracking every cycle.
            if (whisperBlockPos >= WHISPER_BLOCK_SIZE) {
                double blockRms = Math.sqrt(whisperBlockSumSq / WHISPER_BLOCK_SIZE);
                whisperEnvelope = 0.72 * whisperEnvelope + 0.28 * blockRms;
                whisperBlockSumSq = 0.0;
                whisperBlockPos = 0;
            }

            // Gaussian noise scaled by the envelope replaces the voice, so silence stays silent
            // while loud speech gives louder noise.
            double noise  = whisperNoise.nextGaussian() * whisperEnvelope * 1.6;
            double dry    = pcm[i];
            pcm[i] = DspUtils.clampToShort(DspUtils.lerp(dry, noise * 32767.0, m));
        }
    }

    // ---- Reverb ----

    private void applyReverb(short[] pcm) {
        double a = Math.abs(intensity);

        // Room size and wet mix both grow with the magnitude.
        double size = paramForMagnitude(a, 0.0, 0.5, 1.0);
        double wetMix = paramForMagnitude(a, 0.0, 0.35, 1.0);

        // Room size scales every comb delay from 0.6x to 2.2x. Worked example: at size 0.5 the
        // scale is 1.4, so the first comb is 0.0297 * 1.4 * 48000 ≈ 1995 samples.
        double delayScale    = 0.60 + 1.60 * size;
        // Worked example: at size 0.5 the base feedback is 0.81, giving the combs 0.81, 0.822,
        // 0.834 and 0.846. The caps at 0.90 and 0.92 keep every comb decaying.
        double baseFeedback  = Math.min(0.70 + 0.22 * size, 0.90);

        int[]     combDelay    = new int[REVERB_COMB_COUNT];
        double[]  combFeedback = new double[REVERB_COMB_COUNT];
        for (int c = 0; c < REVERB_COMB_COUNT; c++) {
            combDelay[c]    = (int) DspUtils.clamp(REVERB_COMB_BASE_SEC[c] * delayScale * SAMPLE_RATE,
                    1, REVERB_COMB_BUFFER_SIZE - 1);
            combFeedback[c] = Math.min(baseFeedback + c * 0.012, 0.92);
        }

        // Two allpass stages in series (5 ms and 1.7 ms) diffuse the comb output.
        int  allpass1Delay = (int) DspUtils.clamp(240.0,
                1, REVERB_ALLPASS_BUFFER_SIZE - 1);
        // 81.6 truncates to 81 samples here.
        int  allpass2Delay = (int) DspUtils.clamp(81.6,
                1, REVERB_ALLPASS_BUFFER_SIZE - 1);
        double allpassGain   = 0.7;

        for (int i = 0; i < pcm.length; i++) {
            double dry = pcm[i];
            double combSum = 0.0;

            for (int c = 0; c < REVERB_COMB_COUNT; c++) {
                int readPos   = Math.floorMod(
                        reverbCombWritePos[c] - combDelay[c], REVERB_COMB_BUFFER_SIZE);
                double dryDelayed = reverbCombDry[c][readPos];
                double wetDelayed = reverbCombOut[c][readPos];
                double out = dryDelayed + combFeedback[c] * wetDelayed;
                // As in the echo, each comb stores the dry input and its own output separately,
                // and the stored output is limited to the 16-bit range.
                reverbCombDry[c][reverbCombWritePos[c]] = (float) dry;
                reverbCombOut[c][reverbCombWritePos[c]] = (float) DspUtils.clamp(out, -32768.0, 32767.0);
                reverbCombWritePos[c] = (reverbCombWritePos[c] + 1) % REVERB_COMB_BUFFER_SIZE;
                // The four comb outputs are summed without scaling; only the final blend and the
                // short clamp bound the level.
                combSum += out;
            }

            // applyAllpass receives the write index by value, so the caller must advance each
            // index after the call.
            double allpassOut = applyAllpass(combSum, reverbAllpass1Buffer, reverbAllpass1WritePos,
                    allpass1Delay, allpassGain);
            reverbAllpass1WritePos = (reverbAllpass1WritePos + 1) % REVERB_ALLPASS_BUFFER_SIZE;
            allpassOut = applyAllpass(allpassOut, reverbAllpass2Buffer, reverbAllpass2WritePos,
                    allpass2Delay, allpassGain);
            reverbAllpass2WritePos = (reverbAllpass2WritePos + 1) % REVERB_ALLPASS_BUFFER_SIZE;

            pcm[i] = DspUtils.clampToShort(DspUtils.lerp(dry, allpassOut, wetMix));
        }
    }

    /**
     * Schroeder allpass with gain g: it stores input + g * delayed and returns delayed - g *
     * stored. This spreads echoes in time without colouring the steady-state spectrum.
     */
    private double applyAllpass(double input, float[] buffer, int writePos, int delay, double coefficient) {
        int readPos = Math.floorMod(writePos - delay, buffer.length);
        double delayed = buffer[readPos];

        double feedback = input + coefficient * delayed;
        buffer[writePos] = (float) DspUtils.clamp(feedback, -32768.0, 32767.0);
        return -coefficient * feedback + delayed;
    }

    /**
     * Earlier robot profile. Not wired into active dispatch.
     */
    private void applyRobotLegacy(short[] pcm) {
        double a = Math.abs(intensity);
        // Magnitude up to 1 sets the wet amount; the part above 1 raises the carrier and adds
        // mild 16->12-bit crushing.
        double wet = DspUtils.clamp(a, 0.0, 1.0);
        double extra = DspUtils.clamp(a - 1.0, 0.0, 2.0);

        double carrierHz = 40.0 + 70.0 * Math.min(a, 1.0) + 40.0 * extra;
        // Negative intensity uses a square carrier instead of a unipolar sine.
        boolean square = intensity < 0f;

        double bits = 16.0 - 4.0 * (extra / 2.0);
        double inc = 2.0 * Math.PI * carrierHz / SAMPLE_RATE;
        // Makeup gain offsets the level lost to the unipolar carrier; the square carrier needs none.
        double depthComp = square ? 1.0 : 1.0 / (1.0 - 0.5 * wet);
        for (int i = 0; i < pcm.length; i++) {
            double carrier = square ? (Math.sin(ringModPhase) >= 0 ? 1.0 : -1.0)
                                    : (0.5 + 0.5 * Math.sin(ringModPhase));
            double dry = pcm[i];
            double modulated = dry * carrier;
            double s = DspUtils.lerp(dry, modulated, wet) * depthComp;
            if (bits < 16.0) {
                s = DspUtils.bitCrush(s, bits);
            }
            pcm[i] = DspUtils.clampToShort(s);

            ringModPhase += inc;
            if (ringModPhase > 2.0 * Math.PI) ringModPhase -= 2.0 * Math.PI;
        }
    }

    // ---- Muffled ----

    private void applyMuffled(short[] pcm) {
        // The magnitude is tripled, so the 1800 Hz default cutoff is already reached at
        // |intensity| = 1/3.
        double a = Math.abs(intensity) * 3.0;
        double cutoff = DspUtils.lerp(18000.0, 1800.0, Math.min(a, 1.0));
        if (a > 1.0) {
            // Reaches 500 Hz at a = 3 and stays there, so the cutoff never goes negative.
            double depth = Math.min((a - 1.0) / 2.0, 1.0);
            cutoff = DspUtils.lerp(1800.0, 500.0, depth); // scale extreme depth to muddy thuds
        }
        // Two identical 2-pole low-passes in series give a steeper roll-off than one.
        filter1.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, cutoff, 0.707, 0.0);
        filter2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, cutoff, 0.707, 0.0);

        // Negative intensity adds saturation on top of the muffle.
        boolean growl = intensity < 0f;
        double drive = growl ? DspUtils.clamp(a * 0.5, 0.0, 1.5) : 0.0;
        // Makeup gain compensates for the energy removed by the lower cutoff.
        double makeup = DspUtils.lerp(1.0, 1.6, Math.min(a, 1.0));
        for (int i = 0; i < pcm.length; i++) {
            double s = filter1.process(pcm[i]);
            s = filter2.process(s);
            s *= makeup;
            if (drive > 0.0) {
                s = DspUtils.saturate(s, drive);
            }
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    // ---- Pitch ----

    private void applyPitch(short[] pcm) {
        // Sign selects the direction: negative lowers, positive raises the pitch.
        double semitones = DspUtils.clamp(intensity * 5.0, -15.0, 15.0);
        double ratio = Math.pow(2.0, semitones / 12.0);
        pitchShifter.process(pcm, ratio);
    }

    // ---- Demon ----

    private void applyDemon(short[] pcm) {
        double a = Math.abs(intensity);

        // Pitch drops further as the magnitude grows, down to half speed.
        double ratio = DspUtils.clamp(1.0 - 0.17 * a, 0.5, 1.0);
        pitchShifter.process(pcm, ratio);

        double cutoff = DspUtils.lerp(9000.0, 1100.0, Math.min(a, 1.0));
        if (a > 1.0) {
            double extra = (a - 1.0) / 2.0;
            cutoff = DspUtils.lerp(1100.0, 600.0, extra); // darker still past full strength
        }
        // The filter is set after the pitch shift runs but before any sample is filtered, so the
        // whole block uses the cutoff computed here.
        filter1.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, cutoff, 0.8, 0.0);

        double drive = 0.3 + 0.35 * a;
        double makeup = DspUtils.lerp(1.0, 1.5, Math.min(a, 1.0));
        for (int i = 0; i < pcm.length; i++) {
            double s = filter1.process(pcm[i]);
            s = DspUtils.saturate(s, drive) * makeup;
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    /**
     * Earlier radio profile. Not wired into active dispatch.
     */
    private void applyRadioLegacy(short[] pcm) {
        double a = Math.abs(intensity) * 3.0;
        double p = a / 3.0;

        // Negative narrows the band further and adds bit crushing.
        boolean tight = intensity < 0f;
        double lo, hi;
        if (tight) {
            lo = DspUtils.lerp(300.0, 700.0, p);
            hi = DspUtils.lerp(3400.0, 2200.0, p);
        } else {
            lo = DspUtils.lerp(300.0, 500.0, p);
            hi = DspUtils.lerp(3400.0, 2800.0, p);
        }
        filter1.set(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, lo, 0.707, 0.0);
        filter2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, hi, 0.707, 0.0);

        double drive = DspUtils.clamp(a * 0.45, 0.0, 1.3);
        double bits = tight ? DspUtils.clamp(16.0 - a * 1.8, 8.0, 16.0) : 16.0;
        double makeup = DspUtils.lerp(1.0, 1.5, p);
        for (int i = 0; i < pcm.length; i++) {
            double s = filter1.process(pcm[i]);
            s = filter2.process(s);
            s = DspUtils.saturate(s, drive) * makeup;
            if (bits < 16.0) {
                s = DspUtils.bitCrush(s, bits);
            }
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    /**
     * Earlier room-echo profile. Not wired into active dispatch.
     */
    private void applyEchoLegacy(short[] pcm) {
        double a = Math.abs(intensity);
        double p = Math.min(a, 3.0) / 3.0;

        // Negative switches to hall character: longer, darker repeats.
        boolean hall = intensity < 0f;
        double delayMs = hall ? DspUtils.lerp(220.0, 420.0, p)
                              : DspUtils.lerp(90.0, 220.0, p);
        double feedback = hall ? DspUtils.lerp(0.35, 0.6, p)
                               : DspUtils.lerp(0.2, 0.4, p);
        double wet = DspUtils.clamp(0.35 + 0.15 * a, 0.0, 0.8);
        // Hall repeats are damped more strongly.
        double damping = hall ? 3500.0 : 5500.0;

        int delaySamples = (int) msToSamples(delayMs);
        delayLine.process(pcm, delaySamples, feedback, wet, damping);
    }

    // ---- Chorus ----

    /**
     * Earlier three-voice chorus profile. Not wired into active dispatch.
     */
    private void applyChorusLegacy(short[] pcm) {
        double a = Math.abs(intensity);
        double p = Math.min(a, 3.0) / 3.0;

        // Negative uses a slower, wider three-voice spread.
        boolean wide = intensity < 0f;
        double baseRateA = wide ? 0.33 : 0.45;
        double baseRateB = wide ? 0.5 : 0.65;
        double baseRateC = wide ? 0.7 : 0.88;
        double depthA = wide ? DspUtils.lerp(6.0, 15.0, p) : DspUtils.lerp(5.0, 12.0, p);
        double depthB = depthA * 0.85;
        double depthC = depthA * 1.2;
        double feedback = DspUtils.clamp(0.15 + 0.13 * p, 0.0, 0.3);

        // A very slow (~0.05-0.08 Hz) ±25 % wander on each voice's rate keeps the three voices
        // drifting against each other.
        double dt = pcm.length / (double) SAMPLE_RATE;
        // 0.377 rad/s is 2π * 0.06 Hz. With the per-voice multipliers 0.8, 1.0 and 1.3 the wander
        // runs at about 0.048, 0.06 and 0.078 Hz. The phase is advanced once per block, based on
        // the block duration.
        chorusWanderPhase += 0.37699111843077515 * dt;
        if (chorusWanderPhase > 2.0 * Math.PI) chorusWanderPhase -= 2.0 * Math.PI;
        double rateA = baseRateA + 0.25 * baseRateA * Math.sin(chorusWanderPhase * 1.0);
        double rateB = baseRateB + 0.25 * baseRateB * Math.sin(chorusWanderPhase * 1.3 + 2.1);
        double rateC = baseRateC + 0.25 * baseRateC * Math.sin(chorusWanderPhase * 0.8 + 4.2);

        // Three independent voices with slightly different rates/depths
        short[] v1 = pcm.clone();
        short[] v2 = pcm.clone();
        short[] v3 = pcm.clone();
        chorusVibratoA.process(v1, rateA, msToSamples(depthA),
                msToSamples(18.0), feedback);
        chorusVibratoB.process(v2, rateB, msToSamples(depthB),
                msToSamples(27.0), feedback);
        chorusVibratoC.process(v3, rateC, msToSamples(depthC),
                msToSamples(40.0), feedback);

        // Per-voice level grows with the magnitude; the output is normalized for the summed
        // voices, treating them as partially coherent (factor 0.6).
        double perVoice = DspUtils.clamp(0.42 + 0.28 * p, 0.0, 0.7);
        // Worked example: at perVoice 0.7 the gain is 1 / sqrt(1 + 3 * 0.49 * 0.6) ≈ 0.73.
        double gain = 1.0 / Math.sqrt(1.0 + 3.0 * perVoice * perVoice * 0.6);

        // Wet voices share one tone-control lowpass.
        filter1.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, 9000.0, 0.707, 0.0);

        for (int i = 0; i < pcm.length; i++) {
            double dry = pcm[i];
            double wetSum = perVoice * v1[i] + perVoice * v2[i] + perVoice * v3[i];
            double filtered = filter1.process(wetSum);
            double s = (dry + filtered) * gain;
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    // ---- Megaphone ----

    private void applyMegaphone(short[] pcm) {
        // Tripled and then divided by 3, so p equals |intensity| and runs up to 3 rather than 1.
        double a = Math.abs(intensity) * 3.0;
        double p = a / 3.0;

        // Negative pushes into crunchier, more saturated megaphone instead.
        boolean crunch = intensity < 0f;
        double lo = DspUtils.lerp(300.0, 550.0, p);
        double hi = DspUtils.lerp(4200.0, 3200.0, p);
        filter1.set(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, lo, 0.8, 0.0);
        filter2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, hi, 0.8, 0.0);

        // Peak band at 1.7 kHz adds the megaphone honk, from 4 dB up to 10 dB.
        double resGainDb = DspUtils.lerp(4.0, 10.0, p);
        // A narrow peak (Q 2.2) placed after the band-pass and before the saturation, so the honk
        // is also driven into the clipper.
        auxFilter.set(BiquadFilter.Type.PEAK, SAMPLE_RATE,
                1700.0, 2.2, resGainDb);

        double drive = crunch ? DspUtils.lerp(0.6, 1.8, p) : DspUtils.lerp(0.3, 0.9, p);
        double makeup = DspUtils.lerp(1.0, 1.4, p);
        for (int i = 0; i < pcm.length; i++) {
            double s = filter1.process(pcm[i]);
            s = filter2.process(s);
            s = auxFilter.process(s);
            s = DspUtils.saturate(s, drive) * makeup;
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    // ---- Deep Fried ----

    private void applyDeepFried(short[] pcm) {
        // The magnitude is capped at 3, so p stays in [0, 1].
        double a = Math.min(Math.abs(intensity) * 3.0, 3.0);
        double p = a / 3.0;

        // Negative moves the presence peak higher for a screechier tone.
        boolean squawk = intensity < 0f;

        double gainDb = DspUtils.lerp(6.0, 30.0, p);
        // Worked example: 6 dB gives a gain of about 2.0 and 30 dB about 31.6.
        double preGain = Math.pow(10.0, gainDb / 20.0);

        double centerHz = squawk ? 4500.0 : 3000.0;
        double peakDb = DspUtils.lerp(6.0, 16.0, p);
        auxFilter.set(BiquadFilter.Type.PEAK, SAMPLE_RATE,
                centerHz, 3.0, peakDb);

        // Hard clip at 92 % of full scale.
        double ceiling = 32767.0 * 0.92;
        // Bit depth falls from 14 to 8 as the strength rises.
        double bits = DspUtils.clamp(14.0 - 6.0 * p, 8.0, 14.0);

        for (int i = 0; i < pcm.length; i++) {
            double s = pcm[i] * preGain;
            s = auxFilter.process(s);
            // The hard clip comes before the bit crush, so quantization steps are computed on an
            // already limited signal.
            s = DspUtils.clamp(s, -ceiling, ceiling);
            s = DspUtils.bitCrush(s, bits);
            pcm[i] = DspUtils.clampToShort(s);
        }
    }

    // ---- Harmonizer ----

    private void applyHarmonizer(short[] pcm) {
        double a = Math.abs(intensity);

        // The magnitude above 1 adds a second harmony voice.
        // Negative stacks the harmonies below the voice instead of above.
        double over = DspUtils.clamp(a - 1.0, 0.0, 2.0);
        boolean minor = intensity < 0f;

        double semis1 = minor ? -3.0 : 4.0;
        // The harmony is shifted from a copy so the dry voice stays untouched. Each harmony voice
        // has its own shifter because each keeps its own buffer state.
        short[] second = pcm.clone();
        pitchShifter.process(second, Math.pow(2.0, semis1 / 12.0));
        // First harmony fades in over magnitude 0..1.
        double wet = Math.min(a, 1.0) * 0.8;

        short[] third = null;
        double wet2 = 0.0;
        if (over > 0.0) {
            double semis2 = minor ? -5.0 : 7.0;
            third = pcm.clone();
            auxPitchShifter.process(third, Math.pow(2.0, semis2 / 12.0));
            wet2 = (over / 2.0) * 0.5;
        }

        // The harmony voices are lowpassed, and the sum is normalized by 1+0.5*(wet+wet2) so
        // every stack level keeps comparable loudness.
        filter2.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, 6500.0, 0.707, 0.0);
        // Worked example: at magnitude 3, wet 0.8 and wet2 0.5 give norm 1 / (1 + 0.4 + 0.25) ≈
        // 0.61.
        double norm = 1.0 / (1.0 + 0.5 * wet + 0.5 * wet2);
        for (int i = 0; i < pcm.length; i++) {
            double dry = pcm[i];
            double harmony = wet * second[i] + (third != null ? wet2 * third[i] : 0.0);
            double sweetened = filter2.process(harmony);
            pcm[i] = DspUtils.clampToShort((dry + sweetened) * norm);
        }
    }

    // ---- Growl ----

    private void applyGrowl(short[] pcm) {
        double a = Math.abs(intensity);
        double p = Math.min(a, 3.0) / 3.0;

        // Negative switches to a faster flutter for a raspier growl.
        boolean rasp = intensity < 0f;

        // Sub-octave layer mixed under the dry voice.
        short[] sub = pcm.clone();
        // Half speed puts the sub layer one octave below. The separate shifter keeps its state
        // apart from the one used by other types.
        auxPitchShifter.process(sub, 0.5);
        double subMix = DspUtils.lerp(0.35, 0.7, p);

        // Amplitude flutter gives the growl its texture.
        double flutterHz = rasp ? DspUtils.lerp(35.0, 55.0, p) : DspUtils.lerp(22.0, 38.0, p);
        double flutterDepth = DspUtils.lerp(0.25, 0.6, p);
        double flutterInc = 2.0 * Math.PI * flutterHz / SAMPLE_RATE;

        double drive = DspUtils.lerp(1.2, 3.2, p);
        double makeup = DspUtils.lerp(1.1, 1.5, p);
        for (int i = 0; i < pcm.length; i++) {
            double dry = pcm[i];
            double layered = dry + subMix * sub[i];
            // Raised-cosine gain dip: full level at the LFO peak, down by flutterDepth at the trough.
            double flutter = 1.0 - flutterDepth * (0.5 - 0.5 * Math.cos(lfoPhase));
            double rasped = layered * flutter;
            double s = DspUtils.saturate(rasped, drive) * makeup;
            pcm[i] = DspUtils.clampToShort(s);

            // lfoPhase persists between blocks so the flutter stays continuous across block
            // boundaries.
            lfoPhase += flutterInc;
            if (lfoPhase > 2.0 * Math.PI) lfoPhase -= 2.0 * Math.PI;
        }
    }
}
