// Stand-in for the Paper API: an input field of a dialog (text, number range or boolean).
package io.papermc.paper.registry.data.dialog.input;

import java.util.Objects;
import net.kyori.adventure.text.Component;

/**
 * This stub keeps only kind, key, label, initial value, range and step. Paper's input builders
 * also take settings such as width, label visibility, label format, max length, multiline text and
 * on-true/on-false values, and none of these can be set here.
 */
public final class DialogInput {

    public enum Kind { TEXT, NUMBER_RANGE, BOOL }

    private final Kind kind;
    private final String key;
    private final Component label;
    private final Object initial;
    private final float start;
    private final float end;
    private final float step;

    private DialogInput(Kind kind, String key, Component label, Object initial, float start, float end, float step) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.initial = initial;
        this.start = start;
        this.end = end;
        this.step = step;
    }

    public static TextBuilder text(String key, Component label) {
        return new TextBuilder(Objects.requireNonNull(key, "key"), Objects.requireNonNull(label, "label"));
    }

    public static NumberRangeBuilder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeBuilder(Objects.requireNonNull(key, "key"), Objects.requireNonNull(label, "label"), start, end);
    }

    public static BoolBuilder bool(String key, Component label) {
        return new BoolBuilder(Objects.requireNonNull(key, "key"), Objects.requireNonNull(label, "label"));
    }

    public Kind kind() {
        return kind;
    }

    public String key() {
        return key;
    }

    public Component label() {
        return label;
    }

    /** Initial value: a String (TEXT), Float (NUMBER_RANGE) or Boolean (BOOL). */
    public Object initial() {
        return initial;
    }

    public float start() {
        return start;
    }

    public float end() {
        return end;
    }

    /** Step of a number range; 0 when not set. */
    public float step() {
        return step;
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder initial(String initial) {
            this.initial = Objects.requireNonNull(initial, "initial");
            return this;
        }

        public DialogInput build() {
            return new DialogInput(Kind.TEXT, key, label, initial, 0, 0, 0);
        }
    }

    public static final class NumberRangeBuilder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float initial;
        private float step;

        private NumberRangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public NumberRangeBuilder initial(float initial) {
            this.initial = initial;
            return this;
        }

        public NumberRangeBuilder step(float step) {
            this.step = step;
            return this;
        }

        /** Without an initial value the range starts in its middle. */
        public DialogInput build() {
            float init = initial != null ? initial : (start + end) / 2f;
            return new DialogInput(Kind.NUMBER_RANGE, key, label, init, start, end, step);
        }
    }

    public static final class BoolBuilder {
        private final String key;
        private final Component label;
        private boolean initial;

        private BoolBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public BoolBuilder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(Kind.BOOL, key, label, initial, 0, 0, 0);
        }
    }
}
