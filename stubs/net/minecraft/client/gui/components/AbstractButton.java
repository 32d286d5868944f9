package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's clickable widget. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(Component message) {
        super(message);
    }

    /** Host part: a click on the widget. */
    public abstract void onPress();
}
