package de.maxhenkel.voicechat.gui.widgets;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Simple Voice Chat's icon toggle. The icon and the state supplier only serve
 * drawing, and nothing is drawn here.
 */
public class ToggleImageButton extends Button {
    public ToggleImageButton(int x, int y, Identifier icon, Supplier<Boolean> stateSupplier,
                             OnPress onPress, Tooltip tooltip) {
        super(Component.empty(), onPress);
        setTooltip(tooltip);
    }
}
