// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/**
 * Its inventory stays with the block.
 */
public class Dispenser extends BlockState {
    public Dispenser(Block block) {
        super(block);
    }

    public Inventory getInventory() {
        return getBlock().getWorld().getInventory(getBlock());
    }
}
