// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, SPECTATOR
}
