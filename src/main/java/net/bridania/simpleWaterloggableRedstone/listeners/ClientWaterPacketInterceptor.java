/*
 * Rewrites outgoing block update packets so that positions the manager chooses to mask reach the
 * client as plain water, without touching server-side blocks. start() and the join event install a
 * Netty handler in each player's connection pipeline, and the quit event and stop() remove it.
 * That handler reads the player's world name from playerWorlds by UUID, so the world-change event
 * keeps that map current. Every server internal is resolved once by reflection in the constructor;
 * if any lookup fails, supported stays false and every entry point returns at once.
 */
package net.bridania.simpleWaterloggableRedstone.listeners;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.bridania.simpleWaterloggableRedstone.manager.WaterloggedRedstoneManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ClientWaterPacketInterceptor implements Listener {
    private static final String HANDLER_NAME_PREFIX = "simple_waterloggable_redstone_mask";

    private final JavaPlugin plugin;
    private final WaterloggedRedstoneManager manager;
    /**
     * Player UUID to injected channel; putIfAbsent on this map lets a player be injected only once
     * until uninject removes the entry.
     */
    private final Map<UUID, Channel> injectedChannels;
    /**
     * World name the packet handler checks for each player; a missing entry lets that player's
     * packets pass unchanged.
     */
    private final Map<UUID, String> playerWorlds;
    private final boolean supported;

    private Method craftPlayerGetHandleMethod;
    private Field serverPlayerConnectionField;
    private Field packetListenerConnectionField;
    private Field networkConnectionChannelField;

    private Class<?> clientboundBlockUpdatePacketClass;
    private Field blockUpdatePositionField;
    private Field blockUpdateStateField;
    /**
     * Each accessor reads one coordinate through an int getter or an int field, whichever lookup
     * succeeded.
     */
    private IntAccessor blockPosXAccessor;
    private IntAccessor blockPosYAccessor;
    private IntAccessor blockPosZAccessor;

    private Class<?> clientboundSectionBlocksUpdatePacketClass;
    private Field sectionUpdateSectionPosField;
    private Field sectionUpdatePositionsField;
    private Field sectionUpdateStatesField;
    private IntAccessor sectionPosXAccessor;
    private IntAccessor sectionPosYAccessor;
    private IntAccessor sectionPosZAccessor;

    /**
     * Default block state of water, resolved once and written into every masked packet entry.
     */
    private Object waterBlockState;

    public ClientWaterPacketInterceptor(JavaPlugin plugin, WaterloggedRedstoneManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        this.injectedChannels = new ConcurrentHashMap<>();
        this.playerWorlds = new ConcurrentHashMap<>();
        // Runs after plugin is assigned, because a reflection failure is logged through it.
        this.supported = this.initializeReflection();
    }

    public void start() {
        if (!this.supported) {
            return;
        }

        // Covers players online before the plugin enabled; later players arrive through
        // onPlayerJoin.
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.inject(player);
        }
    }

    public void stop() {
        if (!this.supported) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            this.uninject(player);
        }

        this.injectedChannels.clear();
        this.playerWorlds.clear();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        this.inject(event.getPlayer());
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // Without this update, packets after a world change would be checked against the world the
        // player left.
        this.playerWorlds.put(event.getPlayer().getUniqueId(), event.getPlayer().getWorld().getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        this.uninject(event.getPlayer());
    }

    private void inject(Player player) {
        if (!this.supported) {
            return;
        }

        try {
            // The world is stored before the handler exists, so the handler never sees a missing
            // entry for a freshly injected player.
            this.playerWorlds.put(player.getUniqueId(), player.getWorld().getName());

            final Channel channel = this.getChannel(player);
            // A second call for the same player, for example from both start and the join event,
            // returns here without adding another handler.
            Channel previous = this.injectedChannels.putIfAbsent(player.getUniqueId(), channel);
            if (previous != null) {
                return;
            }

            final String handlerName = this.getHandlerName(player.getUniqueId());
            // Pipeline changes run on the channel's own event loop, either directly or queued with
            // execute; the name check stops addBefore from throwing on a duplicate handler name.
            Runnable task = () -> {
                if (channel.pipeline().get(handlerName) != null) {
                    return;
                }

                // Outbound writes pass through this handler, which edits the packet object in
                // place and then forwards that same object.
                channel.pipeline().addBefore("packet_handler", handlerName, new ChannelDuplexHandler() {
                    @Override
                    public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise)
                            throws Exception {
                        ClientWaterPacketInterceptor.this.rewritePacket(player.getUniqueId(), msg);
                        super.write(context, msg, promise);
                    }
                });
            };

            if (channel.eventLoop().inEventLoop()) {
                task.run();
            } else {
                channel.eventLoop().execute(task);
            }
        } catch (ReflectiveOperationException exception) {
            // Clearing the entry lets a later inject call for this player try again.
            this.injectedChannels.remove(player.getUniqueId());
            this.plugin.getLogger().log(
                    Level.WARNING,
                    "Could not inject client water packet interceptor for " + player.getName(),
                    exception
            );
        }
    }

    private void uninject(Player player) {
        if (!this.supported) {
            return;
        }

        // The world entry goes first, so packets written before the handler is actually removed
        // find no world and pass unmasked.
        this.playerWorlds.remove(player.getUniqueId());
        Channel channel = this.injectedChannels.remove(player.getUniqueId());
        if (channel == null) {
            return;
        }

        final String handlerName = this.getHandlerName(player.getUniqueId());
        Runnable task = () -> {
            if (channel.pipeline().get(handlerName) != null) {
                channel.pipeline().remove(handlerName);
            }
        };

        if (channel.eventLoop().inEventLoop()) {
            task.run();
        } else {
            channel.eventLoop().execute(task);
        }
    }

    private void rewritePacket(UUID playerId, Object packet) {
        // Null when the player was never injected or has already been uninjected; such packets are
        // sent unchanged.
        String worldName = this.playerWorlds.get(playerId);
        if (worldName == null) {
            return;
        }

        try {
            // Only the single-block and section-update packet classes are rewritten; every other
            // packet returns here untouched.
            if (this.clientboundBlockUpdatePacketClass.isInstance(packet)) {
                this.maskSingleBlockUpdate(worldName, packet);
                return;
            }

            if (this.clientboundSectionBlocksUpdatePacketClass.isInstance(packet)) {
                this.maskSectionBlockUpdates(worldName, packet);
            }
        } catch (ReflectiveOperationException exception) {
            // The failure is logged per packet and the write still goes ahead with whatever was
            // changed up to the error.
            this.plugin.getLogger().log(
                    Level.WARNING,
                    "Could not rewrite block update packet for fake waterlogging",
                    exception
            );
        }
    }

    private void maskSingleBlockUpdate(String worldName, Object packet) throws ReflectiveOperationException {
        Object blockPos = this.blockUpdatePositionField.get(packet);
        int x = this.blockPosXAccessor.get(blockPos);
        int y = this.blockPosYAccessor.get(blockPos);
        int z = this.blockPosZAccessor.get(blockPos);

        if (this.manager.shouldMaskClientBlock(worldName, x, y, z)) {
            // Only this outgoing packet's state is replaced, so the client is told water is at
            // this position.
            this.blockUpdateStateField.set(packet, this.waterBlockState);
        }
    }

    private void maskSectionBlockUpdates(String worldName, Object packet) throws ReflectiveOperationException {
        Object sectionPos = this.sectionUpdateSectionPosField.get(packet);
        int sectionX = this.sectionPosXAccessor.get(sectionPos);
        int sectionY = this.sectionPosYAccessor.get(sectionPos);
        int sectionZ = this.sectionPosZAccessor.get(sectionPos);

        // The states array is edited in place, so masked entries change the packet that is about
        // to be sent.
        short[] positions = (short[]) this.sectionUpdatePositionsField.get(packet);
        Object[] states = (Object[]) this.sectionUpdateStatesField.get(packet);

        // The loop stops at the shorter of the two arrays, so a length mismatch cannot index past
        // either one.
        for (int index = 0; index < positions.length && index < states.length; index++) {
            short packedPosition = positions[index];
            // The short packs x in bits 8 to 11, z in bits 4 to 7 and y in bits 0 to 3, offset
            // from the section origin (section times 16); section (2,-1,3) with 0x0A5C gives x
            // 32+10=42, y -16+12=-4, z 48+5=53.
            int x = (sectionX << 4) + ((packedPosition >> 8) & 0xF);
            int y = (sectionY << 4) + (packedPosition & 0xF);
            int z = (sectionZ << 4) + ((packedPosition >> 4) & 0xF);

            if (this.manager.shouldMaskClientBlock(worldName, x, y, z)) {
                states[index] = this.waterBlockState;
            }
        }
    }

    private Channel getChannel(Player player) throws ReflectiveOperationException {
        // Walks the CraftPlayer handle, its connection field, that object's connection field, and
        // finally its Netty channel field.
        Object serverPlayer = this.craftPlayerGetHandleMethod.invoke(player);
        Object packetListener = this.serverPlayerConnectionField.get(serverPlayer);
        Object networkConnection = this.packetListenerConnectionField.get(packetListener);
        return (Channel) this.networkConnectionChannelField.get(networkConnection);
    }

    private boolean initializeReflection() {
        try {
            // The CraftPlayer package is read from the running server's class, so the lookup
            // follows whatever package that implementation uses.
            String craftBukkitPackage = Bukkit.getServer().getClass().getPackage().getName();
            Class<?> craftPlayerClass = Class.forName(craftBukkitPackage + ".entity.CraftPlayer");

            this.craftPlayerGetHandleMethod = craftPlayerClass.getMethod("getHandle");

            // Each next class comes from a return type or field type, so only member names have to
            // match, not class names.
            Class<?> serverPlayerClass = this.craftPlayerGetHandleMethod.getReturnType();
            this.serverPlayerConnectionField = this.findField(serverPlayerClass, "connection");

            Class<?> packetListenerClass = this.serverPlayerConnectionField.getType();
            this.packetListenerConnectionField = this.findField(packetListenerClass, "connection");

            Class<?> networkConnectionClass = this.packetListenerConnectionField.getType();
            this.networkConnectionChannelField = this.findField(networkConnectionClass, "channel");

            this.clientboundBlockUpdatePacketClass = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket"
            );
            this.blockUpdatePositionField = this.findField(this.clientboundBlockUpdatePacketClass, "pos");
            this.blockUpdateStateField = this.findField(this.clientboundBlockUpdatePacketClass, "blockState");

            // Block positions use getX/getY/getZ when such int getters exist and fall back to int
            // fields x, y and z.
            this.blockPosXAccessor = this.findIntAccessor(this.blockUpdatePositionField.getType(), "getX", "x");
            this.blockPosYAccessor = this.findIntAccessor(this.blockUpdatePositionField.getType(), "getY", "y");
            this.blockPosZAccessor = this.findIntAccessor(this.blockUpdatePositionField.getType(), "getZ", "z");

            this.clientboundSectionBlocksUpdatePacketClass = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket"
            );
            this.sectionUpdateSectionPosField = this.findField(this.clientboundSectionBlocksUpdatePacketClass,
                    "sectionPos");
            this.sectionUpdatePositionsField = this.findField(this.clientboundSectionBlocksUpdatePacketClass,
                    "positions");
            this.sectionUpdateStatesField = this.findField(this.clientboundSectionBlocksUpdatePacketClass, "states");

            // Section positions look for int methods named x, y and z, with the same names as
            // field fallbacks.
            this.sectionPosXAccessor = this.findIntAccessor(this.sectionUpdateSectionPosField.getType(), "x", "x");
            this.sectionPosYAccessor = this.findIntAccessor(this.sectionUpdateSectionPosField.getType(), "y", "y");
            this.sectionPosZAccessor = this.findIntAccessor(this.sectionUpdateSectionPosField.getType(), "z", "z");

            Class<?> blocksClass = Class.forName("net.minecraft.world.level.block.Blocks");
            Object waterBlock = blocksClass.getField("WATER").get(null);
            // Water's default state is fetched once here and reused for every masked position.
            this.waterBlockState = waterBlock.getClass().getMethod("defaultBlockState").invoke(waterBlock);
            return true;
        } catch (ReflectiveOperationException exception) {
            this.plugin.getLogger().log(
                    Level.WARNING,
                    "Client water packet interception is unavailable; fake-waterlogged blocks may still flicker during updates.",
                    exception
            );
            return false;
        }
    }

    /**
     * getDeclaredField sees only one class, so the search climbs the superclass chain and throws
     * NoSuchFieldException once no class in the chain declares the field.
     */
    private Field findField(Class<?> owner, String fieldName) throws ReflectiveOperationException {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        assert owner != null;
        throw new NoSuchFieldException(owner.getName() + "#" + fieldName);
    }

    /**
     * A matching getter wins over the field; a field that exists but is not an int is rejected
     * like a missing one.
     */
    private IntAccessor findIntAccessor(Class<?> owner, String preferredMethodName, String fallbackFieldName)
            throws ReflectiveOperationException {
        Method preferredMethod = this.findIntMethod(owner, preferredMethodName);
        if (preferredMethod != null) {
            preferredMethod.setAccessible(true);
            return new IntAccessor(preferredMethod, null);
        }

        Field fallbackField = this.findField(owner, fallbackFieldName);
        if (fallbackField.getType() != int.class) {
            throw new NoSuchFieldException(owner.getName() + "#" + fallbackFieldName);
        }

        fallbackField.setAccessible(true);
        return new IntAccessor(null, fallbackField);
    }

    private Method findIntMethod(Class<?> owner, String methodName) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                // Static methods are skipped, and the first matching instance method found from
                // the subclass upward is used.
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }

                if (method.getName().equals(methodName)
                        && method.getParameterCount() == 0
                        && method.getReturnType() == int.class) {
                    return method;
                }
            }
        }

        return null;
    }

    private String getHandlerName(UUID playerId) {
        // The name is unique per player, with the UUID dashes replaced by underscores.
        return HANDLER_NAME_PREFIX + "_" + playerId.toString().replace('-', '_');
    }

    /**
     * Each instance is built with exactly one of method or field set, and get uses whichever it
     * holds.
     */
    private record IntAccessor(Method method, Field field) {
        private int get(Object target) throws ReflectiveOperationException {
            if (this.method != null) {
                return (Integer) this.method.invoke(target);
            }
            return this.field.getInt(target);
        }
    }
}
