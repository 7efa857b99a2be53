// Stand-in host: a named world.
package standin;

import org.bukkit.World;

public record StandinWorld(String name) implements World {
    @Override public String getName() { return name; }
    @Override public String toString() { return "World{" + name + "}"; }
}
