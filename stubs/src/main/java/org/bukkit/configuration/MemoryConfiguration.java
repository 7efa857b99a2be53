// Stand-in for the Bukkit API: an in-memory root configuration with an optional defaults configuration.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    protected MemoryConfiguration defaults;

    public MemoryConfiguration() {
        super();
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    /** Whether default values count as present (keys, isSet, saving). */
    protected boolean copyDefaultsEnabled() {
        return false;
    }
}
