// Stand-in for the Bukkit API: a player's inventory with a main hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held stack; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
