package de.maxhenkel.voicechat.gui.widgets;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Simple Voice Chat's icon toggle: a 20 px button whose state comes from a supplier. */
public class ToggleImageButton extends Button {
    /** Whether the toggle is drawn as on; nothing is drawn here. */
    private final Supplier<Boolean> stateSupplier;

    public ToggleImageButton(int x, int y, Identifier icon, Supplier<Boolean> stateSupplier,
                             OnPress onPress, Tooltip tooltip) {
        super(x, y, 20, 20, Component.empty(), onPress);
        this.stateSupplier = stateSupplier;
        setTooltip(tooltip);
    }
}
