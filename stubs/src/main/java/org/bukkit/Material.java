// Stand-in for the Bukkit API: the item and block types this host knows (a subset of the game's).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64),
    // blocks
    STONE(true, 64), COBBLESTONE(true, 64), DEEPSLATE(true, 64), COBBLED_DEEPSLATE(true, 64), GRANITE(true, 64),
    DIORITE(true, 64), ANDESITE(true, 64), TUFF(true, 64), DIRT(true, 64), GRASS_BLOCK(true, 64), SAND(true, 64),
    GRAVEL(true, 64), CLAY(true, 64), NETHERRACK(true, 64), END_STONE(true, 64), OBSIDIAN(true, 64),
    OAK_LOG(true, 64), SPRUCE_LOG(true, 64), BIRCH_LOG(true, 64), OAK_PLANKS(true, 64), OAK_LEAVES(true, 64),
    COAL_ORE(true, 64), DEEPSLATE_COAL_ORE(true, 64), IRON_ORE(true, 64), DEEPSLATE_IRON_ORE(true, 64),
    COPPER_ORE(true, 64), DEEPSLATE_COPPER_ORE(true, 64), GOLD_ORE(true, 64), DEEPSLATE_GOLD_ORE(true, 64),
    REDSTONE_ORE(true, 64), DEEPSLATE_REDSTONE_ORE(true, 64), LAPIS_ORE(true, 64), DEEPSLATE_LAPIS_ORE(true, 64),
    DIAMOND_ORE(true, 64), DEEPSLATE_DIAMOND_ORE(true, 64), EMERALD_ORE(true, 64), DEEPSLATE_EMERALD_ORE(true, 64),
    NETHER_QUARTZ_ORE(true, 64), NETHER_GOLD_ORE(true, 64), ANCIENT_DEBRIS(true, 64),
    COAL_BLOCK(true, 64), IRON_BLOCK(true, 64), GOLD_BLOCK(true, 64), DIAMOND_BLOCK(true, 64),
    EMERALD_BLOCK(true, 64), NETHERITE_BLOCK(true, 64), CHEST(true, 64), CRAFTING_TABLE(true, 64),
    FURNACE(true, 64), TORCH(true, 64), SPAWNER(true, 64), BEACON(true, 64),
    // items
    COAL(false, 64), CHARCOAL(false, 64), RAW_IRON(false, 64), RAW_GOLD(false, 64), RAW_COPPER(false, 64),
    IRON_INGOT(false, 64), GOLD_INGOT(false, 64), COPPER_INGOT(false, 64), NETHERITE_SCRAP(false, 64),
    NETHERITE_INGOT(false, 64), DIAMOND(false, 64), EMERALD(false, 64), LAPIS_LAZULI(false, 64),
    REDSTONE(false, 64), QUARTZ(false, 64), GOLD_NUGGET(false, 64), IRON_NUGGET(false, 64),
    STICK(false, 64), STRING(false, 64), BONE(false, 64), GUNPOWDER(false, 64), ROTTEN_FLESH(false, 64),
    SLIME_BALL(false, 64), BLAZE_ROD(false, 64), ENDER_EYE(false, 64), NETHER_STAR(false, 64),
    BREAD(false, 64), APPLE(false, 64), GOLDEN_APPLE(false, 64), ENCHANTED_GOLDEN_APPLE(false, 64),
    GOLDEN_CARROT(false, 64), COOKED_BEEF(false, 64), COOKED_PORKCHOP(false, 64), COOKED_CHICKEN(false, 64),
    EXPERIENCE_BOTTLE(false, 64), ARROW(false, 64), ENDER_PEARL(false, 16), SNOWBALL(false, 16), EGG(false, 16),
    BOOK(false, 64), PAPER(false, 64), NAME_TAG(false, 64), WRITABLE_BOOK(false, 1), WRITTEN_BOOK(false, 16),
    ENCHANTED_BOOK(false, 1), BUCKET(false, 16), WATER_BUCKET(false, 1), TOTEM_OF_UNDYING(false, 1),
    ELYTRA(false, 1), BOW(false, 1), SHIELD(false, 1),
    WOODEN_PICKAXE(false, 1), STONE_PICKAXE(false, 1), IRON_PICKAXE(false, 1), GOLDEN_PICKAXE(false, 1),
    DIAMOND_PICKAXE(false, 1), NETHERITE_PICKAXE(false, 1), IRON_SHOVEL(false, 1), DIAMOND_SHOVEL(false, 1),
    NETHERITE_SHOVEL(false, 1), IRON_AXE(false, 1), DIAMOND_AXE(false, 1), NETHERITE_AXE(false, 1),
    WOODEN_SWORD(false, 1), STONE_SWORD(false, 1), IRON_SWORD(false, 1), GOLDEN_SWORD(false, 1),
    DIAMOND_SWORD(false, 1), NETHERITE_SWORD(false, 1),
    DIAMOND_HELMET(false, 1), DIAMOND_CHESTPLATE(false, 1), DIAMOND_LEGGINGS(false, 1), DIAMOND_BOOTS(false, 1);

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
