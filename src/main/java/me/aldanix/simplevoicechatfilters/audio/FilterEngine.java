package me.aldanix.simplevoicechatfilters.audio;

/**
 * The voice filter chain: slots A, B and C in that order, then tone, then the mix against the dry
 * input. Settings come from the game thread while {@link #process} runs on the audio thread, so
 * they are volatile.
 */
public class FilterEngine {
    private static final int SAMPLE_RATE = 48000;
    /** Tone corners: the low-pass falls from OPEN to DARK, the high-pass rises from OPEN to BRIGHT. */
    private static final double TONE_LOW_PASS_OPEN_HZ = 20000.0;
    private static final double TONE_LOW_PASS_DARK_HZ = 1500.0;
    private static final double TONE_HIGH_PASS_OPEN_HZ = 20.0;
    private static final double TONE_HIGH_PASS_BRIGHT_HZ = 1000.0;

    private final FilterStage stageA = new FilterStage();
    private final FilterStage stageB = new FilterStage();
    private final FilterStage stageC = new FilterStage();
    /** The slots in the order they run. */
    private final FilterStage[] chain = {stageA, stageB, stageC};
    private final BiquadFilter toneFilter = new BiquadFilter();

    /** In [-1, 1]: below 0 darker, above 0 brighter. */
    private volatile float tone = 0f;
    /** In [-1, 1]: below 0 toward the dry input, above 0 further from it. */
    private volatile float mixOverride = 0f;
    private volatile boolean bypassed = false;

    public void setType(VoiceFilterType type) {
        stageA.setType(type);
    }

    public VoiceFilterType getType() {
        return stageA.getType();
    }

    public void setIntensity(float intensity) {
        stageA.setIntensity(intensity);
    }

    public float getIntensity() {
        return stageA.getIntensity();
    }

    public void setTypeB(VoiceFilterType type) {
        stageB.setType(type);
    }

    public VoiceFilterType getTypeB() {
        return stageB.getType();
    }

    public void setIntensityB(float intensity) {
        stageB.setIntensity(intensity);
    }

    public float getIntensityB() {
        return stageB.getIntensity();
    }

    public void setTypeC(VoiceFilterType type) {
        stageC.setType(type);
    }

    public VoiceFilterType getTypeC() {
        return stageC.getType();
    }

    public void setIntensityC(float intensity) {
        stageC.setIntensity(intensity);
    }

    public float getIntensityC() {
        return stageC.getIntensity();
    }

    public void setTone(float tone) {
        this.tone = (float) DspUtils.clamp(tone, -1.0, 1.0);
    }

    public float getTone() {
        return tone;
    }

    public void setMixOverride(float mixOverride) {
        this.mixOverride = (float) DspUtils.clamp(mixOverride, -1.0, 1.0);
    }

    public float getMixOverride() {
        return mixOverride;
    }

    /** Leaving bypass clears the slots' held audio, so nothing from before the bypass comes back. */
    public void setBypassed(boolean bypassed) {
        if (this.bypassed && !bypassed) {
            stageA.resetTransientBuffers();
            stageB.resetTransientBuffers();
            stageC.resetTransientBuffers();
        }
        this.bypassed = bypassed;
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public void toggleBypassed() {
        setBypassed(!bypassed);
    }

    /** Whether an active slot rings on after the voice stops. */
    public boolean hasTailCapableFilterActive() {
        return !bypassed && (ringsOn(stageA) || ringsOn(stageB) || ringsOn(stageC));
    }

    private static boolean ringsOn(FilterStage stage) {
        VoiceFilterType type = stage.getType();
        return stage.isActive() && (type == VoiceFilterType.ECHO || type == VoiceFilterType.REVERB);
    }

    /** Filters one frame in place. */
    public void process(short[] pcm) {
        if (bypassed || !(stageA.isActive() || stageB.isActive() || stageC.isActive())) {
            return;
        }
        // Each setting is read once, so the whole frame uses one value.
        float toneNow = tone;
        float mixNow = mixOverride;
        short[] dry = mixNow != 0f ? pcm.clone() : null;

        // ---- Slots ----
        for (FilterStage stage : chain) {
            if (stage.isActive()) {
                stage.applyTo(pcm);
            }
        }

        // ---- Tone ----
        if (toneNow != 0f) {
            // Corners move on a log scale, as pitch is heard.
            if (toneNow < 0f) {
                toneFilter.set(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, TONE_LOW_PASS_OPEN_HZ
                        * Math.pow(TONE_LOW_PASS_DARK_HZ / TONE_LOW_PASS_OPEN_HZ, -toneNow), 0.707, 0.0);
            } else {
                toneFilter.set(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, TONE_HIGH_PASS_OPEN_HZ
                        * Math.pow(TONE_HIGH_PASS_BRIGHT_HZ / TONE_HIGH_PASS_OPEN_HZ, toneNow), 0.707, 0.0);
            }
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = DspUtils.clampToShort(toneFilter.process(pcm[i]));
            }
        }

        // ---- Mix ----
        if (dry != null) {
            for (int i = 0; i < pcm.length; i++) {
                double wet = pcm[i];
                // -1 gives the dry frame back; +1 doubles the wet's distance from dry.
                double mixed = mixNow < 0f
                        ? DspUtils.lerp(wet, dry[i], -mixNow)
                        : wet + mixNow * (wet - dry[i]);
                pcm[i] = DspUtils.clampToShort(mixed);
            }
        }
    }
}
