// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
