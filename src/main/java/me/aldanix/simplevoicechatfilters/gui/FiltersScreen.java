package me.aldanix.simplevoicechatfilters.gui;

import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.audio.MicPreview;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * <h2>The main filters panel.</h2>
 *
 * <p>{@code Escape} and the "Back" button return to {@code parent}.</p>
 *
 * <p>Layout, top to bottom:</p>
 * <ol>
 *   <li><b>Filter row</b> — {@code <} / cycle / {@code >} over all
 *       {@link VoiceFilterType} values. Changes apply instantly.</li>
 *   <li><b>Intensity slider</b> — range {@code -3}…{@code +3}; the label gains a
 *       <b>★</b> at ±1.</li>
 *   <li><b>Preview</b> — toggles {@link MicPreview}.</li>
 *   <li><b>Voice Lab</b> / <b>Soundboard</b> / <b>Advanced</b> — open the sub-screens.</li>
 *   <li><b>Preset row</b> — three slots; click to recall, tooltip shows what each
 *       holds; Shift+click saves the current sound.</li>
 * </ol>
 */
public class FiltersScreen extends Screen {

    private static final int PANEL_WIDTH  = 248;
    private static final int PANEL_HEIGHT = 186;

    private static final int COLOR_HEADER = 0xFF404040;

    private static final Component TITLE = Component.translatable("gui.simplevoicechatfilters.filters.title");
    private static final Component HINT1 = Component.translatable("message.simplevoicechatfilters.hint_1");
    /** Shown in place of HINT1 whenever the filters are bypassed. */
    private static final Component BYPASSED_HINT = Component.translatable("message.simplevoicechatfilters.bypassed_hint");
    /** Label for the filter cycler. */
    private static final Component FILTER_LABEL = Component.translatable("message.simplevoicechatfilters.filter_label");
    private static final Component ADVANCED = Component.translatable("message.simplevoicechatfilters.advanced");
    private static final Component SOUNDBOARD = Component.translatable("message.simplevoicechatfilters.soundboard");

    private static final Component PREVIEW_ON  = Component.translatable("message.simplevoicechatfilters.preview_on");
    private static final Component PREVIEW_OFF = Component.translatable("message.simplevoicechatfilters.preview_off");
    private static final Component BACK = Component.translatable("message.simplevoicechatfilters.back");
    private static final Component VOICE_LAB = Component.translatable("message.simplevoicechatfilters.voice_lab");
    private static final Component PRESET_EMPTY_TOOLTIP = Component.translatable("message.simplevoicechatfilters.preset_empty");
    /** Appended to the intensity label when it sits at ±1. */
    private static final String FULLY_ON_MARK = "\u2605";

    private final Screen parent; // may be null
    private final MicPreview preview;

    private int guiLeft;
    private int guiTop;
    /** Refreshed every tick so its label follows the preview's state and errors. */
    private Button previewButton;

    public FiltersScreen(Screen parent) {
        super(TITLE);
        this.parent  = parent;
        this.preview = FiltersVoicechatPlugin.PREVIEW;
    }

    /** Opens without a parent screen. */
    public FiltersScreen() {
        this(null);
    }

    @Override
    protected void init() {
        super.init();

        // The same centring clamp as the advanced panel, so both panels line up at the same size.
        guiLeft = Math.max(0, (width - PANEL_WIDTH) / 2);
        guiTop  = Math.max(0, (height - PANEL_HEIGHT) / 2);

        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;

        // ---------- Filter row: < [ name ] > ----------
        VoiceFilterType current = engine.getType();
        final int ARROW_WIDTH = 20;
        int innerLeft  = guiLeft + 10;
        int innerWidth = PANEL_WIDTH - 20;
        // 228 - 2 * 20 - 8 = 180px for the cycler, with a 4px gap on each side.
        int cyclerWidth = innerWidth - 2 * ARROW_WIDTH - 8; // 4px gap on each side of the cycler

        // current is captured at init. The arrows stay correct only because every apply rebuilds
        // the screen.
        addRenderableWidget(Button.builder(Component.literal("<"),
                b -> applyFilterA(current.previous()))
                .bounds(innerLeft, guiTop + 36, ARROW_WIDTH, 20).build());

        // Cycles through all VoiceFilterType values in declaration order. Each pick goes through
        // applyFilterA, which also rebuilds.
        addRenderableWidget(CycleButton.builder(
                        (VoiceFilterType t) -> Component.translatable(t.getTranslationKey()),
                        current)
                .withValues(VoiceFilterType.values())
                .create(innerLeft + ARROW_WIDTH + 4, guiTop + 36, cyclerWidth, 20,
                        FILTER_LABEL, (button, type) -> applyFilterA(type)));

        addRenderableWidget(Button.builder(Component.literal(">"),
                b -> applyFilterA(current.next()))
                .bounds(innerLeft + ARROW_WIDTH + 4 + cyclerWidth + 4, guiTop + 36, ARROW_WIDTH, 20).build());

        // ---------- Intensity slider ----------
        RangeSlider strength = new RangeSlider(innerLeft, guiTop + 60, innerWidth, 20,
                -3.0f, 3.0f, engine.getIntensity(),
                FiltersScreen::formatIntensity,
                value -> {
                    // Engine first so the live sound changes at once. The config is mirrored and
                    // the preview synced next.
                    engine.setIntensity((float) value);
                    // Mirror into the config object; written to disk on release.
                    FiltersConfig.get().intensity = (float) value;
                    FiltersVoicechatPlugin.syncPreviewEngine();
                });
        // Writes the config to disk once, on mouse release.
        strength.onValueCommitted(FiltersConfig::save);
        addRenderableWidget(strength);

        // ---------- Preview ----------
        previewButton = Button.builder(previewLabel(), b -> togglePreview())
                .bounds(innerLeft, guiTop + 84, innerWidth, 20).build();
        addRenderableWidget(previewButton);

        // ---------- Third row: Voice Lab / Soundboard / Advanced ----------
        int third = (innerWidth - 6) / 3;
        // (228 - 6) / 3 = 74px per button. Three buttons plus two 3px gaps fill the full 228px
        // row.
        addRenderableWidget(Button.builder(VOICE_LAB,
                b -> minecraft.gui.setScreen(new VoiceLabScreen(this)))
                .bounds(innerLeft, guiTop + 108, third, 20).build());
        addRenderableWidget(Button.builder(SOUNDBOARD,
                b -> minecraft.gui.setScreen(new SoundboardScreen(this)))
                .bounds(innerLeft + third + 3, guiTop + 108, third, 20).build());
        addRenderableWidget(Button.builder(ADVANCED,
                b -> minecraft.gui.setScreen(new AdvancedFilterScreen(this)))
                .bounds(innerLeft + 2 * (third + 3), guiTop + 108, third, 20).build());

        // ---------- Preset row (3 slots) ----------
        // Slots are 0..2 internally, and the labels show them as 1..3.
        for (int slot = 0; slot < FiltersConfig.PRESET_COUNT; slot++) {
            final int i = slot;
            Button preset = Button.builder(
                            Component.translatable("message.simplevoicechatfilters.preset_button", i + 1),
                            b -> onPresetClicked(i))
                    .bounds(innerLeft + i * (third + 3), guiTop + 132, third, 20).build();
            // Tooltips are built once at init. After a save, the rebuild refreshes what each slot
            // says.
            preset.setTooltip(Tooltip.create(presetTooltip(i)));
            addRenderableWidget(preset);
        }

        // ---------- Back ----------
        addRenderableWidget(Button.builder(BACK, b -> minecraft.gui.setScreen(parent))
                .bounds(innerLeft, guiTop + 156, innerWidth, 20).build());
    }

    /**
     * Keeps the preview button's label current: the preview can stop or fail on its
     * own while this screen is open.
     */
    @Override
    public void tick() {
        super.tick();
        // Guards the tick against running before init has created the button.
        if (previewButton != null) {
            previewButton.setMessage(previewLabel());
        }
    }

    /** Shared by the arrows and the cycler: applies, saves and rebuilds the screen. */
    private void applyFilterA(VoiceFilterType type) {
        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;
        FiltersConfig cfg = FiltersConfig.get();
        // Order: engine, config mirror, disk save, then the preview, so all four agree before the
        // rebuild.
        engine.setType(type);
        cfg.setFilterType(type);
        FiltersConfig.save();
        FiltersVoicechatPlugin.syncPreviewEngine();
        // Rebuild so the arrows and cycler reflect the new filter.
        minecraft.gui.setScreen(new FiltersScreen(parent));
    }

    /** Starts or stops the mic preview. */
    private void togglePreview() {
        // preview.start() may fail. previewLabel shows the error, and tick keeps the label
        // current.
        if (preview.isRunning()) {
            preview.stop();
        } else {
            // Push the current filter settings before starting.
            FiltersVoicechatPlugin.syncPreviewEngine();
            preview.start(); // errors surface through previewLabel()
        }
        previewButton.setMessage(previewLabel());
    }

    private Component previewLabel() {
        // A preview error takes priority over the on/off label.
        if (preview.getErrorMessage() != null) {
            return Component.translatable("message.simplevoicechatfilters.preview_error", preview.getErrorMessage());
        }
        return preview.isRunning() ? PREVIEW_ON : PREVIEW_OFF;
    }

    /**
     * The preset buttons' behavior:
     * <ul>
     *   <li><b>Shift + click</b> — saves the current sound into that slot.</li>
     *   <li><b>Click on a used slot</b> — recalls it into the engine and config.</li>
     *   <li><b>Click on an empty slot</b> — does nothing.</li>
     * </ul>
     * After a save or recall the config is written and the screen rebuilt.
     */
    private void onPresetClicked(int slot) {
        FiltersConfig cfg = FiltersConfig.get();
        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;

        // Shift+click stores all three layers (A, B and C) from the engine, whatever is in the
        // slot already.
        if (minecraft.hasShiftDown()) {
            cfg.saveToPreset(slot,
                    engine.getType(), engine.getIntensity(),
                    engine.getTypeB(), engine.getIntensityB(),
                    engine.getTypeC(), engine.getIntensityC());
        } else {
            // An empty slot returns before the save and rebuild, so nothing changes at all.
            if (!cfg.presetUsed[slot]) {
                return;
            }
            VoiceFilterType a = cfg.getPresetFilterType(slot);
            float aInt = cfg.presetIntensity[slot];
            VoiceFilterType b = cfg.getPresetFilterTypeB(slot);
            float bInt = cfg.presetIntensityB[slot];
            VoiceFilterType c = cfg.getPresetFilterTypeC(slot);
            float cInt = cfg.presetIntensityC[slot];
            // Push into the engine so the live sound updates immediately
            engine.setType(a); engine.setIntensity(aInt);
            engine.setTypeB(b); engine.setIntensityB(bInt);
            engine.setTypeC(c); engine.setIntensityC(cInt);
            // Mirror into the config object
            cfg.setFilterType(a);
            cfg.intensity  = aInt;
            cfg.setFilterTypeB(b);
            cfg.intensityB  = bInt;
            cfg.setFilterTypeC(c);
            cfg.intensityC  = cInt;
        }

        // Reached after both a save and a recall. The empty-slot click has already returned.
        FiltersConfig.save();
        FiltersVoicechatPlugin.syncPreviewEngine();
        // Rebuild so the slider, cycler and tooltips reflect the change.
        minecraft.gui.setScreen(new FiltersScreen(parent));
    }

    /** Builds the preset tooltip: the saved layers followed by the click hint, or
     *  the "empty" text. */
    private Component presetTooltip(int slot) {
        FiltersConfig cfg = FiltersConfig.get();
        // Unused slots show only the empty text, with no click hint.
        if (!cfg.presetUsed[slot]) {
            return PRESET_EMPTY_TOOLTIP;
        }
        MutableComponent body = Component.empty();
        // empty is threaded through each call, so " + " goes only between parts that were actually
        // written. For example, A = NONE and B = X at 1.0 gives "X 1.0" with no leading " + ".
        boolean empty = true;
        empty = appendPresetPart(body, empty, cfg.getPresetFilterType(slot),  cfg.presetIntensity[slot]);
        empty = appendPresetPart(body, empty, cfg.getPresetFilterTypeB(slot), cfg.presetIntensityB[slot]);
        // The last call's result is not needed. If every layer is NONE, the body holds only the
        // click hint.
        appendPresetPart(body, empty, cfg.getPresetFilterTypeC(slot), cfg.presetIntensityC[slot]);
        // The hint follows the layer text directly, with nothing placed between them.
        return body.append(Component.translatable("message.simplevoicechatfilters.preset_click_hint"));
    }

    /** Appends one "<name> <intensity>" part, skipping NONE layers; parts after the
     *  first are joined with " + ".
     *  @return whether nothing has been appended yet */
    private static boolean appendPresetPart(MutableComponent body, boolean empty,
                                            VoiceFilterType type, float intensity) {
        // NONE layers add nothing and leave the empty state as it was.
        if (type == VoiceFilterType.NONE) return empty;
        if (!empty) body.append(Component.literal(" + "));
        body.append(Component.translatable(type.getTranslationKey()))
                .append(Component.literal(" " + String.format("%.1f", intensity)));
        return false;
    }

    /** Signed value to one decimal, marked with {@link #FULLY_ON_MARK} at ±1. */
    private static Component formatIntensity(double value) {
        // Rounds to one decimal first, so the sign, the text and the star all agree. For example,
        // 0.96 gives "+1.0 ★", 0.94 gives "+0.9", and -0.04 gives 0.0, shown as "0.0".
        float rounded = Math.round(value * 10.0) / 10.0F;
        // The values are already rounded, so the 0.05 tolerance only matches exactly ±1.0.
        boolean fullyOn = Math.abs(Math.abs(rounded) - 1.0F) < 0.05F;
        String formatted = (rounded > 0.0F ? "+" : "") + String.format("%.1f", rounded);
        return Component.translatable("message.simplevoicechatfilters.intensity",
                fullyOn ? formatted + " " + FULLY_ON_MARK : formatted);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PanelStyle.draw(graphics, guiLeft, guiTop, PANEL_WIDTH, PANEL_HEIGHT);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        PanelStyle.centeredText(graphics, font, TITLE, guiLeft + PANEL_WIDTH / 2, guiTop + 8, COLOR_HEADER);
        // Checked every frame, so the warning appears as soon as bypass is switched on while the
        // screen is open.
        if (FiltersVoicechatPlugin.ENGINE.isBypassed()) {
            // Warning in place of the hint while bypassed.
            PanelStyle.centeredText(graphics, font, BYPASSED_HINT, guiLeft + PANEL_WIDTH / 2, guiTop + 22, 0xFFFF5555);
        } else {
            PanelStyle.centeredText(graphics, font, HINT1, guiLeft + PANEL_WIDTH / 2, guiTop + 22, COLOR_HEADER);
        }
    }

    /** Escape returns to {@code parent} through {@link #onClose}. */
    @Override
    public boolean shouldCloseOnEsc() {
        // Always closes on Escape; onClose decides where the user goes.
        return true;
    }

    @Override
    public void onClose() {
        // Same target as Back. parent may be null when the screen was opened without one.
        minecraft.gui.setScreen(parent);
    }
}
