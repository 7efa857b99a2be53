// Stand-in for the Bukkit API: handler order, LOWEST runs before NORMAL.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL }
