package me.aldanix.simplevoicechatfilters.audio;

/** Sample helpers shared by the effects, all in the 16-bit sample range. */
public final class DspUtils {
    private static final double FULL_SCALE = 32768.0;

    private DspUtils() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Rounds to the nearest sample and limits it to the 16-bit range. */
    public static short clampToShort(double value) {
        return (short) clamp(Math.round(value), Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Soft clip: tanh(k x) / tanh(k) on the normalised sample, with k = drive. It tends to the
     * sample itself as drive falls to 0, and maps full scale onto full scale.
     */
    public static double saturate(double sample, double drive) {
        if (drive <= 1e-6) {
            return sample;
        }
        return Math.tanh(drive * sample / FULL_SCALE) / Math.tanh(drive) * FULL_SCALE;
    }

    /** Quantises to 2^(bits - 1) steps on each side of zero; bits may be fractional. */
    public static double bitCrush(double sample, double bits) {
        double step = FULL_SCALE / Math.pow(2.0, bits - 1.0);
        return Math.round(sample / step) * step;
    }
}
