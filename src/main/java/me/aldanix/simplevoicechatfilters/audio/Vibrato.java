/*
 * Modulated delay line: each sample is written into a 4096-slot circular buffer and read back from
 * a point that swings around a center delay by a sine LFO, which makes the pitch wobble. Buffer,
 * write position and phase persist across calls so frames join seamlessly; reset clears them.
 */
package me.aldanix.simplevoicechatfilters.audio;

import java.util.Arrays;

public class Vibrato {
    private static final int BUFFER_SIZE = 4096;
    /**
     * A power-of-two size lets & wrap indices, including negative ones: -1 & 4095 = 4095. The
     * center delay plus depth must stay below 4096 samples.
     */
    private static final int BUFFER_MASK = BUFFER_SIZE - 1;

    private final float[] buffer = new float[BUFFER_SIZE];
    private int writePos;
    private double lfoPhase;

    public void reset() {
        Arrays.fill(buffer, 0.0f);
        writePos = 0;
        lfoPhase = 0.0;
    }

    public void seedPhase(double phase) {
        lfoPhase = phase % (2.0 * Math.PI);
    }

    public void process(short[] pcm, double rateHz, double depthSamples, double centerDelaySamples) {
        process(pcm, rateHz, depthSamples, centerDelaySamples, 0.0);
    }

    public void process(short[] pcm, double rateHz, double depthSamples, double centerDelaySamples, double feedback) {
        double lfoInc = 2.0 * Math.PI * rateHz / 48000.0;

        for (int i = 0; i < pcm.length; i++) {
            double modulatedDelay = centerDelaySamples + depthSamples * Math.sin(lfoPhase);
            double readPos = writePos - modulatedDelay;
            double delayed = interpolate(readPos);

            // Feedback sends the delayed output back into the buffer; with zero feedback the
            // effect is pure vibrato.
            buffer[writePos & BUFFER_MASK] = DspUtils.clampToShort(pcm[i] + feedback * delayed);

            pcm[i] = DspUtils.clampToShort(delayed);

            writePos++;
            lfoPhase += lfoInc;
            if (lfoPhase > 2.0 * Math.PI) {
                lfoPhase -= 2.0 * Math.PI;
            }
        }
    }

    private double interpolate(double pos) {
        int index = (int) Math.floor(pos);
        double frac = pos - index;
        float sample0 = buffer[index & BUFFER_MASK];
        float sample1 = buffer[(index + 1) & BUFFER_MASK];
        return DspUtils.lerp(sample0, sample1, frac);
    }
}
