// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface RedstoneWire extends BlockData {
    Connection getFace(BlockFace face);

    void setFace(BlockFace face, Connection connection);

    enum Connection {
        UP, SIDE, NONE
    }
}
