package me.aldanix.simplevoicechatfilters.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import me.aldanix.simplevoicechatfilters.Simplevoicechatfilters;

/**
 * Turns a sound file that Java Sound can read (MP3 and OGG Vorbis through the bundled readers)
 * into a 16-bit PCM WAV at its own rate and channels; the soundboard resamples it when loading.
 */
public final class AudioConverter {
    /**
     * The bundled Vorbis reader stops at the end of its input without decoding the pages it still
     * holds, which loses the tail of a clip or all of a short one. Zero bytes after the file, which
     * no reader takes for audio, let it finish.
     */
    private static final int END_PADDING_BYTES = 4096;

    private AudioConverter() {
    }

    /** False, with no target left behind, when the source can't be decoded or written. */
    public static boolean convertToWav(Path source, Path target) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(new SequenceInputStream(
                Files.newInputStream(source), new ByteArrayInputStream(new byte[END_PADDING_BYTES]))))) {
            AudioFormat from = in.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(), 16,
                    from.getChannels(), from.getChannels() * 2, from.getSampleRate(), false);
            ByteArrayOutputStream samples = new ByteArrayOutputStream();
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
                byte[] buffer = new byte[8192];
                // Read to -1: the Vorbis decoder returns 0 while it reads headers, which the WAV
                // writer would take for the end.
                for (int n = decoded.read(buffer); n >= 0; n = decoded.read(buffer)) {
                    samples.write(buffer, 0, n);
                }
            }
            byte[] bytes = samples.toByteArray();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), pcm, bytes.length / pcm.getFrameSize()),
                    AudioFileFormat.Type.WAVE, target.toFile());
            return true;
        } catch (Exception e) {
            Simplevoicechatfilters.LOGGER.warn("Could not convert {} to WAV", source, e);
            try {
                Files.deleteIfExists(target);
            } catch (IOException deleteFailure) {
                Simplevoicechatfilters.LOGGER.warn("Could not remove partial {}", target, deleteFailure);
            }
            return false;
        }
    }
}
