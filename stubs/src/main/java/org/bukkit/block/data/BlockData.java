// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /**
     * minecraft:name[key=value,...] with the keys sorted.
     */
    String getAsString();

    BlockData clone();
}
