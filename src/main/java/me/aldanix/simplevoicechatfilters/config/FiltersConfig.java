/*
 * Keeps one shared settings object, read and written as pretty-printed JSON under the Fabric
 * config folder. load() replaces the shared instance from disk, or writes defaults when no file
 * exists. It then pads or trims the per-slot arrays so callers can index them by slot. get() hands
 * out that instance, other code changes its public fields directly, and save() writes it back.
 * Filter types are stored as id strings and turned back into VoiceFilterType through byId.
 */
package me.aldanix.simplevoicechatfilters.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import me.aldanix.simplevoicechatfilters.Simplevoicechatfilters;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.client.SoundboardKeyBinds;

import net.fabricmc.loader.api.FabricLoader;

/** Persists the voice filters' settings across restarts, stored as JSON. */
public final class FiltersConfig {

    /** Number of available preset slots. */
    public static final int PRESET_COUNT = 3;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("simplevoicechatfilters").resolve("config.json");

    /**
     * Volatile so get(), which is not synchronized, sees the instance most recently set by load().
     */
    private static volatile FiltersConfig instance = new FiltersConfig();

    /** Stored as the {@link VoiceFilterType} id. */
    public String filterType = VoiceFilterType.NONE.getId();
    public float intensity = 0.0F;
    /** Second filter chain. */
    public String filterTypeB = VoiceFilterType.NONE.getId();
    public float intensityB = 0.0F;
    /** Third filter chain. */
    public String filterTypeC = VoiceFilterType.NONE.getId();
    public float intensityC = 0.0F;
    /** Tone setting shared by every chain. */
    public float tone = 0.0F;
    public float mixOverride = 0.0F;
    /** Bypass keybind mode: {@code "toggle"} (press to switch) or {@code "hold"} (hold to bypass). */
    public String bypassMode = "toggle";
    public boolean smoothTails = true;

    /**
     * Each preset array is indexed by slot from 0 to PRESET_COUNT - 1, and a slot's entries across
     * these arrays together form one preset; presetUsed marks the slots that saveToPreset has
     * filled.
     */
    public boolean[] presetUsed = new boolean[PRESET_COUNT];
    public String[] presetFilterType = defaultPresetTypes();
    public float[] presetIntensity = new float[PRESET_COUNT];
    /** Per-preset second chain; defaults to none. */
    public String[] presetFilterTypeB = defaultPresetTypes();
    public float[] presetIntensityB = new float[PRESET_COUNT];
    /** Per-preset third chain; defaults to none. */
    public String[] presetFilterTypeC = defaultPresetTypes();
    public float[] presetIntensityC = new float[PRESET_COUNT];

    /** Per-slot soundboard sound ids (3 slots). */
    public String[] soundboardKeybindIds = {"", "", ""};
    public boolean soundboardMuted = false;
    public boolean soundboardLocalMuted = false;
    /** Set once the bundled default sounds have been seeded. */
    public boolean soundboardDefaultsSeeded = false;

    /**
     * Builds a fresh array on each call, so the three preset type arrays never share storage.
     */
    private static String[] defaultPresetTypes() {
        String[] types = new String[PRESET_COUNT];
        Arrays.fill(types, VoiceFilterType.NONE.getId());
        return types;
    }

    public static FiltersConfig get() {
        return instance;
    }

    public VoiceFilterType getFilterType() {
        return VoiceFilterType.byId(filterType);
    }

    public void setFilterType(VoiceFilterType type) {
        this.filterType = type.getId();
    }

    public VoiceFilterType getFilterTypeB() {
        return VoiceFilterType.byId(filterTypeB);
    }

    public void setFilterTypeB(VoiceFilterType type) {
        this.filterTypeB = type.getId();
    }

    public VoiceFilterType getFilterTypeC() {
        return VoiceFilterType.byId(filterTypeC);
    }

    public void setFilterTypeC(VoiceFilterType type) {
        this.filterTypeC = type.getId();
    }

    /**
     * Marks the slot used and overwrites all six of its entries; a slot outside 0 to PRESET_COUNT
     * - 1 throws ArrayIndexOutOfBoundsException at the first write, before anything changes.
     */
    public void saveToPreset(int slot, VoiceFilterType type, float intensity,
                             VoiceFilterType b, float intensityB, VoiceFilterType c, float intensityC) {
        presetUsed[slot] = true;
        presetFilterType[slot] = type.getId();
        presetIntensity[slot] = intensity;
        presetFilterTypeB[slot] = b.getId();
        presetIntensityB[slot] = intensityB;
        presetFilterTypeC[slot] = c.getId();
        presetIntensityC[slot] = intensityC;
    }

    public VoiceFilterType getPresetFilterType(int slot) {
        return VoiceFilterType.byId(presetFilterType[slot]);
    }

    public VoiceFilterType getPresetFilterTypeB(int slot) {
        return VoiceFilterType.byId(presetFilterTypeB[slot]);
    }

    public VoiceFilterType getPresetFilterTypeC(int slot) {
        return VoiceFilterType.byId(presetFilterTypeC[slot]);
    }

    public static synchronized void load() {
        // With no file yet, the defaults are written out at once; their arrays already have the
        // right lengths, so sanitizing is skipped.
        if (!Files.exists(FILE)) {
            instance = new FiltersConfig();
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            FiltersConfig loaded = GSON.fromJson(reader, FiltersConfig.class);
            // Gson returns null for an empty file, which falls back to defaults here.
            instance = loaded != null ? loaded : new FiltersConfig();
        } catch (IOException | JsonParseException e) {
            Simplevoicechatfilters.LOGGER.error("Failed to load filters config, using defaults", e);
            // Unreadable or malformed JSON leaves defaults in memory; the file itself stays as it
            // is until the next save() writes these values over it.
            instance = new FiltersConfig();
        }
        // Runs for loaded and fallback instances alike, since a hand-edited or older file may hold
        // arrays that are null or of another length.
        instance.sanitizeArrays();
    }

    /** Brings the per-slot arrays back to their expected lengths after loading. */
    private void sanitizeArrays() {
        presetUsed = resize(presetUsed, PRESET_COUNT, false);
        presetFilterType = resize(presetFilterType, PRESET_COUNT, VoiceFilterType.NONE.getId());
        presetIntensity = resize(presetIntensity, PRESET_COUNT, 0.0F);
        presetFilterTypeB = resize(presetFilterTypeB, PRESET_COUNT, VoiceFilterType.NONE.getId());
        presetIntensityB = resize(presetIntensityB, PRESET_COUNT, 0.0F);
        presetFilterTypeC = resize(presetFilterTypeC, PRESET_COUNT, VoiceFilterType.NONE.getId());
        presetIntensityC = resize(presetIntensityC, PRESET_COUNT, 0.0F);
        // SoundboardKeyBinds indexes this array up to ASSIGNABLE_SLOT_COUNT at startup.
        soundboardKeybindIds = resize(soundboardKeybindIds, SoundboardKeyBinds.ASSIGNABLE_SLOT_COUNT, "");
    }

    /**
     * Returns the same array when its length already matches. Otherwise it copies the leading
     * entries into a new array of the given length and fills the rest. For example, a stored
     * {true, false} with length 3 becomes {true, false, false}, a stored array of 5 keeps only its
     * first 3 entries, and null gives an array made only of fill.
     */
    private static boolean[] resize(boolean[] array, int length, boolean fill) {
        if (array != null && array.length == length) {
            return array;
        }
        boolean[] result = new boolean[length];
        Arrays.fill(result, fill);
        if (array != null) {
            System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        }
        return result;
    }

    /**
     * Unlike the other overloads this always returns a new array, even when the length already
     * matches; null entries inside a stored array are copied as they are.
     */
    private static String[] resize(String[] array, int length, String fill) {
        String[] result = new String[length];
        Arrays.fill(result, fill);
        if (array != null) {
            System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        }
        return result;
    }

    private static float[] resize(float[] array, int length, float fill) {
        if (array != null && array.length == length) {
            return array;
        }
        float[] result = new float[length];
        Arrays.fill(result, fill);
        if (array != null) {
            System.arraycopy(array, 0, result, 0, Math.min(array.length, length));
        }
        return result;
    }

    public static synchronized void save() {
        try {
            // Creates the config folder first so the first save on a new install can open the
            // file; an IOException is only logged, never thrown to the caller.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            Simplevoicechatfilters.LOGGER.error("Failed to save filters config", e);
        }
    }
}
