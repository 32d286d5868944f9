/*
 * Checks the soundboard library built from SoundboardManager.CONFIG_DIR: converting, labelling and
 * trimming the player's files, seeding the default clips once, and mixing playback into outgoing
 * frames and onto a local line. start() fills the folder with an AIFF, two WAVs, an MP3, an OGG
 * and a text file before the mod starts, then waits for the first background scan to finish. Every
 * test shares that scan and the static manager, and reads clips through clip().
 */
package me.aldanix.simplevoicechatfilters.audio;

import static me.aldanix.simplevoicechatfilters.ModTestSupport.tone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The soundboard library and playback, from a folder of the player's files. */
class SoundboardManagerTest {
    private static final Path DIR = SoundboardManager.CONFIG_DIR;
    /**
     * Ids of the eleven built-in clips that are seeded into the folder on first start.
     */
    private static final String[] DEFAULTS = {"vineboom", "fahhh", "metal_pipe", "doakes", "notif", "tung",
        "gun", "jarona", "taco_bell", "correct", "no"};

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.wipeConfig();
        Files.createDirectories(DIR);
        // An AIFF at CD rate: 16-bit big-endian stereo.
        short[] aiffTone = tone(500, 13230, 9000);
        ByteBuffer stereo = ByteBuffer.allocate(aiffTone.length * 4).order(ByteOrder.BIG_ENDIAN);
        for (short s : aiffTone) {
            stereo.putShort(s).putShort(s);
        }
        AudioFormat cd = new AudioFormat(44100, 16, 2, true, true);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(stereo.array()), cd, aiffTone.length),
                AudioFileFormat.Type.AIFF, DIR.resolve("super_long_sound_name.aiff").toFile());
        // One second with a 0.5 s, 300 Hz tone in the middle and 12000 silent samples on each side
        // for trimming to remove.
        short[] padded = new short[48000];
        System.arraycopy(tone(300, 24000, 10000), 0, padded, 12000, 24000);
        ModTestSupport.writeWav(DIR.resolve("extraordinary_tone.wav"), padded, 48000);
        // 1500 samples at a constant 10000, enough to fill one whole 960-sample frame and 540
        // samples of the next.
        short[] flat = new short[1500];
        Arrays.fill(flat, (short) 10000);
        ModTestSupport.writeWav(DIR.resolve("flat.wav"), flat, 48000);
        // A non-audio file that must survive a scan without becoming a clip.
        Files.writeString(DIR.resolve("readme.txt"), "Put your sounds in this folder.");
        for (String file : new String[] {"air_horn.mp3", "chime.ogg"}) {
            // Test resources are copied in as they are, to exercise MP3 and OGG decoding.
            try (InputStream in = SoundboardManagerTest.class.getResourceAsStream("/" + file)) {
                Files.copy(in, DIR.resolve(file));
            }
        }
        System.setProperty("svcf.speaker", "soundboard-speaker");

        ModTestSupport.startMod();
        // Waits until flat is listed and loading has stopped, so every later check sees the
        // finished first scan.
        ModTestSupport.waitFor("the first scan", () -> clip("flat") != null && !SoundboardManager.isLoading());
    }

    /**
     * Looks up a clip by id in the current list, returning null when it is absent.
     */
    private static SoundClip clip(String id) {
        return SoundboardManager.getClips().stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    @Test
    void reloadConvertsLabelsAndTrimsThePlayersFiles() throws Exception {
        // Converted formats are rewritten as .wav and the original is removed, while other files
        // such as readme.txt stay and produce no clip.
        assertTrue(Files.exists(DIR.resolve("super_long_sound_name.wav")));
        assertFalse(Files.exists(DIR.resolve("super_long_sound_name.aiff")));
        assertTrue(Files.exists(DIR.resolve("air_horn.wav")));
        assertFalse(Files.exists(DIR.resolve("air_horn.mp3")));
        assertTrue(Files.exists(DIR.resolve("readme.txt")));
        assertEquals(null, clip("readme"));

        assertEquals("Air Horn", clip("air_horn").label);
        // Labels come from the file name: air_horn becomes Air Horn, super_long_sound_name becomes
        // Super, and extraordinary_tone is cut to nine letters plus an ellipsis.
        assertEquals("Super", clip("super_long_sound_name").label);
        assertEquals("Extraordi...", clip("extraordinary_tone").label);
        assertTrue(clip("air_horn").samples.length > 9000, "decoded MP3");
        assertTrue(clip("chime").samples.length > 20000, "decoded OGG, all half second of it");
        assertFalse(Files.exists(DIR.resolve("chime.ogg")));
        // 0.3 s at 48 kHz is 14400 samples, so a length over 14000 shows the AIFF was resampled
        // rather than kept at 13230.
        assertTrue(clip("super_long_sound_name").samples.length > 14000, "AIFF resampled to 48 kHz");
        // The 24000 tone samples should remain once the leading and trailing silence is trimmed,
        // with up to 200 allowed to go at the edges.
        int trimmed = clip("extraordinary_tone").samples.length;
        assertTrue(trimmed > 23800 && trimmed <= 24000, "silence trimmed to " + trimmed);

        // manifest.json maps ids to labels, for the player's files and for the seeded defaults
        // alike.
        Map<?, ?> manifest = new Gson().fromJson(Files.readString(DIR.resolve("manifest.json")), Map.class);
        assertEquals("Air Horn", manifest.get("air_horn"));
        assertEquals("Jarona!", manifest.get("jarona"));
    }

    @Test
    void playQueuesForOthersAndForThePlayerAndMixesAtGain() throws Exception {
        // flat, at a constant 10000, mixes into a silent frame as 8500, a gain of 0.85.
        SoundboardManager.play("flat");
        assertTrue(SoundboardManager.hasActivePlayback());
        short[] first = new short[960];
        SoundboardManager.mixInto(first);
        short[] expected = new short[960];
        Arrays.fill(expected, (short) 8500);
        assertEquals(Arrays.toString(expected), Arrays.toString(first));

        // The first frame used 960 of the 1500 samples, leaving 540. Index 539 gets 30000 + 8500
        // and saturates at 32767; index 540 is past the clip and stays 30000, and the playback has
        // then ended.
        short[] second = new short[960];
        Arrays.fill(second, (short) 30000);
        SoundboardManager.mixInto(second);
        assertEquals(32767, second[539], "saturates");
        assertEquals(30000, second[540], "the clip ends after 1500 samples");
        assertFalse(SoundboardManager.hasActivePlayback());

        // The same clip also plays on the local line, whose output file is polled until an 8500
        // sample shows up.
        Path local = Path.of("soundboard-speaker-SVCF-Soundboard-Local.pcm");
        ModTestSupport.waitFor("the clip on the local line", () -> heardLocally(local));

        // When muted for others, play must not start outgoing playback.
        FiltersConfig.get().soundboardMuted = true;
        SoundboardManager.play("flat");
        assertFalse(SoundboardManager.hasActivePlayback(), "muted for others");
        FiltersConfig.get().soundboardMuted = false;
    }

    /**
     * Scans the file as 16-bit little-endian samples for the value 8500. A missing or unreadable
     * file counts as not heard yet, so waitFor keeps polling.
     */
    private static boolean heardLocally(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            for (int i = 0; i + 1 < bytes.length; i += 2) {
                if (((bytes[i] & 0xFF) | (bytes[i + 1] << 8)) == 8500) {
                    return true;
                }
            }
            return false;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    void defaultsAreSeededOnceAndNeverAgain() throws Exception {
        // After the first start every default exists and the seeded flag is set.
        for (String id : DEFAULTS) {
            assertTrue(Files.exists(DIR.resolve(id + ".wav")), id);
        }
        assertTrue(FiltersConfig.get().soundboardDefaultsSeeded);
        // Deleting a default and rescanning must not bring it back; the short sleep lets a late
        // write show up before the check.
        Files.delete(DIR.resolve("gun.wav"));
        SoundboardManager.refreshAsync();
        ModTestSupport.waitFor("a rescan", () -> clip("gun") == null && !SoundboardManager.isLoading());
        Thread.sleep(200);
        assertFalse(Files.exists(DIR.resolve("gun.wav")));
    }
}
