/*
 * Builds a DialogGui step by step: the constructor sets the title, and each method either appends
 * one body entry, input or button to the wrapped instance or sets one of its fields, then returns
 * the builder for chaining. build hands back that same instance without copying, so calls made on
 * the builder afterwards still change the returned dialog.
 */
package me.nso.rewards.dialog;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

/**
 * Fluent-builder for {@link DialogGui} to align with dialog API usage.
 */
public class DialogGuiBuilder {
    private final DialogGui gui = new DialogGui();

    public DialogGuiBuilder(Component title) {
        gui.setTitle(title);
    }

    public DialogGuiBuilder canCloseWithEscape(boolean v) {
        gui.setCanCloseWithEscape(v);
        return this;
    }

    public DialogGuiBuilder message(Component text) {
        gui.getBody().add(DialogGui.BodyEntry.message(text));
        return this;
    }

    public DialogGuiBuilder item(ItemStack item) {
        gui.getBody().add(DialogGui.BodyEntry.item(item));
        return this;
    }

    public DialogGuiBuilder item(ItemStack item, int width, int height) {
        gui.getBody().add(DialogGui.BodyEntry.item(item, width, height));
        return this;
    }

    public DialogGuiBuilder textInput(String key, Component label) {
        gui.getInputs().add(DialogGui.InputEntry.text(key, label));
        return this;
    }

    public DialogGuiBuilder textInput(String key, Component label, String initial) {
        DialogGui.InputEntry e = DialogGui.InputEntry.text(key, label);
        // A null initial text becomes an empty string, matching the default of the two-argument
        // overload.
        e.setInitialText(initial == null ? "" : initial);
        gui.getInputs().add(e);
        return this;
    }

    public DialogGuiBuilder numberInput(String key, Component label, float min, float max) {
        // Uses a step of 1; the start value is min truncated to int, as numberRange sets it.
        gui.getInputs().add(DialogGui.InputEntry.numberRange(key, label, min, max, 1f));
        return this;
    }

    public DialogGuiBuilder numberInput(String key, Component label, float min, float max, float step) {
        gui.getInputs().add(DialogGui.InputEntry.numberRange(key, label, min, max, step));
        return this;
    }

    public DialogGuiBuilder boolInput(String key, Component label) {
        gui.getInputs().add(DialogGui.InputEntry.bool(key, label));
        return this;
    }

    public DialogGuiBuilder singleOption(String key, Component label, List<Component> options, List<String> optionKeys) {
        // Always preselects index 0; options and optionKeys are passed through unchanged.
        gui.getInputs().add(DialogGui.InputEntry.singleOption(key, label, options, optionKeys, 0));
        return this;
    }

    public DialogGuiBuilder type(DialogGui.DialogType type) {
        gui.setType(type);
        return this;
    }

    public DialogGuiBuilder button(Component label, Component tooltip, String key, boolean isDefault) {
        // Parameters arrive in label, tooltip, key order but ButtonEntry takes the key first, so
        // they are reordered here; width is 0 and no command is set.
        gui.getButtons().add(new DialogGui.ButtonEntry(key, label, tooltip, isDefault));
        return this;
    }

    public DialogGuiBuilder button(Component label, String key) {
        // No tooltip and not a default button.
        return button(label, null, key, false);
    }

    public DialogGuiBuilder onClick(Consumer<DialogGui.DialogClickContext> handler) {
        // Replaces rather than adds to any earlier handler, so only the last onClick call takes
        // effect.
        gui.setClickHandler(handler);
        return this;
    }

    public DialogGuiBuilder onClose(Consumer<UUID> handler) {
        gui.setCloseHandler(handler);
        return this;
    }

    public DialogGuiBuilder pauseServer(boolean pause) {
        gui.setPauseServer(pause);
        return this;
    }

    public DialogGui build() { return gui; }

    public static DialogGuiBuilder builder(Component title) { return new DialogGuiBuilder(title); }
}
