package me.aldanix.simplevoicechatfilters.audio;

import java.io.IOException;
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
    private AudioConverter() {
    }

    /** False, with no target left behind, when the source can't be decoded or written. */
    public static boolean convertToWav(Path source, Path target) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(source.toFile())) {
            AudioFormat from = in.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(), 16,
                    from.getChannels(), from.getChannels() * 2, from.getSampleRate(), false);
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
                AudioSystem.write(decoded, AudioFileFormat.Type.WAVE, target.toFile());
            }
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
