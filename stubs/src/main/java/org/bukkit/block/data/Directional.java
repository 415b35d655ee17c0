// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
