// Stand-in for the Paper API: one body element of a dialog (a text line or an item).
package io.papermc.paper.registry.data.dialog.body;

import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public final class DialogBody {

    private final Component text;
    private final ItemStack item;
    private final boolean showDecorations;
    private final boolean showTooltip;
    private final int width;
    private final int height;

    private DialogBody(Component text, ItemStack item, boolean showDecorations, boolean showTooltip, int width, int height) {
        this.text = text;
        this.item = item;
        this.showDecorations = showDecorations;
        this.showTooltip = showTooltip;
        this.width = width;
        this.height = height;
    }

    public static DialogBody plainMessage(Component contents) {
        return new DialogBody(Objects.requireNonNull(contents, "contents"), null, false, false, 200, 0);
    }

    /** An item, with an optional description (null for none). */
    public static DialogBody item(ItemStack item, Component description, boolean showDecorations, boolean showTooltip,
                                  int width, int height) {
        return new DialogBody(description, Objects.requireNonNull(item, "item"), showDecorations, showTooltip, width, height);
    }

    /** The message, or the item's description (may be null). */
    public Component text() {
        return text;
    }

    /** The item, or null for a plain message. */
    public ItemStack item() {
        return item;
    }

    public boolean showDecorations() {
        return showDecorations;
    }

    public boolean showTooltip() {
        return showTooltip;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
