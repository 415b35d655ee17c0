// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);

    int getMaximumLevel();
}
