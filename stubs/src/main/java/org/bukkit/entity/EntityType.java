// Stand-in for the Bukkit API: the entity types this host knows (a subset of the game's).
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, COW, PLAYER
}
