// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.SectionPos;
import org.bukkit.block.data.BlockData;

/**
 * Each position is packed as x in bits 8-11, z in bits 4-7 and y in bits 0-3 of the section.
 */
public class ClientboundSectionBlocksUpdatePacket {
    public final SectionPos sectionPos;
    public final short[] positions;
    public final BlockData[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, short[] positions, BlockData[] states) {
        this.sectionPos = sectionPos;
        this.positions = positions;
        this.states = states;
    }
}
