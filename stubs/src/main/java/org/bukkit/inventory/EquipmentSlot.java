// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
