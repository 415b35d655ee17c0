// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    AttachedFace getAttachedFace();

    enum AttachedFace {
        FLOOR, WALL, CEILING
    }
}
