/*
 * Drives the mod's screens and key bindings through the game client as a player would: opening
 * PatchedVoiceChatScreen, pressing buttons by label, dragging sliders and sending keys. Each
 * change is checked on the shared ENGINE or soundboard, and through saved() on the config file on
 * disk. start() adds a beep clip and waits for twelve clips, the eleven defaults plus beep.
 * neutral() resets filters, bypass, hold mode, shift and the open screen before each test, since
 * all of these are static and shared.
 */
package me.aldanix.simplevoicechatfilters.gui;

import static me.aldanix.simplevoicechatfilters.ModTestSupport.press;
import static me.aldanix.simplevoicechatfilters.ModTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import de.maxhenkel.voicechat.gui.widgets.ToggleImageButton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.aldanix.simplevoicechatfilters.ModTestSupport;
import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.audio.SoundboardManager;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.client.KeyBinds;
import me.aldanix.simplevoicechatfilters.client.SoundboardKeyBinds;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The screens and keys, opened and pressed as the player does. */
class ScreensTest {
    private static final Minecraft GAME = Minecraft.getInstance();
    private static final FilterEngine ENGINE = FiltersVoicechatPlugin.ENGINE;
    private static final InputConstants.Key KEY_K = new InputConstants.Key('K');

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.wipeConfig();
        ModTestSupport.writeWav(SoundboardManager.CONFIG_DIR.resolve("beep.wav"),
                ModTestSupport.tone(700, 24000, 10000), 48000);
        ModTestSupport.startMod();
        ModTestSupport.waitFor("the first scan", () -> SoundboardManager.getClips().size() == 12);
    }

    @BeforeEach
    void neutral() {
        FiltersVoicechatPlugin.resetAllFilters();
        ENGINE.setBypassed(false);
        KeyBinds.setHoldMode(false);
        GAME.setShiftDown(false);
        GAME.gui.setScreen(null);
    }

    /**
     * Parses the file on disk rather than using FiltersConfig.get(), so a check through it shows
     * the change was written and not only held in memory.
     */
    private static FiltersConfig saved() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("simplevoicechatfilters/config.json");
        return new Gson().fromJson(Files.readString(file), FiltersConfig.class);
    }

    /**
     * Reaches the filters screen as a player does, through the Filters button on the patched voice
     * chat screen, and returns whatever screen is then open.
     */
    private static Screen openFilters() {
        GAME.gui.setScreen(new PatchedVoiceChatScreen());
        press("Filters");
        return GAME.gui.screen;
    }

    /**
     * Returns the open screen's children whose label starts with the text, in screen order. Prefix
     * matching lets "Strength" match "Strength: +1.0", and the index picks between widgets with
     * the same label.
     */
    private static List<AbstractWidget> all(String label) {
        return GAME.gui.screen.children().stream()
                .filter(w -> w.getMessage() != null && w.getMessage().getString().startsWith(label)).toList();
    }

    /**
     * Captures what the action prints to System.out; the old stream is restored in finally, even
     * if the action throws.
     */
    private static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Moves a slider to a position from 0 to 1 and releases it as a mouse-up would; the checks
     * below expect the value to be applied and saved by then.
     */
    private static void slide(String label, int index, double position) {
        RangeSlider slider = (RangeSlider) all(label).get(index);
        slider.moveTo(position);
        slider.onRelease(new MouseButtonEvent());
    }

    @Test
    void bypassKeyTogglesOnClicksAndFollowsTheKeyInHoldMode() {
        KeyBinds.rebind(KEY_K);
        // In toggle mode each click flips bypass on the next tick, which also prints the action
        // bar message.
        KeyMapping.click(KEY_K);
        assertTrue(printed(GAME::tick).contains("[action bar] Voice filters bypassed"));
        assertTrue(ENGINE.isBypassed());
        KeyMapping.click(KEY_K);
        GAME.tick();
        assertFalse(ENGINE.isBypassed());

        // In hold mode, bypass follows whether the key is held, read on each tick.
        KeyBinds.setHoldMode(true);
        KeyMapping.set(KEY_K, true);
        GAME.tick();
        assertTrue(ENGINE.isBypassed());
        KeyMapping.set(KEY_K, false);
        GAME.tick();
        assertFalse(ENGINE.isBypassed());
    }

    @Test
    void filtersScreenPicksFilterAAndStrength() throws Exception {
        Screen patched = new PatchedVoiceChatScreen();
        GAME.gui.setScreen(patched);
        press("Filters");
        assertInstanceOf(FiltersScreen.class, GAME.gui.screen);
        // > steps Filter A from NONE to ROBOT, and pressing the Filter A button itself steps on to
        // MUFFLED; each change is saved at once.
        press(">");
        assertEquals(VoiceFilterType.ROBOT, ENGINE.getType());
        assertEquals("robot", saved().filterType);
        assertEquals("Filter A: Robot", widget("Filter A").getMessage().getString());
        press("Filter A");
        assertEquals(VoiceFilterType.MUFFLED, ENGINE.getType());
        assertEquals("muffled", saved().filterType);

        // Strength maps 0..1 onto -3..+3, so 4/6 gives -3 + 6 × 4/6 = +1.0, and the label then
        // ends in a star.
        slide("Strength", 0, 4.0 / 6.0);
        assertEquals(1.0f, ENGINE.getIntensity(), 1e-4);
        assertEquals("Strength: +1.0 \u2605", widget("Strength").getMessage().getString());
        assertEquals(1.0f, saved().intensity, 1e-4);

        List<String> drawn = new ArrayList<>();
        // Records every piece of text drawn, so the render pass can be checked for the bypass
        // notice.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor() {
            @Override
            public void text(net.minecraft.client.gui.Font font, Component text, int x, int y, int color, boolean shadow) {
                drawn.add(text.getString());
            }
        };
        ENGINE.setBypassed(true);
        GAME.gui.screen.extractRenderState(graphics, 0, 0, 0f);
        assertTrue(drawn.contains("Filters bypassed"), drawn.toString());

        // Back returns to the same screen instance the filters screen was opened from.
        press("Back");
        assertSame(patched, GAME.gui.screen);
    }

    @Test
    void presetsSaveOnShiftClickAndRecallOnClick() throws Exception {
        ENGINE.setType(VoiceFilterType.ROBOT);
        ENGINE.setIntensity(1f);
        ENGINE.setTypeB(VoiceFilterType.ECHO);
        ENGINE.setIntensityB(0.5f);
        openFilters();
        // Holding shift while pressing a preset stores the current chain in it; the tooltip then
        // names each filter with its strength.
        GAME.setShiftDown(true);
        press("Preset 1");
        GAME.setShiftDown(false);
        assertTrue(saved().presetUsed[0]);
        String tooltip = widget("Preset 1").getTooltip().message().getString();
        assertTrue(tooltip.startsWith("Robot 1.0 + Echo 0.5\n"), tooltip);

        // Changes A and B so that recalling preset 1 has something to restore; the empty preset 2
        // must change neither the screen nor the engine.
        press(">");
        ENGINE.setTypeB(VoiceFilterType.NONE);
        Screen before = GAME.gui.screen;
        press("Preset 2");
        assertSame(before, GAME.gui.screen, "an empty slot changes nothing");
        assertEquals(VoiceFilterType.MUFFLED, ENGINE.getType());

        press("Preset 1");
        assertEquals(VoiceFilterType.ROBOT, ENGINE.getType());
        assertEquals(VoiceFilterType.ECHO, ENGINE.getTypeB());
        assertEquals(0.5f, ENGINE.getIntensityB());
        assertEquals("echo", saved().filterTypeB);
    }

    @Test
    void voiceLabSetsFiltersBAndC() throws Exception {
        openFilters();
        press("Voice Lab");
        assertInstanceOf(VoiceLabScreen.class, GAME.gui.screen);
        ((net.minecraft.client.gui.components.AbstractButton) all(">").get(0)).onPress();
        ((net.minecraft.client.gui.components.AbstractButton) all(">").get(1)).onPress();
        ((net.minecraft.client.gui.components.AbstractButton) all("<").get(1)).onPress();
        ((net.minecraft.client.gui.components.AbstractButton) all("<").get(1)).onPress();
        // The first > button belongs to Filter B and the second to Filter C. B goes from NONE to
        // ROBOT; C goes forward to ROBOT, then back twice, wrapping from NONE to the last type,
        // REVERB.
        assertEquals(VoiceFilterType.ROBOT, ENGINE.getTypeB());
        assertEquals(VoiceFilterType.REVERB, ENGINE.getTypeC());
        // The first slider is B's and the second C's: 0.25 gives -3 + 1.5 = -1.5, and 1.0 gives
        // +3.0.
        slide("Strength", 0, 0.25);
        slide("Strength", 1, 1.0);
        assertEquals(-1.5f, ENGINE.getIntensityB(), 1e-4);
        assertEquals(3.0f, ENGINE.getIntensityC(), 1e-4);
        FiltersConfig file = saved();
        assertEquals("robot", file.filterTypeB);
        assertEquals("reverb", file.filterTypeC);
        assertEquals(-1.5f, file.intensityB, 1e-4);
        assertEquals(3.0f, file.intensityC, 1e-4);
    }

    @Test
    void advancedSetsToneMixKeyModeTailsAndResets() throws Exception {
        openFilters();
        press("Advanced");
        // Tone and Mix map 0..1 onto -1..+1, so 0.75 gives +0.5 and 0.25 gives -0.5.
        slide("Tone", 0, 0.75);
        slide("Mix", 0, 0.25);
        assertEquals(0.5f, ENGINE.getTone(), 1e-4);
        assertEquals(-0.5f, ENGINE.getMixOverride(), 1e-4);
        assertEquals(0.5f, saved().tone, 1e-4);
        assertEquals(-0.5f, saved().mixOverride, 1e-4);

        // Pressing Bypass key waits for a key, shown as "> Press a key <"; the next key pressed
        // becomes the binding.
        press("Bypass key");
        assertEquals("> Press a key <", all("> Press").get(0).getMessage().getString());
        GAME.gui.screen.keyPressed(new KeyEvent('B'));
        assertEquals("Bypass key: B", widget("Bypass key").getMessage().getString());
        Screen advanced = GAME.gui.screen;
        // Escape during capture cancels it: the screen stays open and B stays bound.
        press("Bypass key");
        advanced.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE));
        assertSame(advanced, GAME.gui.screen, "Escape cancels instead of closing");
        assertEquals("Bypass key: B", widget("Bypass key").getMessage().getString());

        // The Mode and Tails buttons save at once and relabel themselves, and they are looked up
        // here by their new text.
        press("Mode: Toggle");
        assertEquals("hold", saved().bypassMode);
        widget("Mode: Hold");
        press("Tails: On");
        assertFalse(saved().smoothTails);
        widget("Tails: Off");

        ENGINE.setTypeC(VoiceFilterType.GROWL);
        ENGINE.setIntensityC(1f);
        // Reset all filters clears slot C and the tone, both on the engine and in the file.
        press("Reset all filters");
        assertEquals(VoiceFilterType.NONE, ENGINE.getTypeC());
        assertEquals(0f, ENGINE.getTone());
        assertEquals(0f, saved().tone);
    }

    @Test
    void soundboardScreenPlaysHidesOwnOpensFolderAndFollowsTheLibrary() throws Exception {
        openFilters();
        press("Soundboard");
        // Pressing a clip's button plays it; the outgoing queue is then discarded so it does not
        // carry into later tests.
        press("Beep");
        assertTrue(SoundboardManager.hasActivePlayback());
        SoundboardManager.discardTransmitQueue();

        // Hide own saves soundboardLocalMuted and relabels the button Hidden.
        press("Hide own");
        assertTrue(saved().soundboardLocalMuted);
        widget("Hidden");
        // + Add sounds prints the folder path, which is checked through the captured output.
        assertTrue(printed(() -> press("+ Add sounds")).contains(SoundboardManager.CONFIG_DIR.toString()));

        // A new clip added on disk must make the open screen rebuild on the next tick, giving a
        // new screen instance that has a Boop button.
        Screen before = GAME.gui.screen;
        ModTestSupport.writeWav(SoundboardManager.CONFIG_DIR.resolve("boop.wav"),
                ModTestSupport.tone(500, 24000, 10000), 48000);
        SoundboardManager.refreshAsync();
        ModTestSupport.waitFor("the new clip", () -> SoundboardManager.getClips().size() == 13);
        GAME.tick();
        assertFalse(before == GAME.gui.screen, "rebuilt");
        widget("Boop");
    }

    @Test
    void soundboardKeySlotPlaysItsClip() throws Exception {
        openFilters();
        press("Soundboard");
        // No sound is key slot 0's clip button, and pressing it picks beep. The second widget
        // labelled Beep is that slot button; the first is the clip's own button.
        press("No sound");
        assertEquals("Beep", all("Beep").get(1).getMessage().getString());
        assertEquals("beep", saved().soundboardKeybindIds[0]);
        // Not bound starts key capture for slot 0; J then becomes its key, and a click on J plays
        // the clip on the next tick.
        press("Not bound");
        GAME.gui.screen.keyPressed(new KeyEvent('J'));
        assertEquals("J", SoundboardKeyBinds.slotKeyLabel(0).getString());

        KeyMapping.click(new InputConstants.Key('J'));
        GAME.tick();
        assertTrue(SoundboardManager.hasActivePlayback());
        SoundboardManager.discardTransmitQueue();
    }

    @Test
    void patchedVoiceChatScreenMutesTheSoundboardForOthers() throws Exception {
        GAME.gui.setScreen(new PatchedVoiceChatScreen());
        // The first ToggleImageButton on the patched screen mutes the soundboard for others, both
        // in memory and in the file.
        GAME.gui.screen.children().stream().filter(ToggleImageButton.class::isInstance)
                .map(ToggleImageButton.class::cast).findFirst().orElseThrow().onPress();
        assertTrue(FiltersConfig.get().soundboardMuted);
        assertTrue(saved().soundboardMuted);
    }
}
