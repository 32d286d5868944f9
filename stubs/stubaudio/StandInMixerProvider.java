/*
 * Offers Java Sound one mixer whose microphone and speaker lines pace each read or write against a
 * clock started at open, so every call blocks for its samples' playing time. PacedLine counts the
 * frames moved since open, and the two subclasses add only where bytes come from or go.
 */
package stubaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound card for machines that have none, found by Java Sound through META-INF/services.
 * Its one mixer offers a microphone and speakers at 48 kHz, 16-bit, mono, little-endian:
 * <ul>
 *   <li>the microphone plays the WAV named by the system property {@code svcf.mic}, then silence
 *       (only silence when the property is unset); a named file that is missing can't be opened;</li>
 *   <li>each speaker line writes what it gets as raw PCM to {@code <svcf.speaker>-<thread>.pcm},
 *       named after the thread that opened it, or drops it when the property is unset.</li>
 * </ul>
 * Both run at real time: reading or writing N samples takes N / 48000 s, as on a real device.
 */
public class StandInMixerProvider extends MixerProvider {
    static final AudioFormat FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in", "svcf", "Stand-in sound card", "1") {
    };
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** What the mixer and its lines share: no controls and no listeners. */
    private abstract static class BareLine implements Line {
        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are sent, unlike Java
         * Sound lines, which notify registered listeners.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** The one mixer: hands out a new line for each request. */
    private static final class StandInMixer extends BareLine implements Mixer {
        private static final Line.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMAT);
        private static final Line.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, FORMAT);

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SPEAKER};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {MICROPHONE};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return SPEAKER.matches(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return MICROPHONE.matches(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(SPEAKER) || info.matches(MICROPHONE)
                    || SPEAKER.matches(info) || MICROPHONE.matches(info);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (SPEAKER.matches(info)) {
                return new Speaker();
            }
            if (MICROPHONE.matches(info)) {
                return new Microphone();
            }
            throw new IllegalArgumentException("Not offered: " + info);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Gives no lines even while some are open, unlike a Java Sound mixer, which lists its open
         * lines.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronisation");
        }

        @Override
        public void unsynchronize(Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /** What both lines share: open state and the real-time clock. */
    private abstract static class PacedLine extends BareLine implements DataLine {
        private final Line.Info info;
        protected volatile boolean open;
        private long startNanos;
        private long framesDone;

        PacedLine(Line.Info info) {
            this.info = info;
        }

        /** Waits until the clock reaches the end of the next {@code frames} frames. */
        protected void pace(int frames) {
            framesDone += frames;
            long due = startNanos + framesDone * 1_000_000_000L / (long) FORMAT.getSampleRate();
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        protected void openClock() {
            startNanos = System.nanoTime();
            framesDone = 0;
            open = true;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }

        /**
         * Unlike Java Sound, where open() uses a default format, this stub refuses the no-argument
         * open.
         */
        @Override
        public void open() throws LineUnavailableException {
            throw new LineUnavailableException("Open with a format");
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }

        /**
         * Start and stop do nothing, and isRunning follows open, so data flows from open to close,
         * unlike Java Sound, where I/O runs only between start and stop.
         */
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isRunning() {
            return open;
        }

        @Override
        public boolean isActive() {
            return open;
        }

        @Override
        public AudioFormat getFormat() {
            return FORMAT;
        }

        @Override
        public int getBufferSize() {
            return 4800 * 2;
        }

        /**
         * Always 0, unlike Java Sound, where this gives the bytes that can be read or written
         * without blocking.
         */
        @Override
        public int available() {
            return 0;
        }

        @Override
        public int getFramePosition() {
            return (int) framesDone;
        }

        @Override
        public long getLongFramePosition() {
            return framesDone;
        }

        @Override
        public long getMicrosecondPosition() {
            return framesDone * 1_000_000L / (long) FORMAT.getSampleRate();
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** Plays the WAV of {@code svcf.mic}, then silence. */
    private static final class Microphone extends PacedLine implements TargetDataLine {
        private InputStream source;

        Microphone() {
            super(StandInMixer.MICROPHONE);
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        /**
         * The requested format is ignored and the line opens in FORMAT, unlike Java Sound, which
         * opens in the requested format or throws.
         */
        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            String path = System.getProperty("svcf.mic");
            if (path != null) {
                try {
                    AudioInputStream wav = AudioSystem.getAudioInputStream(new File(path));
                    source = AudioSystem.getAudioInputStream(FORMAT, wav);
                } catch (Exception e) {
                    throw new LineUnavailableException("No microphone recording at " + path + ": " + e);
                }
            }
            openClock();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (!open) {
                return 0;
            }
            len -= len % 2;
            int got = 0;
            try {
                while (source != null && got < len) {
                    int n = source.read(b, off + got, len - got);
                    if (n < 0) {
                        source = null;
                    } else {
                        got += n;
                    }
                }
            } catch (IOException e) {
                source = null;
            }
            Arrays.fill(b, off + got, off + len, (byte) 0);
            pace(len / 2);
            return len;
        }

        @Override
        public void close() {
            open = false;
        }
    }

    /** Writes what it plays to its own raw PCM file under {@code svcf.speaker}. */
    private static final class Speaker extends PacedLine implements SourceDataLine {
        private OutputStream out;

        Speaker() {
            super(StandInMixer.SPEAKER);
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            String prefix = System.getProperty("svcf.speaker");
            if (prefix != null) {
                File file = new File(prefix + "-" + Thread.currentThread().getName() + ".pcm");
                try {
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    throw new LineUnavailableException("Cannot write " + file + ": " + e);
                }
            }
            openClock();
        }

        @Override
        public int write(byte[] b, int off, int len) {
            if (!open) {
                return 0;
            }
            try {
                if (out != null) {
                    out.write(b, off, len);
                    out.flush();
                }
            } catch (IOException e) {
                out = null;
            }
            pace(len / 2);
            return len;
        }

        @Override
        public void close() {
            open = false;
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                out = null;
            }
        }
    }
}
