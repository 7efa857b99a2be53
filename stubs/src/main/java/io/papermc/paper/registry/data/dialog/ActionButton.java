// Stand-in for the Paper API: a dialog button (label, tooltip, action); the width is not kept.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import java.util.Objects;
import net.kyori.adventure.text.Component;

public final class ActionButton {

    private final Component label;
    private final Component tooltip;
    private final DialogAction action;

    private ActionButton(Builder b) {
        this.label = b.label;
        this.tooltip = b.tooltip;
        this.action = b.action;
    }

    public static Builder builder(Component label) {
        return new Builder(Objects.requireNonNull(label, "label"));
    }

    public Component label() {
        return label;
    }

    /** Hover text, or null. */
    public Component tooltip() {
        return tooltip;
    }

    /** What a click does, or null for a button that only closes the dialog. */
    public DialogAction action() {
        return action;
    }

    public static final class Builder {
        private final Component label;
        private Component tooltip;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder tooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(this);
        }
    }
}
