// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Repeater extends Directional {
    int getDelay();

    void setDelay(int delay);
}
