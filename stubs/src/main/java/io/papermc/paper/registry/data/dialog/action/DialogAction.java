// Stand-in for the Paper API: the action of a dialog button (only custom-click callbacks are used).
package io.papermc.paper.registry.data.dialog.action;

import java.util.Objects;
import net.kyori.adventure.text.event.ClickCallback;

/**
 * Only custom-click actions can be built in this stub; Paper's DialogAction also offers
 * static-action and command-template kinds.
 */
public final class DialogAction {

    private final DialogActionCallback callback;
    private final ClickCallback.Options options;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(Objects.requireNonNull(callback, "callback"), Objects.requireNonNull(options, "options"));
    }

    public DialogActionCallback callback() {
        return callback;
    }

    public ClickCallback.Options options() {
        return options;
    }
}
