// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;

public class FluidLevelChangeEvent extends BlockEvent implements Cancellable {
    private final BlockData newData;

    public FluidLevelChangeEvent(Block block, BlockData newData) {
        super(block);
        this.newData = newData;
    }

    public BlockData getNewData() {
        return newData.clone();
    }
}
