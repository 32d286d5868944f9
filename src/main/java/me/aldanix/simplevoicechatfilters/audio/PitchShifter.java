package me.aldanix.simplevoicechatfilters.audio;

import java.util.Arrays;

/**
 * Shifts pitch and keeps duration: two read heads sweep through a delay buffer at the pitch ratio
 * and cross-fade with Hann windows half a window apart, so their gains always sum to one. The
 * buffer and head phase carry over from block to block.
 */
public class PitchShifter {
    /** Window length: about 43 ms at 48 kHz. */
    private static final int WINDOW = 2048;
    private static final int BUFFER_SIZE = 4096;
    private static final int BUFFER_MASK = BUFFER_SIZE - 1;
    /** Keeps the heads at least this far behind the write position. */
    private static final double MIN_DELAY = 2.0;

    private final float[] buffer = new float[BUFFER_SIZE];
    private int writePos;
    /** Position of the first head in its window, in [0, 1); the second is half a window on. */
    private double phase;

    public void process(short[] pcm, double ratio) {
        // A head reading at `ratio` times the write speed loses (1 - ratio) samples of delay per
        // sample written.
        double step = (1.0 - ratio) / WINDOW;
        for (int i = 0; i < pcm.length; i++) {
            buffer[writePos & BUFFER_MASK] = pcm[i];
            double second = phase + 0.5 >= 1.0 ? phase - 0.5 : phase + 0.5;
            double out = head(phase) + head(second);
            pcm[i] = DspUtils.clampToShort(out);
            writePos++;
            phase += step;
            phase -= Math.floor(phase);
        }
    }

    /** One head's windowed, interpolated sample. */
    private double head(double headPhase) {
        double pos = writePos - MIN_DELAY - headPhase * WINDOW;
        int index = (int) Math.floor(pos);
        double frac = pos - index;
        double sample = DspUtils.lerp(buffer[index & BUFFER_MASK], buffer[(index + 1) & BUFFER_MASK], frac);
        double gain = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * headPhase);
        return sample * gain;
    }

    public void reset() {
        Arrays.fill(buffer, 0f);
        writePos = 0;
        phase = 0.0;
    }
}
