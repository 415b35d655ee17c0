// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package net.minecraft.world.level.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Block states are the API's block data here.
 */
public final class Blocks {
    public static final Block WATER = new Block(Material.WATER);

    private Blocks() {
    }

    public record Block(Material material) {
        public BlockData defaultBlockState() {
            return material.createBlockData();
        }
    }
}
