// Stand-in for the PlayerPoints API: points per player, kept in memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public int look(UUID id) { return points.getOrDefault(id, 0); }

    public synchronized boolean give(UUID id, int amount) {
        if (id == null || amount <= 0) return false;
        points.merge(id, amount, Integer::sum);
        return true;
    }

    /** Fails when the player has fewer points than asked. */
    public synchronized boolean take(UUID id, int amount) {
        if (id == null || amount <= 0 || look(id) < amount) return false;
        points.put(id, look(id) - amount);
        return true;
    }

    public synchronized boolean set(UUID id, int amount) {
        if (id == null || amount < 0) return false;
        points.put(id, amount);
        return true;
    }
}
