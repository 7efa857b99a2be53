// Stand-in for the Bukkit API: extra data of an item (display name, enchantments).
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

/**
 * A concrete class here; in Bukkit, ItemMeta is an interface that the server implements.
 */
public class ItemMeta implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored here; Bukkit refuses levels above the enchantment's
        // maximum when it is false.
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    /** True when nothing is set, i.e. the item carries no meta. */
    public boolean isEmpty() {
        return displayName == null && enchants.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.enchants = (LinkedHashMap<Enchantment, Integer>) enchants.clone();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass()
                && Objects.equals(displayName, m.displayName) && enchants.equals(m.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, enchants);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", enchants=" + enchants + "}";
    }
}
