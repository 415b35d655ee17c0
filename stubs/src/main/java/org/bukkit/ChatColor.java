// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), WHITE('f'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
