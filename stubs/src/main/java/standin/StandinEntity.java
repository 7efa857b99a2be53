// Stand-in host: a mob, optionally killed by a player.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Holds a mob's fixed type, location and killer; killer may be null.
 */
public class StandinEntity implements LivingEntity {
    private final EntityType type;
    private final Location location;
    private final Player killer;

    public StandinEntity(EntityType type, Location location, Player killer) {
        this.type = type;
        this.location = location;
        this.killer = killer;
    }

    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Player getKiller() { return killer; }
}
