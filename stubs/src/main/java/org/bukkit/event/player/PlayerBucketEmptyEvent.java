// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    private final Material bucket;

    public PlayerBucketEmptyEvent(Player player, Block blockClicked, BlockFace blockFace, Material bucket,
                                  EquipmentSlot hand) {
        super(player, blockClicked, blockFace, hand);
        this.bucket = bucket;
    }

    public Material getBucket() {
        return bucket;
    }
}
