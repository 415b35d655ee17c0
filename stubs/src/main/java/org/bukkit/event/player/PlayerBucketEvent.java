// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Shared by the empty and fill events: the clicked block and face, and the hand.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;

    protected PlayerBucketEvent(Player player, Block blockClicked, BlockFace blockFace, EquipmentSlot hand) {
        super(player);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.hand = hand;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
