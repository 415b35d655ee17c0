// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player player, Block blockClicked, BlockFace blockFace, EquipmentSlot hand) {
        super(player, blockClicked, blockFace, hand);
    }
}
