// Stand-in for the Paper API: the kind of dialog and its buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

public final class DialogType {

    public enum Kind { NOTICE, CONFIRMATION, MULTI_ACTION }

    private final Kind kind;
    private final List<ActionButton> actions;
    private final ActionButton exitAction;
    private final int columns;

    private DialogType(Kind kind, List<ActionButton> actions, ActionButton exitAction, int columns) {
        this.kind = kind;
        this.actions = List.copyOf(actions);
        this.exitAction = exitAction;
        this.columns = columns;
    }

    /** A notice with a plain "OK" button that only closes the dialog. */
    public static DialogType notice() {
        return notice(ActionButton.builder(Component.text("OK")).build());
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(Kind.NOTICE, List.of(Objects.requireNonNull(action, "action")), null, 1);
    }

    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(Kind.CONFIRMATION,
                List.of(Objects.requireNonNull(yesButton, "yes"), Objects.requireNonNull(noButton, "no")), null, 2);
    }

    /** exitAction may be null (no exit button). */
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        if (columns < 1) throw new IllegalArgumentException("columns must be at least 1: " + columns);
        return new DialogType(Kind.MULTI_ACTION, actions, exitAction, columns);
    }

    public Kind kind() {
        return kind;
    }

    public List<ActionButton> actions() {
        return actions;
    }

    public ActionButton exitAction() {
        return exitAction;
    }

    public int columns() {
        return columns;
    }

    /** Every button in display order: the actions, then the exit button if any. */
    public List<ActionButton> buttons() {
        List<ActionButton> all = new ArrayList<>(actions);
        if (exitAction != null) all.add(exitAction);
        return all;
    }
}
