package me.aldanix.simplevoicechatfilters.gui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * <h2>A slider with its own range.</h2>
 *
 * <p>{@link AbstractSliderButton} works on a normalized position in {@code [0,1]}; this
 * maps it onto {@code [min, max]}, labels it with a formatter, reports changes to
 * {@code onChange} and, optionally, runs a callback when the mouse is released.</p>
 */
public class RangeSlider extends AbstractSliderButton {

    private final float min;
    private final float max;
    /** Builds the label from the current value. */
    private final DoubleFunction<Component> formatter;
    private final DoubleConsumer onChange;
    /** Run on mouse release; may be null. */
    private Runnable onRelease;

    public RangeSlider(int x, int y, int width, int height,
                       float min, float max, float initialValue,
                       DoubleFunction<Component> formatter, DoubleConsumer onChange) {
        // The superclass needs the normalized position before this object's fields are set, so a
        // static helper is used. For example, a range of -3..3 with a start of 1.5 gives (1.5 + 3)
        // / 6 = 0.75.
        super(x, y, width, height, Component.empty(),
                toSliderValue(initialValue, min, max));
        this.min = min;
        this.max = max;
        this.formatter = formatter;
        this.onChange = onChange;
        // Called only after formatter is assigned, because the label cannot be built while that
        // field is still null.
        this.updateMessage();
    }

    /** Sets the callback run when the mouse releases the slider. */
    public RangeSlider onValueCommitted(Runnable onRelease) {
        this.onRelease = onRelease;
        return this;
    }

    /** Maps a value onto the normalized {@code [0, 1]} slider position. */
    private static double toSliderValue(float externalValue, float min, float max) {
        return (externalValue - min) / (max - min);
    }

    /** The value under the handle — the inverse of {@link #toSliderValue}. */
    public float currentValue() {
        // For example, a position of 0.75 on -3..3 gives -3 + 0.75 * 6 = 1.5.
        return (float) (min + value * (max - min));
    }

    @Override
    protected void updateMessage() {
        setMessage(formatter.apply(currentValue()));
    }

    @Override
    protected void applyValue() {
        // Runs on every position change, including drag steps, so onChange must be cheap. Disk
        // writes belong in onValueCommitted.
        onChange.accept(currentValue());
    }

    @Override
    public void onRelease(MouseButtonEvent mouseButtonEvent) {
        // The superclass release handling runs before the commit callback.
        super.onRelease(mouseButtonEvent);
        // Fires only on mouse release, not on keyboard adjustments.
        if (onRelease != null) onRelease.run();
    }
}
