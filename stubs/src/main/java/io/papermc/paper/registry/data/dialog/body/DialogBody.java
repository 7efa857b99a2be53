// Stand-in for the Paper API: one body element of a dialog (a text line or an item).
package io.papermc.paper.registry.data.dialog.body;

import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public final class DialogBody {

    private final Component text;
    private final ItemStack item;

    private DialogBody(Component text, ItemStack item) {
        this.text = text;
        this.item = item;
    }

    public static DialogBody plainMessage(Component contents) {
        return new DialogBody(Objects.requireNonNull(contents, "contents"), null);
    }

    /** An item, with an optional description (null for none). Decorations, tooltip and size are not shown here. */
    public static DialogBody item(ItemStack item, Component description, boolean showDecorations, boolean showTooltip,
                                  int width, int height) {
        return new DialogBody(description, Objects.requireNonNull(item, "item"));
    }

    /** The message, or the item's description (may be null). */
    public Component text() {
        return text;
    }

    /** The item, or null for a plain message. */
    public ItemStack item() {
        return item;
    }
}
