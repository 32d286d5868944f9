package me.aldanix.simplevoicechatfilters.audio;

import java.util.Arrays;

/** A feedback delay with a one-pole low-pass in the feedback path, mixed wet over dry in place. */
public class DelayLine {
    private static final double SAMPLE_RATE = 48000.0;

    private final float[] buffer;
    private int writePos;
    private double dampState;

    public DelayLine(int maxSamples) {
        buffer = new float[maxSamples];
    }

    public void process(short[] pcm, int delaySamples, double feedback, double wet, double dampingHz) {
        int delay = (int) DspUtils.clamp(delaySamples, 1, buffer.length - 1);
        // One-pole coefficient for the damping corner.
        double damp = 1.0 - Math.exp(-2.0 * Math.PI * dampingHz / SAMPLE_RATE);
        for (int i = 0; i < pcm.length; i++) {
            double delayed = buffer[Math.floorMod(writePos - delay, buffer.length)];
            dampState += damp * (delayed - dampState);
            double dry = pcm[i];
            buffer[writePos] = (float) DspUtils.clamp(dry + feedback * dampState, -32768.0, 32767.0);
            pcm[i] = DspUtils.clampToShort(DspUtils.lerp(dry, delayed, wet));
            writePos = (writePos + 1) % buffer.length;
        }
    }

    public void reset() {
        Arrays.fill(buffer, 0f);
        writePos = 0;
        dampState = 0.0;
    }
}
