// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import org.bukkit.block.data.BlockData;

public class ClientboundBlockUpdatePacket {
    public final BlockPos pos;
    public BlockData blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockData blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }
}
