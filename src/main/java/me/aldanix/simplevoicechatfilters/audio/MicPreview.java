package me.aldanix.simplevoicechatfilters.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import me.aldanix.simplevoicechatfilters.Simplevoicechatfilters;

/**
 * Plays the player's own microphone back through its own filter engine, so the player hears the
 * filters without anyone else doing so.
 */
public class MicPreview {
    /** Samples per frame, as voice chat sends them: 20 ms at 48 kHz. */
    private static final int FRAME_SIZE = 960;
    /** 48 kHz, 16-bit, mono, little-endian signed PCM, as the soundboard's local line. */
    private static final AudioFormat FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);

    private final FilterEngine engine = new FilterEngine();
    private volatile boolean running;
    /** Why the last start failed, or null. */
    private volatile String errorMessage;
    private Thread thread;

    public FilterEngine getEngine() {
        return engine;
    }

    public boolean isRunning() {
        return running;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Opens both lines and starts the loop; on failure nothing runs and the error is kept. */
    public synchronized void start() {
        if (running) {
            return;
        }
        errorMessage = null;
        TargetDataLine microphone = (TargetDataLine) openLine(TargetDataLine.class, "No microphone");
        if (microphone == null) {
            return;
        }
        SourceDataLine speaker = (SourceDataLine) openLine(SourceDataLine.class, "No speakers");
        if (speaker == null) {
            microphone.close();
            return;
        }
        microphone.start();
        speaker.start();
        running = true;
        thread = new Thread(() -> loop(microphone, speaker), "SVCF-Mic-Preview");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the loop, which closes both lines. */
    public synchronized void stop() {
        running = false;
        if (thread == null) {
            return;
        }
        try {
            // The loop notices within one frame.
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    private Line openLine(Class<? extends DataLine> type, String error) {
        try {
            DataLine line = (DataLine) AudioSystem.getLine(new DataLine.Info(type, FORMAT));
            if (line instanceof TargetDataLine target) {
                target.open(FORMAT);
            } else {
                ((SourceDataLine) line).open(FORMAT);
            }
            return line;
        } catch (Exception e) {
            Simplevoicechatfilters.LOGGER.warn("Mic preview could not open a line: {}", error, e);
            errorMessage = error;
            return null;
        }
    }

    private void loop(TargetDataLine microphone, SourceDataLine speaker) {
        byte[] bytes = new byte[FRAME_SIZE * 2];
        short[] frame = new short[FRAME_SIZE];
        try {
            runFrames(microphone, speaker, bytes, frame);
        } finally {
            running = false;
            microphone.close();
            speaker.close();
        }
    }

    /** Reads, filters and plays frames until stopped or the microphone ends. */
    private void runFrames(TargetDataLine microphone, SourceDataLine speaker, byte[] bytes, short[] frame) {
        while (running) {
            int read = 0;
            while (read < bytes.length && running) {
                int n = microphone.read(bytes, read, bytes.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            if (read < bytes.length) {
                break;
            }
            for (int i = 0; i < FRAME_SIZE; i++) {
                // Little-endian: low byte first.
                frame[i] = (short) ((bytes[i * 2] & 0xFF) | (bytes[i * 2 + 1] << 8));
            }
            engine.process(frame);
            for (int i = 0; i < FRAME_SIZE; i++) {
                bytes[i * 2] = (byte) (frame[i] & 0xFF);
                bytes[i * 2 + 1] = (byte) ((frame[i] >> 8) & 0xFF);
            }
            speaker.write(bytes, 0, bytes.length);
        }
    }
}
