// Stand-in for the Paper API: title, body and inputs shared by every dialog type; escape and pause are not kept.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

public final class DialogBase {

    private final Component title;
    private final List<DialogBody> body;
    private final List<DialogInput> inputs;

    private DialogBase(Builder b) {
        this.title = b.title;
        this.body = b.body;
        this.inputs = b.inputs;
    }

    public static Builder builder(Component title) {
        return new Builder(Objects.requireNonNull(title, "title"));
    }

    public Component title() {
        return title;
    }

    public List<DialogBody> body() {
        return body;
    }

    public List<DialogInput> inputs() {
        return inputs;
    }

    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        /**
         * This flag is ignored in this stub; Paper's DialogBase builder keeps it.
         */
        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return this;
        }

        /**
         * Ignored here too, while Paper keeps the pause setting.
         */
        public Builder pause(boolean pause) {
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(this);
        }
    }
}
