// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Player player) {
        super(placed);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replacedState;
    }

    public Player getPlayer() {
        return player;
    }
}
