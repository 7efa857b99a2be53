// Stand-in for the Bukkit API: a world (only its name matters here).
package org.bukkit;

public interface World {
    String getName();
}
