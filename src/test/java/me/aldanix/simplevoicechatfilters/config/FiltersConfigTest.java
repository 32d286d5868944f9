/*
 * Loads FiltersConfig from hand-written JSON and checks the result. Short, long, null or missing
 * arrays are brought to their set lengths, a broken file falls back to defaults and is overwritten
 * on save, and a first start writes a default file. loadFrom wipes the config folder, writes the
 * text and calls load, so each test sees only its own file.
 */
package me.aldanix.simplevoicechatfilters.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** Settings kept across restarts, whatever shape the file is in. */
class FiltersConfigTest {
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("simplevoicechatfilters/config.json");

    private static FiltersConfig loadFrom(String json) throws Exception {
        ModTestSupport.wipeConfig();
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, json);
        FiltersConfig.load();
        return FiltersConfig.get();
    }

    @Test
    void shortOrMissingArraysArePaddedToTheirLengths() throws Exception {
        // presetUsed has one entry, presetIntensity four, presetFilterTypeB is null and
        // presetIntensityC is absent; each ends up with three entries, padded with false, 0,
        // "none" or "", or cut down.
        FiltersConfig config = loadFrom("""
                {"filterType": "growl", "presetUsed": [true], "presetIntensity": [1.5, 2.0, 0.5, 3.0],
                 "presetFilterTypeB": null, "soundboardKeybindIds": ["gun"]}
                """);
        assertEquals(VoiceFilterType.GROWL, config.getFilterType());
        assertArrayEquals(new boolean[] {true, false, false}, config.presetUsed);
        assertArrayEquals(new float[] {1.5f, 2.0f, 0.5f}, config.presetIntensity);
        assertArrayEquals(new String[] {"none", "none", "none"}, config.presetFilterTypeB);
        assertArrayEquals(new float[3], config.presetIntensityC);
        assertArrayEquals(new String[] {"gun", "", ""}, config.soundboardKeybindIds);
    }

    @Test
    void malformedFileLoadsDefaultsAndSavingReplacesIt() throws Exception {
        // The JSON breaks off after its first field, so even the robot value is lost and every
        // setting takes its default.
        FiltersConfig config = loadFrom("{\"filterType\": \"robot\", ");
        assertEquals(VoiceFilterType.NONE, config.getFilterType());
        assertEquals(3, config.presetUsed.length);
        // Saving and then loading again shows the broken file was replaced by one that parses.
        FiltersConfig.save();
        FiltersConfig.load();
        assertEquals(VoiceFilterType.NONE, FiltersConfig.get().getFilterType());
    }

    @Test
    void aFirstStartWritesTheDefaults() throws Exception {
        ModTestSupport.wipeConfig();
        // With no file at all, load writes one holding the defaults, toggle bypass mode among
        // them.
        FiltersConfig.load();
        assertEquals(true, Files.exists(FILE));
        assertEquals("toggle", FiltersConfig.get().bypassMode);
    }
}
