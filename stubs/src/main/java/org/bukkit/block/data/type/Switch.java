// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;

public interface Switch extends Directional, FaceAttachable {
    boolean isPowered();

    void setPowered(boolean powered);
}
