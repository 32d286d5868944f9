/*
 * Loads short sound clips from a config folder as 48 kHz mono 16-bit PCM and mixes them into audio
 * frames. A background load thread copies bundled defaults in once, converts non-WAV files through
 * AudioConverter, labels each clip from a JSON manifest, and then publishes an immutable clip list
 * through a volatile field. play queues one playback instance on a transmit list, which mixInto
 * drains into outgoing frames. It can also queue one on a local list, which a daemon thread mixes
 * and writes to the speakers. Both lists are synchronized lists, and every iteration or check
 * locks the list object itself.
 */
package me.aldanix.simplevoicechatfilters.audio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import me.aldanix.simplevoicechatfilters.Simplevoicechatfilters;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.util.Util;

public final class SoundboardManager {

    public static final Path CONFIG_DIR = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("simplevoicechatfilters")
            .resolve("soundboard");

    private static final int FRAME_SIZE = 960;
    /**
     * Line buffer of three frames: 960 * 3 * 2 = 5760 bytes. At 48 kHz that is 60 ms, which keeps
     * local playback close to real time.
     */
    private static final int LOCAL_LINE_BUFFER_BYTES = FRAME_SIZE * 3 * Short.BYTES;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Clip samples are scaled by this before they are added to the frame. A full-scale sample of
     * 32767 adds about 27851, and the sum is still clamped.
     */
    private static final double GAIN = 0.85;
    private static final int MAX_LABEL_LENGTH = 12;

    /**
     * Samples whose magnitude is below this, at either end of a clip, are cut by trimSilence.
     */
    private static final short SILENCE_THRESHOLD = 400;
    private static final String DEFAULTS_RESOURCE_DIR = "/simplevoicechatfilters-soundboard-defaults/";
    /**
     * Each entry is {base id, label}. The base id names both the bundled resource and the .wav
     * copied into the config folder.
     */
    private static final String[][] DEFAULTS = {
            {"vineboom", "Vineboom"},
            {"fahhh", "Fahhh"},
            {"metal_pipe", "Metal Pipe"},
            {"doakes", "Doakes"},
            {"notif", "Notif"},
            {"tung", "Tung"},
            {"gun", "Gun"},
            {"jarona", "Jarona!"},
            {"taco_bell", "Taco Bell"},
            {"correct", "Correct!"},
            {"no", "No."}
    };

    /**
     * Replaced as a whole by reloadInternal with an immutable copy, so readers iterate a stable
     * snapshot without locking.
     */
    private static volatile List<SoundClip> clips = List.of();
    private static volatile boolean loading = false;

    /**
     * Each list holds the instances still playing, each with its own read position; finished
     * instances are removed during mixing.
     */
    private static final List<PlaybackInstance> transmitActive = Collections.synchronizedList(new ArrayList<>());
    private static final List<PlaybackInstance> localActive = Collections.synchronizedList(new ArrayList<>());

    private SoundboardManager() {
    }

    public static List<SoundClip> getClips() {
        return clips;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static boolean hasActivePlayback() {
        synchronized (transmitActive) {
            return !transmitActive.isEmpty();
        }
    }

    /**
     * Only the first clip with a matching id is queued, and an unknown id does nothing. Each
     * unmuted destination gets its own instance, so transmit and local positions advance
     * independently. Mute flags are read only here, so instances already queued keep playing after
     * muting.
     */
    public static void play(String id) {
        for (SoundClip clip : clips) {
            if (clip.id.equals(id)) {
                if (!FiltersConfig.get().soundboardMuted) {
                    transmitActive.add(new PlaybackInstance(clip));
                }
                if (!FiltersConfig.get().soundboardLocalMuted) {
                    localActive.add(new PlaybackInstance(clip));
                }
                return;
            }
        }
    }

    /**
     * Adds the queued transmit clips into pcm in place, advancing each by at most pcm.length
     * samples per call.
     */
    public static void mixInto(short[] pcm) {
        mixFrom(transmitActive, pcm);
    }

    /**
     * Drops every pending transmit instance; local playback is unaffected.
     */
    public static void discardTransmitQueue() {
        synchronized (transmitActive) {
            transmitActive.clear();
        }
    }

    /**
     * The explicit lock is required because iterating a synchronized list is not atomic and play
     * may add to it concurrently. Each instance contributes up to pcm.length samples from its
     * position. For example, with a 960-sample frame and 500 samples left, only pcm[0..499] are
     * mixed and the instance is removed.
     */
    private static void mixFrom(List<PlaybackInstance> list, short[] pcm) {
        synchronized (list) {
            if (list.isEmpty()) {
                return;
            }
            Iterator<PlaybackInstance> it = list.iterator();
            while (it.hasNext()) {
                PlaybackInstance instance = it.next();
                short[] samples = instance.clip.samples;
                int remaining = samples.length - instance.position;
                int count = Math.min(pcm.length, remaining);
                for (int i = 0; i < count; i++) {
                    double mixed = pcm[i] + samples[instance.position + i] * GAIN;
                    pcm[i] = DspUtils.clampToShort(mixed);
                }
                instance.position += count;
                if (instance.position >= samples.length) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Each call starts a new thread that opens its own line.
     */
    public static void startLocalPlayback() {
        Thread thread = new Thread(SoundboardManager::localPlaybackLoop, "SVCF-Soundboard-Local");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Loops forever; speaker.write blocks until the small line buffer has room, and that paces the
     * loop to real time. If the line cannot be opened, the thread logs the error and ends, and
     * nothing is played locally.
     */
    private static void localPlaybackLoop() {
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);
        SourceDataLine speaker;
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            speaker = (SourceDataLine) AudioSystem.getLine(info);
            speaker.open(format, LOCAL_LINE_BUFFER_BYTES);
            speaker.start();
        } catch (Exception e) {
            Simplevoicechatfilters.LOGGER.warn("Could not open local soundboard playback line", e);
            return;
        }

        short[] frame = new short[FRAME_SIZE];
        byte[] outBytes = new byte[FRAME_SIZE * 2];
        while (true) {
            // The frame must be zeroed each round because mixFrom adds into it. With nothing
            // queued, silence is written, so the line stays fed.
            Arrays.fill(frame, (short) 0);
            mixFrom(localActive, frame);

            // Little-endian, low byte first, to match the format's bigEndian=false. For example,
            // -2 (0xFFFE) becomes FE FF.
            for (int i = 0; i < frame.length; i++) {
                outBytes[i * 2] = (byte) (frame[i] & 0xFF);
                outBytes[i * 2 + 1] = (byte) ((frame[i] >> 8) & 0xFF);
            }
            speaker.write(outBytes, 0, outBytes.length);
        }
    }

    public static void openFolder() {
        try {
            Files.createDirectories(CONFIG_DIR);
        } catch (IOException e) {
            Simplevoicechatfilters.LOGGER.warn("Could not create soundboard folder", e);
            return;
        }
        Util.getPlatform().openPath(CONFIG_DIR);
    }

    /**
     * Overlapping calls each start a thread, but the synchronized reloadBlocking runs them one at
     * a time.
     */
    public static void refreshAsync() {
        Thread thread = new Thread(SoundboardManager::reloadBlocking, "SVCF-Soundboard-Load");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The loading flag is cleared in finally, so it drops even if the reload throws.
     */
    private static synchronized void reloadBlocking() {
        loading = true;
        try {
            reloadInternal();
        } finally {
            loading = false;
        }
    }

    private static void reloadInternal() {
        try {
            Files.createDirectories(CONFIG_DIR);
        } catch (IOException e) {
            Simplevoicechatfilters.LOGGER.error("Could not create soundboard folder", e);
            return;
        }

        Map<String, String> manifest = loadManifest();
        // Defaults are seeded before the folder is listed, so freshly copied clips are picked up
        // in the same pass.
        boolean manifestChanged = seedDefaults(manifest);

        File[] files = CONFIG_DIR.toFile().listFiles();
        List<SoundClip> loaded = new ArrayList<>();

        if (files != null) {
            // TreeMaps keep the bases sorted, so clips load in name order. If several non-WAV
            // files share a base, only the last one listed is kept. Extension matching ignores
            // case, but the base keeps its original case.
            Map<String, File> sourceByBase = new TreeMap<>();
            Map<String, File> wavByBase = new TreeMap<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }
                String name = file.getName();
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.equals("manifest.json")) {
                    continue;
                }
                String base = stripExtension(name);
                if (lower.endsWith(".wav")) {
                    wavByBase.put(base, file);
                } else {
                    sourceByBase.put(base, file);
                }
            }

            Set<String> allBases = new TreeSet<>();
            allBases.addAll(sourceByBase.keySet());
            allBases.addAll(wavByBase.keySet());

            for (String base : allBases) {
                File wav = wavByBase.get(base);
                File source = sourceByBase.get(base);

                // A source with no WAV is converted. On success the source is deleted; on failure
                // it stays and is skipped until a later reload. When both files exist, the WAV
                // wins and the source is deleted.
                if (wav == null && source != null) {
                    File target = new File(CONFIG_DIR.toFile(), base + ".wav");
                    if (AudioConverter.convertToWav(source.toPath(), target.toPath())) {
                        wav = target;
                        source.delete();
                    }
                } else if (wav != null && source != null) {
                    source.delete();
                }

                if (wav == null) {
                    continue;
                }

                // Manifest labels persist across reloads. A new base gets a prettified label that
                // is saved at the end of this pass. Entries for removed files stay in the
                // manifest.
                String label = manifest.get(base);
                if (label == null) {
                    label = prettify(base);
                    manifest.put(base, label);
                    manifestChanged = true;
                }

                SoundClip clip = loadWav(base, label, wav);
                if (clip != null) {
                    loaded.add(clip);
                }
            }
        }

        if (manifestChanged) {
            saveManifest(manifest);
        }
        clips = List.copyOf(loaded);
    }

    /**
     * Runs once per config. The seeded flag is set and saved even if some clips failed, so missing
     * ones are not retried. A file already present with the same base is never overwritten.
     * Returns whether the manifest gained entries.
     */
    private static boolean seedDefaults(Map<String, String> manifest) {
        FiltersConfig config = FiltersConfig.get();
        if (config.soundboardDefaultsSeeded) {
            return false;
        }

        boolean changed = false;
        for (String[] def : DEFAULTS) {
            String baseId = def[0];
            String label = def[1];
            if (baseAlreadyExists(baseId)) {
                continue;
            }

            String resourcePath = DEFAULTS_RESOURCE_DIR + baseId + ".wav";
            try (InputStream in = SoundboardManager.class.getResourceAsStream(resourcePath)) {
                if (in == null) {
                    Simplevoicechatfilters.LOGGER.warn("Bundled default soundboard clip missing from jar: {}", resourcePath);
                    continue;
                }
                Files.copy(in, CONFIG_DIR.resolve(baseId + ".wav"), StandardCopyOption.REPLACE_EXISTING);
                manifest.put(baseId, label);
                changed = true;
            } catch (IOException e) {
                Simplevoicechatfilters.LOGGER.warn("Could not seed default soundboard sound {}", baseId, e);
            }
        }

        config.soundboardDefaultsSeeded = true;
        FiltersConfig.save();
        return changed;
    }

    /**
     * Matches any file regardless of extension and is case-sensitive. For example, vineboom.mp3
     * blocks seeding vineboom.wav.
     */
    private static boolean baseAlreadyExists(String baseId) {
        File[] files = CONFIG_DIR.toFile().listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (stripExtension(f.getName()).equals(baseId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts any format AudioSystem can read into the 48 kHz mono target. Any failure yields
     * null, so one bad file does not stop the rest.
     */
    private static SoundClip loadWav(String id, String label, File wavFile) {
        AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);
        try (AudioInputStream rawIn = AudioSystem.getAudioInputStream(wavFile);
             AudioInputStream converted = AudioSystem.getAudioInputStream(target, rawIn)) {
            byte[] bytes = converted.readAllBytes();
            // An odd trailing byte is dropped by the integer division.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return new SoundClip(id, label, trimSilence(samples));
        } catch (Exception e) {
            Simplevoicechatfilters.LOGGER.warn("Could not load soundboard clip {}", wavFile, e);
            return null;
        }
    }

    /**
     * Scans inward from both ends. A clip that is quiet throughout ends with start == end ==
     * length and yields an empty array. If nothing is trimmed, the same array is returned.
     */
    private static short[] trimSilence(short[] samples) {
        int start = 0;
        while (start < samples.length && Math.abs(samples[start]) < SILENCE_THRESHOLD) {
            start++;
        }
        int end = samples.length;
        while (end > start && Math.abs(samples[end - 1]) < SILENCE_THRESHOLD) {
            end--;
        }
        if (start == 0 && end == samples.length) {
            return samples;
        }
        return Arrays.copyOfRange(samples, start, end);
    }

    private static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // dot > 0 keeps names like ".hidden" whole; "a.b.wav" gives "a.b".
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /**
     * Turns underscores and dashes into spaces and uppercases only the first letter of each word.
     * For example, "metal_pipe" gives "Metal Pipe", while "taco-bell-remix" gives "Taco Bell
     * Remix" (15 chars), which shorten cuts to "Taco". A base made only of underscores or dashes
     * is shortened as is.
     */
    private static String prettify(String base) {
        String spaced = base.replace('_', ' ').replace('-', ' ').trim();
        if (spaced.isEmpty()) {
            return shorten(base);
        }
        StringBuilder sb = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : spaced.toCharArray()) {
            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
                sb.append(c);
            } else if (capitalizeNext) {
                sb.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                sb.append(c);
            }
        }
        return shorten(sb.toString());
    }

    /**
     * Labels over 12 characters collapse to their first word. If that word is still too long, it
     * becomes 9 characters plus "...". For example, "Supercalifragilistic" gives "Supercali...",
     * 12 characters in all.
     */
    private static String shorten(String label) {
        if (label.length() <= MAX_LABEL_LENGTH) {
            return label;
        }
        String firstWord = label.trim().split("\\s+")[0];
        if (firstWord.length() <= MAX_LABEL_LENGTH) {
            return firstWord;
        }
        return firstWord.substring(0, MAX_LABEL_LENGTH - 3) + "...";
    }

    /**
     * A missing, unreadable or malformed file, or a JSON null, yields an empty map, and the labels
     * are then regenerated. LinkedHashMap keeps the entries in order when saved.
     */
    private static Map<String, String> loadManifest() {
        Path file = CONFIG_DIR.resolve("manifest.json");
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<LinkedHashMap<String, String>>() {
            }.getType();
            Map<String, String> map = GSON.fromJson(reader, type);
            return map != null ? map : new LinkedHashMap<>();
        } catch (IOException | JsonParseException e) {
            Simplevoicechatfilters.LOGGER.warn("Could not read soundboard manifest, starting fresh", e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Overwrites the whole file; a failure is only logged.
     */
    private static void saveManifest(Map<String, String> manifest) {
        Path file = CONFIG_DIR.resolve("manifest.json");
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(manifest, writer);
        } catch (IOException e) {
            Simplevoicechatfilters.LOGGER.warn("Could not save soundboard manifest", e);
        }
    }

    /**
     * position is the index of the next sample to mix; it changes only in mixFrom, under the list
     * lock.
     */
    private static final class PlaybackInstance {
        final SoundClip clip;
        int position;

        PlaybackInstance(SoundClip clip) {
            this.clip = clip;
        }
    }
}
