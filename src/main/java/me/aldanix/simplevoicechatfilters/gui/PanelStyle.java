package me.aldanix.simplevoicechatfilters.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The panel backgrounds and centred text shared by the mod's screens. */
public final class PanelStyle {
    private static final int LIGHT_BORDER = 0xFF555555;
    private static final int LIGHT_FILL = 0xFFC6C6C6;
    private static final int DARK_BORDER = 0xFF000000;
    private static final int DARK_FILL = 0xE0202020;

    private PanelStyle() {
    }

    /** A light panel, for dark text. */
    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        panel(graphics, x, y, width, height, LIGHT_BORDER, LIGHT_FILL);
    }

    /** A dark panel, for light text. */
    public static void drawDark(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        panel(graphics, x, y, width, height, DARK_BORDER, DARK_FILL);
    }

    public static void centeredText(GuiGraphicsExtractor graphics, Font font, Component text,
                                    int centerX, int y, int color) {
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /** Shadowed, so it stays readable on the dark panel. */
    public static void centeredTextShadowed(GuiGraphicsExtractor graphics, Font font, Component text,
                                            int centerX, int y, int color) {
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /** A one-pixel border around the fill. */
    private static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                              int border, int fill) {
        graphics.fill(x, y, x + width, y + height, border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }
}
