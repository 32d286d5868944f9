/*
 * Maps a fixed set of rebindable keys to soundboard slots. The static block registers every key
 * unbound with an empty sound, and other code assigns sounds through setSlotSound. A handler at
 * the end of each client tick plays the slot's sound for every queued press. Keys and sound ids
 * share the slot index, which must lie between 0 and SLOT_COUNT - 1.
 */
package me.aldanix.simplevoicechatfilters.client;

import com.mojang.blaze3d.platform.InputConstants;

import me.aldanix.simplevoicechatfilters.audio.SoundboardManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Registers one keybind per soundboard slot. Each keybind plays whatever sound is
 * assigned to its slot.
 */
public final class SoundboardKeyBinds {
    public static final int SLOT_COUNT = 12;
    /**
     * Slots below this count are filled from the config at startup; the rest start empty.
     */
    public static final int ASSIGNABLE_SLOT_COUNT = 3;

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("simplevoicechatfilters", "soundboard"));

    private static final KeyMapping[] SLOT_KEYS = new KeyMapping[SLOT_COUNT];
    private static final String[] slotSoundId = new String[SLOT_COUNT];

    static {
        for (int i = 0; i < SLOT_COUNT; i++) {
            SLOT_KEYS[i] = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.simplevoicechatfilters.soundboard_slot_" + (i + 1),
                    InputConstants.UNKNOWN.getValue(),
                    CATEGORY
            ));
            // An empty id marks a slot with no sound; presses on it are consumed and ignored.
            slotSoundId[i] = "";
        }
    }

    private SoundboardKeyBinds() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SoundboardKeyBinds::onClientTick);
    }

    /** Rebinds a slot keybind and persists it to options.txt. */
    public static void rebind(int slot, InputConstants.Key key) {
        SLOT_KEYS[slot].setKey(key);
        // Rebuilds the key lookup so the new key is recognised at once; the options are saved only
        // once they exist.
        KeyMapping.resetMapping();

        Minecraft client = Minecraft.getInstance();
        if (client.options != null) {
            client.options.save();
        }
    }

    public static Component slotKeyLabel(int slot) {
        return SLOT_KEYS[slot].getTranslatedKeyMessage();
    }

    public static void setSlotSound(int slot, String soundId) {
        slotSoundId[slot] = soundId == null ? "" : soundId;
    }

    public static String getSlotSound(int slot) {
        return slotSoundId[slot];
    }

    private static void onClientTick(Minecraft client) {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Draining every queued click plays the sound once per press, so two presses within
            // one tick play it twice.
            while (SLOT_KEYS[slot].consumeClick()) {
                String id = slotSoundId[slot];
                if (id != null && !id.isEmpty()) {
                    SoundboardManager.play(id);
                }
            }
        }
    }
}
