package me.aldanix.simplevoicechatfilters.gui;

import com.mojang.blaze3d.platform.InputConstants;

import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.client.KeyBinds;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * <h2>The advanced panel — tone, mix, and the bypass-key setup.</h2>
 *
 * <p>Two sliders (both ranges {@code -1.0}…{@code +1.0}):</p>
 * <ul>
 *   <li><b>Tone</b> — passed to {@link FilterEngine#setTone}.</li>
 *   <li><b>Mix</b> — passed to {@link FilterEngine#setMixOverride}.</li>
 * </ul>
 *
 * <p>Below them: the bypass key button (click it, then press a key to rebind; Escape
 * cancels), the bypass mode and smooth-tails toggles, Reset and Back.</p>
 *
 * <p>Both sliders save the config on <i>release</i>, not on every change while
 * dragging.</p>
 */
public class AdvancedFilterScreen extends Screen {

    /** Same width as the {@link FiltersScreen} panel. */
    private static final int PANEL_WIDTH  = 248;
    private static final int PANEL_HEIGHT = 198;

    /** Every string this panel can ever show, built once. */
    private static final Component TITLE = Component.translatable("gui.simplevoicechatfilters.advanced.title");
    private static final Component HINT  = Component.translatable("message.simplevoicechatfilters.advanced_hint");
    private static final Component BACK  = Component.translatable("message.simplevoicechatfilters.back");
    private static final Component RESET = Component.translatable("message.simplevoicechatfilters.reset");

    private static final Component TONE_TOOLTIP             = Component.translatable("message.simplevoicechatfilters.tone_tooltip");
    private static final Component MIX_TOOLTIP              = Component.translatable("message.simplevoicechatfilters.mix_tooltip");
    private static final Component BYPASS_MODE_TOOLTIP      = Component.translatable("message.simplevoicechatfilters.bypass_mode_tooltip");
    private static final Component SMOOTH_TAILS_TOOLTIP     = Component.translatable("message.simplevoicechatfilters.smooth_tails_tooltip");
    /** Shown on the key button while it waits for a keypress. */
    private static final Component PRESS_A_KEY              = Component.translatable("message.simplevoicechatfilters.press_a_key");

    private final Screen parent;
    private int guiLeft;
    private int guiTop;
    /** True between clicking the key button and the keypress that answers it. */
    private boolean listeningForKey;
    /** Kept as a field so the key handler can restore its caption. */
    private Button bypassKeyButton;

    public AdvancedFilterScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Centre the panel but clamp at 0, so it never goes off the left or top edge on small
        // windows. For example, a width of 200 gives (200 - 248) / 2 = -24, which becomes 0.
        guiLeft = Math.max(0, (width - PANEL_WIDTH) / 2);
        guiTop = Math.max(0, (height - PANEL_HEIGHT) / 2);
        // init runs again on every resize or rebuild, so a half-finished rebind is dropped here
        // along with the old "press a key" caption.
        listeningForKey = false;

        FilterEngine engine = FiltersVoicechatPlugin.ENGINE;

        // ---- Tone ----
        RangeSlider tone = new RangeSlider(guiLeft + 10, guiTop + 48, 228, 20,
                -1.0f, 1.0f, engine.getTone(),
                AdvancedFilterScreen::formatTone,
                v -> {
                    engine.setTone((float) v);
                    // Only the in-memory config changes while dragging. The disk write waits for
                    // onValueCommitted below.
                    FiltersConfig.get().tone = (float) v; // mirror; written on release
                    // Keeps the mic preview sounding like the live engine while the handle moves.
                    FiltersVoicechatPlugin.syncPreviewEngine();
                });
        // Saves once on mouse release instead of on every drag step.
        tone.onValueCommitted(FiltersConfig::save);
        tone.setTooltip(Tooltip.create(TONE_TOOLTIP));
        addRenderableWidget(tone);

        // ---- Wet/dry mix ----
        RangeSlider mix = new RangeSlider(guiLeft + 10, guiTop + 72, 228, 20,
                -1.0f, 1.0f, engine.getMixOverride(),
                AdvancedFilterScreen::formatMix,
                v -> {
                    // Same pattern as tone: engine first, then the config mirror, then the
                    // preview.
                    engine.setMixOverride((float) v);
                    FiltersConfig.get().mixOverride = (float) v;
                    FiltersVoicechatPlugin.syncPreviewEngine();
                });
        // Save on release, as for tone.
        mix.onValueCommitted(FiltersConfig::save);
        mix.setTooltip(Tooltip.create(MIX_TOOLTIP));
        addRenderableWidget(mix);

        // ---- Bypass-key setup ----
        bypassKeyButton = Button.builder(bypassKeyLabel(), b -> {
            // Start listening; the next key answers.
            listeningForKey = true;
            // The caption changes now, and keyPressed restores it once the key arrives.
            b.setMessage(PRESS_A_KEY);
        }).bounds(guiLeft + 10, guiTop + 96, 228, 20).build();
        addRenderableWidget(bypassKeyButton);

        // ---- Bypass mode and smooth tails — half row each ----
        int halfWidth = (228 - 4) / 2;
        // Flips between hold and toggle mode and saves immediately.
        Button modeButton = Button.builder(bypassModeLabel(), b -> {
            // The toggle and save run before the caption is rebuilt, so the label names the new
            // mode.
            KeyBinds.setHoldMode(!KeyBinds.isHoldMode());
            FiltersConfig.save();
            b.setMessage(bypassModeLabel());
        }).bounds(guiLeft + 10, guiTop + 120, halfWidth, 20).build();
        modeButton.setTooltip(Tooltip.create(BYPASS_MODE_TOOLTIP));
        addRenderableWidget(modeButton);

        // ---- Smooth effect tails ----
        Button smooth = Button.builder(smoothTailsLabel(), b -> {
            FiltersConfig cfg = FiltersConfig.get();
            // Toggles the config field directly, and smoothTailsLabel reads it back below.
            cfg.smoothTails = !cfg.smoothTails;
            FiltersConfig.save(); // save immediately, like mode
            b.setMessage(smoothTailsLabel());
        }).bounds(guiLeft + 10 + halfWidth + 4, guiTop + 120, halfWidth, 20).build();
        smooth.setTooltip(Tooltip.create(SMOOTH_TAILS_TOOLTIP));
        addRenderableWidget(smooth);

        // ---- Reset all filters ----
        addRenderableWidget(Button.builder(RESET, b -> {
            // The sliders took their start values from the engine in init. Opening a new screen is
            // what moves them to the reset values.
            FiltersVoicechatPlugin.resetAllFilters();
            FiltersConfig.save();
            // The new screen keeps the same parent, so Back still leads to the same place.
            minecraft.gui.setScreen(new AdvancedFilterScreen(parent)); // rebuild with the reset slider positions
        }).bounds(guiLeft + 10, guiTop + 144, 228, 20).build());

        // ---- Back ----
        addRenderableWidget(Button.builder(BACK, b -> minecraft.gui.setScreen(parent))
                .bounds(guiLeft + 10, guiTop + 168, 228, 20).build());
    }

    /**
     * While listening, the next key becomes the bypass key. Escape cancels the rebind
     * instead of closing the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // While listening, this handler consumes every key, and the screen's normal key handling
        // never sees it.
        if (listeningForKey) {
            listeningForKey = false;
            // Escape only cancels, and the bypass key stays as it was. Any other key is turned
            // into an input key and becomes the new bypass key.
            if (event.key() != GLFW.GLFW_KEY_ESCAPE) {
                KeyBinds.rebind(InputConstants.getKey(event));
            }
            // The caption is restored for both a rebind and a cancel, so "press a key" never stays
            // on screen.
            bypassKeyButton.setMessage(bypassKeyLabel());
            return true;
        }
        return super.keyPressed(event);
    }

    /** The key button's caption — the key's own translated name. */
    private static Component bypassKeyLabel() {
        return Component.translatable("message.simplevoicechatfilters.bypass_key",
                KeyBinds.BYPASS_KEY.getTranslatedKeyMessage());
    }

    /** The mode button's caption — names the mode currently active. */
    private static Component bypassModeLabel() {
        Component mode = Component.translatable(KeyBinds.isHoldMode()
                ? "message.simplevoicechatfilters.bypass_mode_hold"
                : "message.simplevoicechatfilters.bypass_mode_toggle");
        return Component.translatable("message.simplevoicechatfilters.bypass_mode", mode);
    }

    /** The tails button's caption — plain when on, red while off. */
    private static Component smoothTailsLabel() {
        boolean on = FiltersConfig.get().smoothTails;
        Component state = Component.translatable(on
                ? "message.simplevoicechatfilters.smooth_tails_on"
                : "message.simplevoicechatfilters.smooth_tails_off");
        Component line = Component.translatable("message.simplevoicechatfilters.smooth_tails", state);
        // copy() gives a mutable component, so the red style can be added. The "on" state stays
        // unstyled.
        return on ? line : line.copy().withStyle(ChatFormatting.RED);
    }

    /** Shows "0" within ±0.02 of centre, otherwise the signed value to two decimals. */
    private static Component formatTone(double v) {
        // Values inside ±0.02 show as "0", so a centred handle reads cleanly. For example, 0.015
        // gives "0", 0.5 gives "+0.50", and -0.5 gives "-0.50", where the minus sign comes from
        // format itself.
        String text = Math.abs(v) < 0.02 ? "0" : (v > 0 ? "+" : "") + String.format("%.2f", v);
        return Component.translatable("message.simplevoicechatfilters.tone", text);
    }

    /** Same formatting as {@link #formatTone}. */
    private static Component formatMix(double v) {
        // Same thresholds as formatTone. Only the translation key differs.
        String text = Math.abs(v) < 0.02 ? "0" : (v > 0 ? "+" : "") + String.format("%.2f", v);
        return Component.translatable("message.simplevoicechatfilters.mix", text);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel background is drawn before the widgets so that they sit on top of it.
        PanelStyle.draw(graphics, guiLeft, guiTop, PANEL_WIDTH, PANEL_HEIGHT);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The title and hint are drawn after super, so they appear above the widgets.
        PanelStyle.centeredText(graphics, font, TITLE, guiLeft + PANEL_WIDTH / 2, guiTop + 8, 0xFF404040);
        PanelStyle.centeredText(graphics, font, HINT, guiLeft + PANEL_WIDTH / 2, guiTop + 24, 0xFF404040);
    }

    /** Escape cancels the rebind while the key button is listening; it closes otherwise. */
    @Override
    public boolean shouldCloseOnEsc() {
        // While listening, the screen does not close on Escape. keyPressed handles that key as a
        // cancel.
        return !listeningForKey;
    }

    @Override
    public void onClose() {
        // Closing the screen by any route goes back to the screen that opened it.
        minecraft.gui.setScreen(parent);
    }
}
