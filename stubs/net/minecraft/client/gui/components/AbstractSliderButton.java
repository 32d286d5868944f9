package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's slider: a handle position in [0, 1]. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Host part: drags the handle to a position; a change is applied and relabelled. */
    public void moveTo(double position) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, position));
        if (value != old) {
            applyValue();
        }
        updateMessage();
    }

    /** The mouse lets go of the handle. */
    public void onRelease(MouseButtonEvent event) {
    }
}
