package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's cycling button: each click moves to the next value and reports it. */
public class CycleButton<T> extends AbstractButton {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(Component label, List<T> values, int index, Function<T, Component> valueText,
                        OnValueChange<T> onValueChange) {
        super(null);
        this.label = label;
        this.values = values;
        this.index = index;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initialValue) {
        return new Builder<>(valueText, initialValue);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onPress() {
        // Always steps forward in this stub, while the game's button steps back when Shift is
        // held.
        index = (index + 1) % values.size();
        updateMessage();
        onValueChange.onValueChange(this, getValue());
    }

    private void updateMessage() {
        setMessage(Component.empty().append(label).append(Component.literal(": "))
                .append(valueText.apply(getValue())));
    }

    /** Told of each new value. */
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    /** Collects the values and the starting value. */
    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(Function<T, Component> valueText, T initialValue) {
            this.valueText = valueText;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(T[] values) {
            this.values = List.of(values);
            return this;
        }

        /**
         * x, y, width and height are ignored in this stub, which draws nothing, while the game's
         * button keeps them as its bounds.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component label,
                                     OnValueChange<T> onValueChange) {
            return new CycleButton<>(label, values, Math.max(0, values.indexOf(initialValue)), valueText,
                    onValueChange);
        }
    }
}
