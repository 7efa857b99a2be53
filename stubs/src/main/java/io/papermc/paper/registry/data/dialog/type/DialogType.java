// Stand-in for the Paper API: the kind of dialog and its buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

public final class DialogType {

    private final List<ActionButton> actions;
    private final ActionButton exitAction;

    private DialogType(List<ActionButton> actions, ActionButton exitAction) {
        this.actions = List.copyOf(actions);
        this.exitAction = exitAction;
    }

    /** A notice with a plain "OK" button that only closes the dialog. */
    public static DialogType notice() {
        return notice(ActionButton.builder(Component.text("OK")).build());
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(List.of(Objects.requireNonNull(action, "action")), null);
    }

    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(List.of(Objects.requireNonNull(yesButton, "yes"), Objects.requireNonNull(noButton, "no")), null);
    }

    /** exitAction may be null (no exit button). The column count only lays buttons out in a client. */
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        if (columns < 1) throw new IllegalArgumentException("columns must be at least 1: " + columns);
        return new DialogType(actions, exitAction);
    }

    /** Every button in display order: the actions, then the exit button if any. */
    public List<ActionButton> buttons() {
        List<ActionButton> all = new ArrayList<>(actions);
        if (exitAction != null) all.add(exitAction);
        return all;
    }
}
