// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import standin.StandInBlockData;

public enum Material {
    AIR, STONE, WATER, WATER_BUCKET, BUCKET, DISPENSER,
    REDSTONE, REDSTONE_WIRE, REPEATER, COMPARATOR, LEVER, STONE_BUTTON, POLISHED_BLACKSTONE_BUTTON, OAK_BUTTON,
    TRIPWIRE, TRIPWIRE_HOOK, REDSTONE_TORCH, REDSTONE_WALL_TORCH, LADDER, VINE, SHORT_GRASS, TALL_GRASS,
    DEAD_BUSH, FERN, LARGE_FERN, SEAGRASS, TALL_SEAGRASS, SNOW;

    public BlockData createBlockData() {
        return StandInBlockData.of(this);
    }
}
