package me.aldanix.simplevoicechatfilters.client;

import com.mojang.blaze3d.platform.InputConstants;

import me.aldanix.simplevoicechatfilters.config.FiltersConfig;
import me.aldanix.simplevoicechatfilters.voicechat.FiltersVoicechatPlugin;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Registers the Fabric key mapping and bridges it to the voice filter. */
public final class KeyBinds {
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("simplevoicechatfilters", "filters"));

    /**
     * Unbound by default, so bypass does nothing until the player assigns a key.
     */
    public static final KeyMapping BYPASS_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.simplevoicechatfilters.bypass",
            InputConstants.UNKNOWN.getValue(),
            CATEGORY
    ));

    /**
     * Last key state seen in hold mode. Bypass changes only when this differs from the live state,
     * so other code can still set bypass between presses.
     */
    private static boolean wasHeldDown = false;

    private KeyBinds() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(KeyBinds::onClientTick);
    }

    /** Whether the bypass key works as hold-to-bypass rather than press-to-toggle (the default). */
    public static boolean isHoldMode() {
        return "hold".equals(FiltersConfig.get().bypassMode);
    }

    /**
     * Only changes the in-memory config; nothing here writes it to disk. Toggle mode keeps
     * whatever bypass state is current.
     */
    public static void setHoldMode(boolean hold) {
        FiltersConfig.get().bypassMode = hold ? "hold" : "toggle";
        if (hold) {
            // Start from the current physical state so a held key can't invert bypass.
            wasHeldDown = BYPASS_KEY.isDown();
            FiltersVoicechatPlugin.ENGINE.setBypassed(wasHeldDown);
        } else {
            // Drops the presses queued while hold mode ignored them, so none toggles bypass now.
            while (BYPASS_KEY.consumeClick()) {
            }
        }
    }

    /** Rebinds the bypass key and persists it to options.txt. */
    public static void rebind(InputConstants.Key key) {
        BYPASS_KEY.setKey(key);
        // Rebuilds the key lookup so the new key triggers this mapping right away.
        KeyMapping.resetMapping();

        Minecraft client = Minecraft.getInstance();
        // Options can still be null early in startup; saving is skipped then.
        if (client.options != null) {
            client.options.save();
        }
    }

    /**
     * Runs once at the end of every client tick.
     */
    private static void onClientTick(Minecraft client) {
        if (isHoldMode()) {
            boolean isDown = BYPASS_KEY.isDown();
            // Acts only on press and release edges; holding the key does nothing after the first
            // tick.
            if (isDown == wasHeldDown) {
                return;
            }
            wasHeldDown = isDown;

            FiltersVoicechatPlugin.ENGINE.setBypassed(isDown);
            notifyPlayer(client, isDown);
            return;
        }

        // Drain queued clicks so one physical press toggles bypass exactly once, and a
        // single action-bar indicator appears per press.
        while (BYPASS_KEY.consumeClick()) {
            FiltersVoicechatPlugin.ENGINE.toggleBypassed();
            notifyPlayer(client, FiltersVoicechatPlugin.ENGINE.isBypassed());
        }
    }

    private static void notifyPlayer(Minecraft client, boolean bypassed) {
        LocalPlayer player = client.player;
        // Outside a world there is no player. The bypass state still changes, but the message is
        // skipped.
        if (player != null) {
            player.sendOverlayMessage(Component.translatable(
                    bypassed
                            ? "message.simplevoicechatfilters.bypass_on"
                            : "message.simplevoicechatfilters.bypass_off"));
        }
    }
}
