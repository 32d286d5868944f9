package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's input constants: key codes and the keys they name. */
public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return new Key(event.key());
    }

    /** One keyboard key, named by its code. */
    public record Key(int value) {
        public int getValue() {
            return value;
        }

        /** Letters and digits show as themselves; other keys by their code. */
        public Component getDisplayName() {
            if (value < 0) {
                return Component.literal("Not bound");
            }
            boolean printable = (value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9');
            // The game names keys through translations, not "Key" and the code.
            return Component.literal(printable ? String.valueOf((char) value) : "Key " + value);
        }
    }
}
