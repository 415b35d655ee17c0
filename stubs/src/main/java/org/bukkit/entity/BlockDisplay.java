// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Entity {
    private BlockData block = Material.AIR.createBlockData();

    public BlockData getBlock() {
        return block.clone();
    }

    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
