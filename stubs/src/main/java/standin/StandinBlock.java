// Stand-in host: a block of some material.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;

public record StandinBlock(Material type) implements Block {
    @Override public Material getType() { return type; }
}
