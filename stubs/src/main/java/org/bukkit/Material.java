// Stand-in for the Bukkit API: the item and block types this host knows (a subset of the game's).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64),
    // blocks
    STONE(true, 64), DIRT(true, 64), OAK_PLANKS(true, 64), COAL_ORE(true, 64), IRON_ORE(true, 64), GOLD_ORE(true, 64),
    DIAMOND_ORE(true, 64), DEEPSLATE_DIAMOND_ORE(true, 64), EMERALD_ORE(true, 64),
    // items
    IRON_INGOT(false, 64), GOLD_INGOT(false, 64), DIAMOND(false, 64), EMERALD(false, 64), BREAD(false, 64),
    WRITTEN_BOOK(false, 16), DIAMOND_PICKAXE(false, 1), DIAMOND_SWORD(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Looks a material up by name, any case, with or without the "minecraft:" prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) {
            n = n.substring(10);
        }
        n = n.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
