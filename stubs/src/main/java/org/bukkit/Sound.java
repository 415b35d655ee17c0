// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

public enum Sound {
    BLOCK_COMPARATOR_CLICK, BLOCK_LEVER_CLICK, BLOCK_WOODEN_BUTTON_CLICK_ON, BLOCK_WOODEN_BUTTON_CLICK_OFF
}
