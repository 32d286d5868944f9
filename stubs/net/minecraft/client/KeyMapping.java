package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's key mapping. Key presses reach a mapping through the key lookup, which
 * {@link #resetMapping()} rebuilds after a key changes, as in the game.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, KeyMapping> BY_KEY = new HashMap<>();

    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.key = new InputConstants.Key(keyCode);
        ALL.add(this);
        resetMapping();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping mapping : ALL) {
            if (!mapping.key.equals(InputConstants.UNKNOWN)) {
                BY_KEY.put(mapping.key, mapping);
            }
        }
    }

    public boolean isDown() {
        return down;
    }

    /** True once for each press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Host part: a key press and release. */
    public static void click(InputConstants.Key key) {
        KeyMapping mapping = BY_KEY.get(key);
        if (mapping != null) {
            mapping.clickCount++;
        }
    }

    /** Host part: a key held down or let go. */
    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = BY_KEY.get(key);
        if (mapping != null) {
            mapping.down = down;
        }
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
