// Stand-in for the Paper API: the data of a dialog (base + type).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;

/**
 * Keeps the base and type that Dialog.create reads back; build throws NullPointerException if
 * either is unset.
 */
public final class DialogRegistryEntry {

    private final DialogBase base;
    private final DialogType type;

    private DialogRegistryEntry(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        public DialogRegistryEntry build() {
            return new DialogRegistryEntry(Objects.requireNonNull(base, "base not set"),
                    Objects.requireNonNull(type, "type not set"));
        }
    }
}
