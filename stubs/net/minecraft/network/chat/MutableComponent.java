/*
 * Builds chat text from a literal or a translation key plus appended siblings, with getString
 * flattening them in order; the key table loads once, on first use.
 */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

/**
 * Stand-in for the game's chat text. Translation keys resolve through the en_us lang file of
 * every mod on the class path (found through its fabric.mod.json id); a missing key shows as
 * itself, as in the game.
 */
public class MutableComponent implements Component {
    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Replaces any earlier formatting, unlike the game, where withStyle adds the formatting onto
     * the existing style.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        style = formatting;
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args, translatable);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(translatable ? translate() : text);
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    private String translate() {
        String pattern = language().getOrDefault(text, text);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int from = 0;
        // Only plain %s is filled, in order; positional %1$s stays as written here, unlike the
        // game.
        for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", from)) {
            sb.append(pattern, from, at);
            Object arg = next < args.length ? args[next++] : "";
            sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            Gson gson = new Gson();
            ClassLoader loader = MutableComponent.class.getClassLoader();
            try {
                Enumeration<URL> mods = loader.getResources("fabric.mod.json");
                while (mods.hasMoreElements()) {
                    String id;
                    try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        id = String.valueOf(gson.fromJson(reader, Map.class).get("id"));
                    }
                    InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json");
                    if (lang == null) {
                        continue;
                    }
                    try (Reader reader = new InputStreamReader(lang, StandardCharsets.UTF_8)) {
                        language.putAll(gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                        }.getType()));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the lang files", e);
            }
        }
        return language;
    }
}
