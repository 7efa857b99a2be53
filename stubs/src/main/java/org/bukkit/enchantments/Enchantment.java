// Stand-in for the Bukkit API: an enchantment kind; only those the plugin uses exist.
package org.bukkit.enchantments;

import java.io.Serializable;

public final class Enchantment implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    // Deserialized copies resolve to the constant, so map lookups by the constant keep working.
    private Object readResolve() {
        return "silk_touch".equals(name) ? SILK_TOUCH : this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Enchantment e && e.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
