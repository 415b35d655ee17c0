/*
 * Keeps redstone components that the manager treats as fake-waterloggable in step with the water
 * around them by intercepting Bukkit events, never by storing water in the block. Flow and
 * fluid-level handlers keep water out of those blocks and limit the side flow that the manager
 * attributes to them. Bucket clicks, bucket empty and fill events, and dispensers switch the
 * manager's illusion on or off, then hand back the swapped bucket themselves because the vanilla
 * action is cancelled. Placing a component into source water marks it waterlogged. Breaking such a
 * block, or the block beneath one, asks the manager to restore real water on the next tick. All
 * waterlogged state lives in the manager passed to the constructor.
 */
package net.bridania.simpleWaterloggableRedstone.listeners;

import java.util.HashMap;

import net.bridania.simpleWaterloggableRedstone.manager.WaterloggedRedstoneManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class WaterFlowListener implements Listener {
    private final WaterloggedRedstoneManager manager;

    public WaterFlowListener(WaterloggedRedstoneManager manager) {
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWaterFlowing(BlockFromToEvent event) {
        Block source = event.getBlock();
        Block target = event.getToBlock();

        // Water flowing into a fake-waterloggable block is cancelled outright, so real water never
        // replaces or drowns the component.
        if (source.getType() == Material.WATER) {
            if (manager.isFakeWaterloggable(target)) {
                event.setCancelled(true);
                return;
            }
        }

        // Side flow from a fake-waterlogged block may only spread into air, water or blocks water breaks
        if (source.getType() == Material.WATER && manager.isSideFlowFromWaterloggedRedstone(source)) {
            if (manager.isFakeWaterloggable(target)) {
                event.setCancelled(true);
                return;
            }

            // A water-breakable target is broken with its drops before the flow goes through, so
            // the water takes its place; any other solid target cancels the spread.
            if (target.getType() == Material.AIR || target.getType() == Material.WATER || manager.isWaterBreakable(target.getType())) {
                if (target.getType() != Material.AIR && target.getType() != Material.WATER) {
                    target.breakNaturally();
                }
            } else {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSideWaterDecay(FluidLevelChangeEvent event) {
        Block block = event.getBlock();
        // Only water blocks the manager counts as side flow from a waterlogged component are held;
        // all other fluid changes proceed normally.
        if (block.getType() != Material.WATER || !manager.isSideFlowFromWaterloggedRedstone(block)) return;

        // A change to anything but water, such as draining to air, is cancelled so the side flow
        // does not vanish.
        if (event.getNewData().getMaterial() != Material.WATER) { event.setCancelled(true); return; }

        if (event.getNewData() instanceof Levelled water) {
            // Higher levels are weaker flow; for example a change to level 3 is cancelled while a
            // change to 0 or 1 goes through, so the side flow cannot weaken past level 1.
            if (water.getLevel() > 1) event.setCancelled(true);
        }
    }

    /**
     * Runs even when the interaction is already cancelled, as a right-click on a waterlogged block
     * is cancelled before an empty bucket takes its water; a water bucket is used only while the
     * interaction is allowed. Only main-hand right-clicks on a block are handled, which is why the
     * bucket is swapped back into the main hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onWaterBucketUse(PlayerInteractEvent event) {
        // Off-hand clicks and other actions are ignored, so each click is handled once.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clickedBlock = event.getClickedBlock();
        ItemStack item = event.getItem();

        if (clickedBlock == null || item == null) return;

        if (manager.isFakeWaterloggable(clickedBlock) && item.getType() == Material.WATER_BUCKET) {
            // Another plugin's cancellation wins for the water bucket, and an already waterlogged
            // block is skipped so no second bucket is used.
            if (event.isCancelled() || manager.isWaterlogged(clickedBlock)) return;
            // Denying both the item use and the block interaction stops vanilla from also placing
            // real water.
            event.setCancelled(true);
            event.setUseItemInHand(Event.Result.DENY);
            event.setUseInteractedBlock(Event.Result.DENY);
            manager.createFakeWaterlogged(clickedBlock);

            // Creative players keep their water bucket, matching vanilla.
            if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
                event.getPlayer().getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
            }
        } else if (manager.isFakeWaterloggable(clickedBlock) && item.getType() == Material.BUCKET) {
            // An empty bucket only acts on a block that is currently waterlogged; on a dry
            // component the click passes through untouched.
            if (manager.isWaterlogged(clickedBlock)) {
                event.setCancelled(true);
                event.setUseItemInHand(Event.Result.DENY);
                event.setUseInteractedBlock(Event.Result.DENY);
                manager.removeIllusion(clickedBlock);

                if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
                    event.getPlayer().getInventory().setItemInMainHand(new ItemStack(Material.WATER_BUCKET));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWaterBucketEmpty(PlayerBucketEmptyEvent event) {
        // The clicked block is preferred, then its neighbour on the clicked face; for example,
        // clicking the top of a floor block under a dry repeater targets the repeater.
        if (event.getBucket() != Material.WATER_BUCKET) return;

        Block clickedBlock = event.getBlockClicked();
        Block targetBlock = clickedBlock.getRelative(event.getBlockFace());

        Block redstoneBlock = null;
        if (manager.isFakeWaterloggable(clickedBlock) && !manager.isWaterlogged(clickedBlock)) {
            redstoneBlock = clickedBlock;
        } else if (manager.isFakeWaterloggable(targetBlock) && !manager.isWaterlogged(targetBlock)) {
            redstoneBlock = targetBlock;
        }

        if (redstoneBlock == null) return;

        event.setCancelled(true);
        manager.createFakeWaterlogged(redstoneBlock);

        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            // The bucket goes back into whichever hand fired the event, so off-hand use is covered
            // here too.
            event.getPlayer().getInventory().setItem(event.getHand(), new ItemStack(Material.BUCKET));
        }
    }

    /**
     * Only acts when one of the two blocks is currently fake-waterlogged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWaterBucketFill(PlayerBucketFillEvent event) {
        Block clickedBlock = event.getBlockClicked();
        Block targetBlock = clickedBlock.getRelative(event.getBlockFace());

        Block redstoneBlock = null;
        // Mirrors the empty handler, but picks a block that is already waterlogged so its illusion
        // can be removed.
        if (manager.isFakeWaterloggable(clickedBlock) && manager.isWaterlogged(clickedBlock)) {
            redstoneBlock = clickedBlock;
        } else if (manager.isFakeWaterloggable(targetBlock) && manager.isWaterlogged(targetBlock)) {
            redstoneBlock = targetBlock;
        }

        if (redstoneBlock == null) return;

        event.setCancelled(true);
        manager.removeIllusion(redstoneBlock);

        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            event.getPlayer().getInventory().setItem(event.getHand(), new ItemStack(Material.WATER_BUCKET));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispenserBucket(BlockDispenseEvent event) {
        ItemStack item = event.getItem();
        // Only water buckets and empty buckets are handled; any other dispensed item is left to
        // vanilla.
        if (item.getType() != Material.WATER_BUCKET && item.getType() != Material.BUCKET) return;

        if (!(event.getBlock().getState() instanceof Dispenser)) return;
        // The facing is needed to find the block in front of the dispenser.
        if (!(event.getBlock().getBlockData() instanceof Directional directional)) return;

        Block target = event.getBlock().getRelative(directional.getFacing());
        if (!manager.isFakeWaterloggable(target)) return;

        if (item.getType() == Material.WATER_BUCKET) {
            // A dry target is needed here; dispensing onto an already waterlogged one falls
            // through to vanilla behaviour.
            if (manager.isWaterlogged(target)) return;

            event.setCancelled(true);
            manager.createFakeWaterlogged(target);

            // The inventory swap is deferred, because the cancelled dispense still owns the item
            // stack during this event.
            replaceOneDispenserItem(event.getBlock(), Material.WATER_BUCKET, Material.BUCKET);
        } else if (item.getType() == Material.BUCKET) {
            if (manager.isWaterlogged(target)) {
                event.setCancelled(true);
                manager.removeIllusion(target);

                replaceOneDispenserItem(event.getBlock(), Material.BUCKET, Material.WATER_BUCKET);
            }
        }
    }

    /**
     * MONITOR priority sees only placements that no other handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRedstonePlaced(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!manager.isFakeWaterloggable(block)) return;

        // Only source water (level 0) counts; placing into flowing water leaves the component dry.
        if (isSourceWater(event.getBlockReplacedState().getType(), event.getBlockReplacedState().getBlockData())) {
            manager.createFakeWaterlogged(block);
        }
    }

    private boolean isSourceWater(Material type, BlockData blockData) {
        return type == Material.WATER && blockData instanceof Levelled water && water.getLevel() == 0;
    }

    /**
     * Swaps one item from one material to the other one tick later, acting on the dispenser's
     * inventory once the event is over.
     */
    private void replaceOneDispenserItem(Block dispenserBlock, Material from, Material to) {
        Bukkit.getScheduler().runTaskLater(manager.getPlugin(), () -> {
            // The dispenser may be gone by the next tick, in which case nothing is swapped.
            if (!(dispenserBlock.getState() instanceof Dispenser dispenser)) return;
            Inventory inv = dispenser.getInventory();

            for (int slot = 0; slot < inv.getSize(); slot++) {
                ItemStack stack = inv.getItem(slot);
                if (stack == null || stack.getType() != from) continue;

                // A stack of three buckets becomes two, and the water bucket is added elsewhere in
                // the inventory; a single item is simply replaced in its slot.
                if (stack.getAmount() > 1) {
                    stack.setAmount(stack.getAmount() - 1);
                    HashMap<Integer, ItemStack> leftover = inv.addItem(new ItemStack(to));
                    if (!leftover.isEmpty()) {
                        Directional dir = (Directional) dispenserBlock.getBlockData();
                        // When the inventory is full, the new item is dropped in front of the
                        // dispenser, centred on that block by the half-block offset.
                        Location dropLoc = dispenserBlock.getRelative(dir.getFacing())
                                .getLocation()
                                .add(0.5, 0.5, 0.5);
                        for (ItemStack drop : leftover.values()) {
                            dispenserBlock.getWorld().dropItemNaturally(dropLoc, drop);
                        }
                    }
                } else {
                    inv.setItem(slot, new ItemStack(to));
                }
                // Stopping at the first matching slot ensures exactly one item changes per
                // dispense.
                break;
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (manager.isWaterlogged(block)) {
            // Real water is restored the tick after the break, once the block has actually been
            // removed.
            manager.replaceIllusionWithRealWaterNextTick(block);
        }

        Block blockAbove = block.getRelative(BlockFace.UP);

        // Displays tied to the block above are cleaned up whether or not that block is
        // waterlogged, since breaking a supporting block can also remove what sits on it.
        manager.cleanupDisplaysAt(blockAbove);

        // A waterlogged component resting on the broken block also gets real water back.
        if (manager.isWaterlogged(blockAbove)) {
            manager.replaceIllusionWithRealWaterNextTick(blockAbove);
        }
    }
}
