/*
 * Builds a fixed 248×178 panel with two identical control groups, one for the B filter and one for
 * the C filter, each a previous/cycle/next row over VoiceFilterType values plus an intensity
 * slider from -3 to 3. Every type change goes through applyFilterB or applyFilterC, which update
 * the shared FiltersVoicechatPlugin.ENGINE and the config, save, sync the preview engine, and then
 * replace this screen with a fresh instance. Slider moves update the engine and the in-memory
 * config on every change but write to disk only when the value is committed. Back, Escape and
 * onClose all return to the parent screen.
 */
package me.aldanix.simplevoicechatfilters.gui;

import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Quick controls for the B and C filters and their intensities.
 */
public class VoiceLabScreen extends Screen {
    private static final Component TITLE = Component.translatable("gui.simplevoicechatfilters.voicelab.title");
    private static final Component HINT_1 = Component.translatable("message.simplevoicechatfilters.voicelab_hint_1");
    private static final Component HINT_2 = Component.translatable("message.simplevoicechatfilters.voicelab_hint_2");
    private static final Component FILTER_LABEL_B = Component.translatable("message.simplevoicechatfilters.filter_label_b");
    private static final Component FILTER_LABEL_C = Component.translatable("message.simplevoicechatfilters.filter_label_c");
    private static final Component BACK = Component.translatable("message.simplevoicechatfilters.back");
    /** Shown next to a slider's value when it is at ±1.0. */
    private static final String FULLY_ON_MARK = "★";

    private static final int PANEL_WIDTH = 248;
    private static final int PANEL_HEIGHT = 178;

    private final Screen parent;
    private int guiLeft, guiTop;

    public VoiceLabScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Centering is clamped at zero, so on a window narrower than the panel it hugs the left
        // edge and overflows to the right instead of going off-screen. For example, a width of 200
        // gives (200 - 248) / 2 = -24, which becomes 0.
        guiLeft = Math.max(0, (this.width - PANEL_WIDTH) / 2);
        guiTop = Math.max(0, (this.height - PANEL_HEIGHT) / 2);

        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;
        int contentWidth = 228;
        // [<] cycle [>] across the content width: 20 + 4 + cycle + 4 + 20 = 228
        int arrowBtn = 20;
        int cycleW = contentWidth - arrowBtn * 2 - 8;

        // ---- Filter B: row [<] cycle [>] y=48, slider y=72
        VoiceFilterType curB = engine.getTypeB();
        // The arrows step from curB as it was read during init. Repeated clicks still advance
        // because applyFilterB rebuilds the screen, and the new screen reads the type again.
        // Without that rebuild, every click would step from the same starting type.
        addRenderableWidget(Button.builder(Component.literal("<"),
                btn -> applyFilterB(curB.previous()))
                .bounds(guiLeft + 10, guiTop + 48, arrowBtn, 20).build());

        // The cycle button passes the value it has already advanced to, and that value also goes
        // through applyFilterB. The same save-and-rebuild path therefore runs whichever control is
        // used.
        addRenderableWidget(CycleButton.builder(t -> Component.translatable(t.getTranslationKey()), curB)
                .withValues(VoiceFilterType.values())
                .create(guiLeft + 10 + arrowBtn + 4, guiTop + 48, cycleW, 20,
                        FILTER_LABEL_B,
                        (btn, t) -> applyFilterB(t)));

        addRenderableWidget(Button.builder(Component.literal(">"),
                btn -> applyFilterB(curB.next()))
                .bounds(guiLeft + 10 + arrowBtn + 4 + cycleW + 4, guiTop + 48, arrowBtn, 20).build());

        // The slider starts at the engine's current intensity. On every value change the callback
        // pushes the value into the engine and the config object and resyncs the preview, so
        // changes are heard while dragging.
        RangeSlider sliderB = new RangeSlider(guiLeft + 10, guiTop + 72, contentWidth, 20,
                -3.0f, 3.0f, engine.getIntensityB(),
                VoiceLabScreen::formatIntensity,
                v -> {
                    engine.setIntensityB((float) v);
                    FiltersConfig.get().intensityB = (float) v;
                    FiltersVoicechatPlugin.syncPreviewEngine();
                });
        // Disk writes happen once, when the slider value is committed, rather than on each drag
        // step.
        sliderB.onValueCommitted(FiltersConfig::save);
        addRenderableWidget(sliderB);

        // ---- Filter C: row [<] cycle [>] y=96, slider y=120
        VoiceFilterType curC = engine.getTypeC();
        // The C controls mirror the B controls, only 48 pixels lower, and they route through
        // applyFilterC.
        addRenderableWidget(Button.builder(Component.literal("<"),
                btn -> applyFilterC(curC.previous()))
                .bounds(guiLeft + 10, guiTop + 96, arrowBtn, 20).build());

        addRenderableWidget(CycleButton.builder(t -> Component.translatable(t.getTranslationKey()), curC)
                .withValues(VoiceFilterType.values())
                .create(guiLeft + 10 + arrowBtn + 4, guiTop + 96, cycleW, 20,
                        FILTER_LABEL_C,
                        (btn, t) -> applyFilterC(t)));

        addRenderableWidget(Button.builder(Component.literal(">"),
                btn -> applyFilterC(curC.next()))
                .bounds(guiLeft + 10 + arrowBtn + 4 + cycleW + 4, guiTop + 96, arrowBtn, 20).build());

        RangeSlider sliderC = new RangeSlider(guiLeft + 10, guiTop + 120, contentWidth, 20,
                -3.0f, 3.0f, engine.getIntensityC(),
                VoiceLabScreen::formatIntensity,
                v -> {
                    engine.setIntensityC((float) v);
                    FiltersConfig.get().intensityC = (float) v;
                    FiltersVoicechatPlugin.syncPreviewEngine();
                });
        sliderC.onValueCommitted(FiltersConfig::save);
        addRenderableWidget(sliderC);

        // ---- Back button: y=148
        addRenderableWidget(Button.builder(BACK, btn -> minecraft.gui.setScreen(parent))
                .bounds(guiLeft + 10, guiTop + 148, contentWidth, 20).build());
    }

    /** Applies B filter and rebuilds so the cycle button shows the new value. */
    private void applyFilterB(VoiceFilterType newType) {
        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;
        // The engine is updated first, then the config is set and saved, then the preview engine
        // is synced. Finally the screen is replaced, so the new init reads the type just set.
        engine.setTypeB(newType);
        FiltersConfig cfg = FiltersConfig.get();
        cfg.setFilterTypeB(newType);
        FiltersConfig.save();
        FiltersVoicechatPlugin.syncPreviewEngine();
        minecraft.gui.setScreen(new VoiceLabScreen(parent));
    }

    /** Applies C filter and rebuilds so the cycle button shows the new value. */
    private void applyFilterC(VoiceFilterType newType) {
        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;
        engine.setTypeC(newType);
        FiltersConfig cfg = FiltersConfig.get();
        cfg.setFilterTypeC(newType);
        FiltersConfig.save();
        FiltersVoicechatPlugin.syncPreviewEngine();
        minecraft.gui.setScreen(new VoiceLabScreen(parent));
    }

    /** Formats an intensity with sign and one decimal place. */
    private static Component formatIntensity(double value) {
        // The value is rounded to one decimal first. For example, 0.96 becomes round(9.6) / 10 =
        // 1.0, and -1.04 becomes round(-10.4) / 10 = -1.0.
        float v = Math.round(value * 10.0) / 10.0f;
        // Star values at ±1.0 in either direction.
        boolean fullyOn = Math.abs(Math.abs(v) - 1.0f) < 0.05f;
        // A plus sign is added only for positive values, negatives get their minus sign from
        // String.format, and zero shows as "0.0". The decimal separator follows the default
        // locale.
        String number = (v > 0 ? "+" : "") + String.format("%.1f", v);
        return Component.translatable("message.simplevoicechatfilters.intensity",
                fullyOn ? number + " " + FULLY_ON_MARK : number);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn before super so the widgets render on top of it, and the title and
        // hints are drawn after so they are not covered.
        PanelStyle.draw(graphics, guiLeft, guiTop, PANEL_WIDTH, PANEL_HEIGHT);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        PanelStyle.centeredText(graphics, font, TITLE, guiLeft + PANEL_WIDTH / 2, guiTop + 8, 0xFF404040);
        PanelStyle.centeredText(graphics, font, HINT_1, guiLeft + PANEL_WIDTH / 2, guiTop + 22, 0xFF404040);
        PanelStyle.centeredText(graphics, font, HINT_2, guiLeft + PANEL_WIDTH / 2, guiTop + 32, 0xFF404040);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen rather than closing all screens.
        minecraft.gui.setScreen(parent);
    }
}
