package me.aldanix.simplevoicechatfilters.gui;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.widgets.ToggleImageButton;

import me.aldanix.simplevoicechatfilters.config.FiltersConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * <h2>Simple Voice Chat's main panel with two extra widgets.</h2>
 *
 * <p>Adds a button that opens {@link FiltersScreen} and a toggle that mutes the
 * soundboard for others.</p>
 */
public class PatchedVoiceChatScreen extends VoiceChatScreen {

    /** Icon for the soundboard mute toggle, shipped in this mod's namespace. */
    private static final Identifier SOUNDBOARD_MUTE_ICON = Identifier.fromNamespaceAndPath(
            "simplevoicechatfilters", "icons/soundboard_mute");

    @Override
    protected void init() {
        // super must run first. It sets guiLeft, guiTop and ySize, which the new widgets are
        // placed against.
        super.init(); // lays out the base panel unchanged

        // This opens FiltersScreen with this panel as the parent, so Back and Escape return here.
        Button filtersButton = Button.builder(
                        Component.translatable("message.simplevoicechatfilters.filters_button"),
                        button -> minecraft.gui.setScreen(new FiltersScreen(this)))
                .bounds(guiLeft + 68, guiTop + 6 + 15, 59, 20).build();
        addRenderableWidget(filtersButton);

        // Soundboard mute toggle in the bottom row.
        ToggleImageButton muteForOthers = new ToggleImageButton(
                guiLeft + 72, guiTop + ySize - 6 - 20, SOUNDBOARD_MUTE_ICON,
                () -> FiltersConfig.get().soundboardMuted, button -> {
                    // Reads the current value at click time, and the supplier above draws the
                    // toggle from that same field.
                    FiltersConfig cfg = FiltersConfig.get();
                    cfg.soundboardMuted = !cfg.soundboardMuted;
                    // Saves on every toggle; there is no slider-style delay.
                    FiltersConfig.save(); // save immediately
                }, null);
        muteForOthers.setTooltip(Tooltip.create(
                Component.translatable("message.simplevoicechatfilters.soundboard_mute_tooltip")));
        addRenderableWidget(muteForOthers);
    }
}
