// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Slot 0 is the main hand; the off hand is not kept.
 */
public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(36);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slot == EquipmentSlot.HAND) {
            setItem(0, item);
        }
    }
}
