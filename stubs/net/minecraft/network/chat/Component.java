package net.minecraft.network.chat;

/** Stand-in for the game's chat text: a literal or a translation key, with appended parts. */
public interface Component {
    /** The text as the player reads it, translation keys resolved. */
    String getString();

    MutableComponent copy();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, true);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
