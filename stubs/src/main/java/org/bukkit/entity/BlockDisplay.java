// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.entity;

import net.minecraft.world.entity.Display;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Entity {
    private final Display handle = new Display();
    private BlockData block = Material.AIR.createBlockData();

    public Display getHandle() {
        return handle;
    }

    public BlockData getBlock() {
        return block.clone();
    }

    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
