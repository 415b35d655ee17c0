// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A position in a world; its data lives in the world.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getData(this).getMaterial();
    }

    public BlockData getBlockData() {
        return world.getData(this);
    }

    /**
     * No physics runs in the stand-in, so applyPhysics changes nothing.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(this, data);
    }

    /**
     * As with setBlockData, applyPhysics changes nothing here.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setData(this, type.createBlockData());
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockState getState() {
        return getType() == Material.DISPENSER ? new Dispenser(this) : new BlockState(this);
    }

    /**
     * Drops one item of the block's own material, with wire giving redstone and water nothing, at
     * the block centre; Paper uses the block's loot table instead.
     */
    public boolean breakNaturally() {
        Material type = getType();
        if (type == Material.AIR) return false;
        if (type != Material.WATER) {
            Material item = type == Material.REDSTONE_WIRE ? Material.REDSTONE : type;
            world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(item));
        }
        setType(Material.AIR, true);
        return true;
    }

    /**
     * Traces against the full cube of this block; null for air or when the ray misses.
     */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode) {
        // The mode is not read; the earlier water check in World.rayTraceBlocks is the only place
        // it applies.
        if (getType() == Material.AIR) return null;
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
        int[] min = {x, y, z};
        double near = 0;
        double far = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            if (dir[axis] == 0) {
                if (origin[axis] < min[axis] || origin[axis] > min[axis] + 1) return null;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis];
            double t2 = (min[axis] + 1 - origin[axis]) / dir[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        if (near > far) return null;
        return new RayTraceResult(new Vector(origin[0] + dir[0] * near, origin[1] + dir[1] * near,
                origin[2] + dir[2] * near), this);
    }

    /**
     * The game's redstone is not rebuilt, so a block tick does nothing here.
     */
    public void tick() {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && world == block.world && x == block.x && y == block.y && z == block.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
