// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Comparator extends Directional {
    Mode getMode();

    void setMode(Mode mode);

    enum Mode {
        COMPARE, SUBTRACT
    }
}
