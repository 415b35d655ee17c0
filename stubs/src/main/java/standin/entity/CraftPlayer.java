// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package standin.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import standin.StandInServer;

/**
 * The stand-in's player. Every block its client is sent goes through its connection's channel as a
 * packet, and what comes out of the channel is what the client shows.
 */
public class CraftPlayer extends Player {
    private final StandInServer server;
    private final Map<Block, BlockData> clientBlocks = new HashMap<>();
    private EmbeddedChannel channel;

    public CraftPlayer(StandInServer server, String name) {
        super(name);
        this.server = server;
        this.uniqueId = UUID.nameUUIDFromBytes(("Player:" + name).getBytes());
    }

    public ServerPlayer getHandle() {
        // Each call builds a new ServerPlayer around the current channel, unlike Paper, whose
        // getHandle returns the same server-side player object every time.
        return new ServerPlayer(new PacketListener(new NetworkConnection(channel)));
    }

    /**
     * A new connection, whose client is sent the world afresh.
     */
    public void connect() {
        channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
        clientBlocks.clear();
    }

    /**
     * The client is sent the chunks around it again, so it shows the real blocks.
     */
    public void resendChunks() {
        clientBlocks.clear();
    }

    public BlockData getClientBlock(Block block) {
        return clientBlocks.getOrDefault(block, block.getBlockData());
    }

    public List<String> getHandlerNames() {
        return channel.pipeline().names();
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        send(new ClientboundBlockUpdatePacket(new BlockPos(location.getBlockX(), location.getBlockY(),
                location.getBlockZ()), data.clone()));
    }

    /**
     * One change in a 16x16x16 section goes as a block update, several as one section update.
     */
    public void sendChanges(List<Block> changed) {
        Map<SectionPos, List<Block>> sections = changed.stream().collect(Collectors.groupingBy(
                b -> new SectionPos(b.getX() >> 4, b.getY() >> 4, b.getZ() >> 4)));
        sections.forEach((section, blocks) -> {
            if (blocks.size() == 1) {
                sendBlockChange(blocks.get(0).getLocation(), blocks.get(0).getBlockData());
                return;
            }
            short[] positions = new short[blocks.size()];
            BlockData[] states = new BlockData[blocks.size()];
            for (int i = 0; i < positions.length; i++) {
                Block b = blocks.get(i);
                positions[i] = (short) ((b.getX() & 15) << 8 | (b.getZ() & 15) << 4 | (b.getY() & 15));
                states[i] = b.getBlockData();
            }
            send(new ClientboundSectionBlocksUpdatePacket(section, positions, states));
        });
    }

    private void send(Object packet) {
        channel.writeOutbound(packet);
        World world = getWorld();
        for (Object out = channel.readOutbound(); out != null; out = channel.readOutbound()) {
            if (out instanceof ClientboundBlockUpdatePacket update) {
                clientBlocks.put(world.getBlockAt(update.pos.getX(), update.pos.getY(), update.pos.getZ()),
                        update.blockState);
            } else if (out instanceof ClientboundSectionBlocksUpdatePacket update) {
                for (int i = 0; i < update.positions.length; i++) {
                    short p = update.positions[i];
                    clientBlocks.put(world.getBlockAt((update.sectionPos.x() << 4) + (p >> 8 & 15),
                            (update.sectionPos.y() << 4) + (p & 15), (update.sectionPos.z() << 4) + (p >> 4 & 15)),
                            update.states[i]);
                }
            }
        }
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + message);
    }

    @Override
    public void swingMainHand() {
        // Only prints a line, whereas Paper's swingMainHand plays the arm-swing animation for
        // players who can see this one.
        server.print(getName() + " swings their main hand");
    }

    public record ServerPlayer(PacketListener connection) {
    }

    public record PacketListener(NetworkConnection connection) {
    }

    public record NetworkConnection(Channel channel) {
    }
}
