package me.aldanix.simplevoicechatfilters.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import me.aldanix.simplevoicechatfilters.audio.SoundClip;
import me.aldanix.simplevoicechatfilters.audio.SoundboardManager;
import me.aldanix.simplevoicechatfilters.client.SoundboardKeyBinds;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The soundboard grid screen. It scales to the window's GUI size so the clip
 * buttons stay on screen. The last cell is "+ Add sounds", which opens the
 * sounds folder.
 */
public class SoundboardScreen extends Screen {
    private static final Component TITLE = Component.translatable("gui.simplevoicechatfilters.soundboard.title");
    private static final Component HINT = Component.translatable("message.simplevoicechatfilters.soundboard_hint");
    private static final Component CONVERTING = Component.translatable("message.simplevoicechatfilters.soundboard_converting");
    private static final Component BACK = Component.translatable("message.simplevoicechatfilters.back");
    private static final Component ADD = Component.translatable("message.simplevoicechatfilters.soundboard_add");
    private static final Component ADD_TOOLTIP =
            Component.translatable("message.simplevoicechatfilters.soundboard_add_tooltip");
    private static final Component PRESS_A_KEY =
            Component.translatable("message.simplevoicechatfilters.press_a_key");
    private static final Component NONE =
            Component.translatable("message.simplevoicechatfilters.soundboard_none");
    private static final Component HIDE_TOOLTIP =
            Component.translatable("message.simplevoicechatfilters.soundboard_hide_tooltip");

    // Grid layout: COLUMNS across, rows added as clips are, and the cell size
    // shrinks to fit small windows.
    private static final int COLUMNS = 4;
    private static final int BUTTON_SIZE = 54;
    private static final int MIN_BUTTON_SIZE = 22;
    private static final int GAP = 4;
    /** Vertical space above the grid inside the panel. */
    private static final int GRID_TOP_OFFSET = 34;
    /** Height of each per-slot keybind row at the bottom of the panel. */
    private static final int KEYBIND_ROW_HEIGHT = 16;
    /** How many soundboard key slots there are. */
    private static final int ASSIGNABLE_SLOTS = 3;
    /** Space reserved around the panel when sizing it to the window. */
    private static final int SCREEN_MARGIN = 10;
    private final Screen parent;
    private int guiLeft, guiTop, panelWidth, panelHeight;
    /**
     * Holds the clip count from the last build. Starting at -1 guarantees a mismatch until init
     * records the real size, and tick compares against it to decide on a rebuild.
     */
    private int lastClipCount = -1;
    /** Which slot's keybind is waiting for a keypress, or -1 if none. */
    private int listeningForSlot = -1;
    /** Slot keybind buttons, kept so they can show "Press a key..." while listening. */
    private final Button[] keyButtons = new Button[ASSIGNABLE_SLOTS];

    public SoundboardScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // The scan runs in the background, so this build uses whatever list is current. tick picks
        // up any change in count and rebuilds the screen.
        SoundboardManager.refreshAsync();
        // A rebuild drops any keybind capture in progress, so a button never stays stuck on "Press
        // a key...".
        listeningForSlot = -1;
        List<SoundClip> clips = SoundboardManager.getClips();
        lastClipCount = clips.size();

        // One extra cell for the "+ Add sounds" button. The cell size shrinks
        // (down to MIN_BUTTON_SIZE) so the panel fits the actual GUI height.
        int cellCount = clips.size() + 1;
        int rows = Math.max(1, (cellCount + COLUMNS - 1) / COLUMNS);
        // Reserve the height of the keybind rows below the grid before deciding the cell size.
        int keybindSectionHeight = ASSIGNABLE_SLOTS * (KEYBIND_ROW_HEIGHT + GAP) - GAP;
        // The 18 is the bottom-row button height used for the mute toggle and Back; keep it in
        // step with those bounds or the panel will be sized wrong.
        int nonGridHeight = GRID_TOP_OFFSET + GAP + keybindSectionHeight + GAP + 18 + SCREEN_MARGIN;
        int availableForGridHeight = height - SCREEN_MARGIN - nonGridHeight;
        // Reserve horizontal room too (panel border + grid padding).
        int availableForGridWidth = width - SCREEN_MARGIN - 20;
        // Integer division floors the cell size. With 5 clips there are 6 cells and 2 rows, so 100
        // px of grid height gives (100 - 4) / 2 = 48.
        int cellFromHeight = (availableForGridHeight - (rows - 1) * GAP) / rows;
        int cellFromWidth = (availableForGridWidth - (COLUMNS - 1) * GAP) / COLUMNS;
        // The cell stays between MIN_BUTTON_SIZE and BUTTON_SIZE. On very small windows the 22 px
        // floor wins, and the grid can run past the window edge; clampX and clampY then pin each
        // button inside.
        int cellSize = Math.max(MIN_BUTTON_SIZE, Math.min(BUTTON_SIZE, Math.min(cellFromHeight, cellFromWidth)));
        int gridHeight = rows * cellSize + (rows - 1) * GAP;
        int gridWidth = COLUMNS * cellSize + (COLUMNS - 1) * GAP;

        panelWidth = gridWidth + 20;
        panelHeight = GRID_TOP_OFFSET + gridHeight + GAP
                + keybindSectionHeight + GAP + 18 + SCREEN_MARGIN;
        // Center the panel, but never let it start past the top-left corner.
        guiLeft = Math.max(0, (width - panelWidth) / 2);
        guiTop = Math.max(0, (height - panelHeight) / 2);
        int gridLeft = guiLeft + 10;

        for (int i = 0; i < clips.size(); i++) {
            SoundClip clip = clips.get(i);
            int x = clampX(gridLeft + (i % COLUMNS) * (cellSize + GAP), cellSize);
            int y = clampY(guiTop + GRID_TOP_OFFSET + (i / COLUMNS) * (cellSize + GAP), cellSize);
            Button button = Button.builder(Component.literal(clip.label), b -> SoundboardManager.play(clip.id))
                    .bounds(x, y, cellSize, cellSize).build();
            addRenderableWidget(button);
        }

        // The "+ Add sounds" cell, right after the last clip.
        int plusIndex = clips.size();
        int addX = clampX(gridLeft + (plusIndex % COLUMNS) * (cellSize + GAP), cellSize);
        int addY = clampY(guiTop + GRID_TOP_OFFSET + (plusIndex / COLUMNS) * (cellSize + GAP), cellSize);
        Button addButton = Button.builder(ADD, b -> SoundboardManager.openFolder())
                .bounds(addX, addY, cellSize, cellSize).build();
        addButton.setTooltip(Tooltip.create(ADD_TOOLTIP));
        addRenderableWidget(addButton);

        // Per-slot keybind section under the grid: [ sound picker ][ key ].
        int contentWidth = gridWidth;
        int keybindTop = guiTop + GRID_TOP_OFFSET + gridHeight + GAP;
        int keyWidth = 74;
        int pickerWidth = contentWidth - keyWidth - GAP;
        // Sound picker cycles through "no sound" plus every loaded clip.
        List<String> soundIds = new ArrayList<>();
        // The empty id stands for "no sound" and always sits at index 0, so the cycle from the
        // last clip wraps back to it.
        soundIds.add("");
        for (SoundClip clip : clips) {
            soundIds.add(clip.id);
        }
        for (int slot = 0; slot < ASSIGNABLE_SLOTS; slot++) {
            final int slotIndex = slot;
            int y = clampY(keybindTop + slot * (KEYBIND_ROW_HEIGHT + GAP), KEYBIND_ROW_HEIGHT);
            // A saved sound that no longer exists falls back to "no sound".
            String current = SoundboardKeyBinds.getSlotSound(slot);
            // Writing the checked id back means the click handler always finds its current id in
            // soundIds. Without it, indexOf could return -1, and the cycle would simply restart at
            // 0.
            String initial = soundIds.contains(current) ? current : "";
            // Only the in-memory slot is reset here; the config entry is rewritten only when the
            // picker is clicked.
            SoundboardKeyBinds.setSlotSound(slot, initial);
            Button picker = Button.builder(soundLabel(initial, clips), b -> {
                String cur = SoundboardKeyBinds.getSlotSound(slotIndex);
                // Advances and wraps. With 3 clips the list holds 4 ids, so from index 3 the next
                // is (3 + 1) % 4 = 0, which is "no sound".
                int next = (soundIds.indexOf(cur) + 1) % soundIds.size();
                String newId = soundIds.get(next);
                SoundboardKeyBinds.setSlotSound(slotIndex, newId);
                FiltersConfig.get().soundboardKeybindIds[slotIndex] = newId;
                FiltersConfig.save();
                b.setMessage(soundLabel(newId, clips));
            }).bounds(gridLeft, y, pickerWidth, KEYBIND_ROW_HEIGHT).build();
            addRenderableWidget(picker);
            Button keyButton = Button.builder(SoundboardKeyBinds.slotKeyLabel(slot), b -> {
                listeningForSlot = slotIndex;
                // keyButtons[slotIndex] is filled in below, before any click can reach this
                // handler.
                keyButtons[slotIndex].setMessage(PRESS_A_KEY);
            }).bounds(clampX(gridLeft + pickerWidth + GAP, keyWidth), y, keyWidth, KEYBIND_ROW_HEIGHT).build();
            keyButtons[slot] = keyButton;
            addRenderableWidget(keyButton);
        }

        // Bottom row: mute-own toggle and Back.
        int bottomRowY = clampY(keybindTop + keybindSectionHeight + GAP, 18);
        // The toggle takes a third of the content width, kept between 30 and 54; Back gets what is
        // left, but never less than 20.
        int hideOwnWidth = Math.max(30, Math.min(54, contentWidth / 3));
        Button hideOwn = Button.builder(hideOwnLabel(), b -> {
            FiltersConfig cfg = FiltersConfig.get();
            cfg.soundboardLocalMuted = !cfg.soundboardLocalMuted;
            FiltersConfig.save();
            b.setMessage(hideOwnLabel());
        }).bounds(gridLeft, bottomRowY, hideOwnWidth, 18).build();
        hideOwn.setTooltip(Tooltip.create(HIDE_TOOLTIP));
        addRenderableWidget(hideOwn);
        int backWidth = Math.max(20, contentWidth - hideOwnWidth - GAP);
        addRenderableWidget(Button.builder(BACK, b -> minecraft.gui.setScreen(parent))
                .bounds(clampX(gridLeft + hideOwnWidth + GAP, backWidth), bottomRowY, backWidth, 18).build());
    }

    /** Keep an x position inside the window. */
    private int clampX(int x, int width) {
        // If the width is larger than the window, the upper bound turns negative and the max pins
        // x to 0.
        return Math.max(0, Math.min(x, this.width - width));
    }

    /** Keep a y position inside the window. */
    private int clampY(int y, int height) {
        return Math.max(0, Math.min(y, this.height - height));
    }

    /** Mute-own label: plain when off, red when hiding your own soundboard audio. */
    private static Component hideOwnLabel() {
        boolean hidden = FiltersConfig.get().soundboardLocalMuted;
        Component text = Component.translatable(hidden
                ? "message.simplevoicechatfilters.soundboard_hidden"
                : "message.simplevoicechatfilters.soundboard_hide");
        return hidden ? text.copy().withStyle(ChatFormatting.RED) : text;
    }

    private static Component soundLabel(String id, List<SoundClip> clips) {
        if (id.isEmpty()) {
            return NONE;
        }
        for (SoundClip clip : clips) {
            if (clip.id.equals(id)) {
                return Component.literal(clip.label);
            }
        }
        // An id with no matching clip shows as "no sound" instead of as a raw id.
        return NONE;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (listeningForSlot >= 0) {
            int slot = listeningForSlot;
            // The flag is cleared before handling the key, so exactly one press is captured per
            // click.
            listeningForSlot = -1;
            if (event.key() != InputConstants.KEY_ESCAPE) {
                // Escape just cancels; any other key becomes the slot key.
                SoundboardKeyBinds.rebind(slot, InputConstants.getKey(event));
            }
            keyButtons[slot].setMessage(SoundboardKeyBinds.slotKeyLabel(slot));
            // Swallow the press so Escape can't close the screen.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild when a background scan finds a different set of clips so new
        // sounds show up without closing the screen.
        if (SoundboardManager.getClips().size() != lastClipCount) {
            // Only the count is compared, so swapping one clip for another without changing the
            // total does not trigger a rebuild.
            minecraft.gui.setScreen(new SoundboardScreen(parent));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn before the widgets so the buttons render on top of it.
        PanelStyle.drawDark(graphics, guiLeft, guiTop, panelWidth, panelHeight);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        PanelStyle.centeredTextShadowed(graphics, font, TITLE, guiLeft + panelWidth / 2, guiTop + 8, 0xFFE8E8E8);
        Component hint = SoundboardManager.isLoading() ? CONVERTING : HINT;
        PanelStyle.centeredTextShadowed(graphics, font, hint, guiLeft + panelWidth / 2, guiTop + 20, 0xFFE8E8E8);
    }

    /**
     * This works with keyPressed: while a capture is active, Escape neither closes the screen nor
     * reaches the parent handler.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is reserved for cancelling a keybind capture.
        return listeningForSlot < 0;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
