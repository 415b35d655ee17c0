// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.StandInServer;

/**
 * A flat world in memory: stone at y 63 and below, air above, unless set.
 */
public class World {
    private final StandInServer server;
    private final String name;
    private final Map<Block, BlockData> blocks = new HashMap<>();
    private final Map<Block, Inventory> inventories = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Block> changed = new LinkedHashSet<>();

    public World(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Each call builds a new Block, and blocks are equal by world and position, so a position is
     * the same map key however often it is fetched.
     */
    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getData(Block block) {
        BlockData data = blocks.get(block);
        return data != null ? data.clone() : (block.getY() <= 63 ? Material.STONE : Material.AIR).createBlockData();
    }

    /**
     * Stores a copy; a real change is sent to the players in this world at the end of the tick.
     */
    public void setData(Block block, BlockData data) {
        if (!getData(block).equals(data)) changed.add(block);
        blocks.put(block, data.clone());
    }

    public List<Block> takeChanges() {
        List<Block> result = new ArrayList<>(changed);
        changed.clear();
        return result;
    }

    public Inventory getInventory(Block block) {
        return inventories.computeIfAbsent(block, b -> new Inventory(9));
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            entity.teleport(location);
            function.accept(entity);
            entities.add(entity);
            return entity;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                 | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    /**
     * The item appears exactly at the given location and does not move, unlike Paper, which adds a
     * small random offset and motion.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawn(location, Item.class, entity -> entity.setItemStack(item));
    }

    /**
     * An entity counts when its location lies in the box; Paper tests the entity's bounding box
     * against the box instead. The result cannot be changed.
     */
    public Collection<Entity> getNearbyEntities(Location centre, double dx, double dy, double dz,
                                                Predicate<? super Entity> filter) {
        return getEntities().stream().filter(e -> {
            Location at = e.getLocation();
            return Math.abs(at.getX() - centre.getX()) <= dx && Math.abs(at.getY() - centre.getY()) <= dy
                    && Math.abs(at.getZ() - centre.getZ()) <= dz && (filter == null || filter.test(e));
        }).toList();
    }

    /**
     * Only prints a line through the server; no player is sent a sound, unlike Paper.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("sound " + sound + " at " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + " volume " + volume + " pitch " + pitch);
    }

    /**
     * The first non-air block along the ray; water counts only with FluidCollisionMode.ALWAYS.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidMode, boolean ignorePassableBlocks) {
        // Steps 0.05 along the ray and tests each newly reached block as a full cube, where Paper
        // walks every block the ray crosses and uses its collision shape; ignorePassableBlocks is
        // not read, and SOURCE_ONLY hits no water here.
        Block last = null;
        for (double step = 0; step <= maxDistance; step += 0.05) {
            Block block = new Location(this, start.getX() + direction.getX() * step,
                    start.getY() + direction.getY() * step, start.getZ() + direction.getZ() * step).getBlock();
            if (block.equals(last)) continue;
            last = block;
            Material type = block.getType();
            if (type == Material.AIR || (type == Material.WATER && fluidMode != FluidCollisionMode.ALWAYS)) continue;
            RayTraceResult hit = block.rayTrace(start, direction, maxDistance, fluidMode);
            if (hit != null) return hit;
        }
        return null;
    }
}
