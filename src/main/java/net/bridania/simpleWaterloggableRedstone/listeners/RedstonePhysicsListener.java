/*
 * Listens at MONITOR priority, skipping cancelled events, for physics and redstone power events on
 * blocks the manager reports as both fake-waterloggable and waterlogged. Both handlers refresh the
 * block's hologram through the manager. The physics handler first checks redstone wire for a
 * connection on any horizontal side and clears its forced wire state if one is found.
 */
package net.bridania.simpleWaterloggableRedstone.listeners;

import net.bridania.simpleWaterloggableRedstone.manager.WaterloggedRedstoneManager;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockRedstoneEvent;

public class RedstonePhysicsListener implements Listener {
   private final WaterloggedRedstoneManager manager;

   public RedstonePhysicsListener(WaterloggedRedstoneManager manager) {
      this.manager = manager;
   }

   /**
    * MONITOR runs after every other priority, so the handler sees each event's final outcome, and
    * ignoreCancelled skips events another plugin cancelled.
    */
   @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true
   )
   public void onRedstoneUpdate(BlockPhysicsEvent event) {
      if (this.manager.isFakeWaterloggable(event.getBlock()) && this.manager.isWaterlogged(event.getBlock())) {
         if (event.getBlock().getBlockData() instanceof RedstoneWire wire) {
            // Only the four horizontal faces are checked; a SIDE or UP connection on any of them
            // counts as real.
            boolean realConnections = wire.getFace(BlockFace.NORTH) != RedstoneWire.Connection.NONE
               || wire.getFace(BlockFace.EAST) != RedstoneWire.Connection.NONE
               || wire.getFace(BlockFace.SOUTH) != RedstoneWire.Connection.NONE
               || wire.getFace(BlockFace.WEST) != RedstoneWire.Connection.NONE;
            if (realConnections) {
               // The wire has a real connection now, so drop the forced wire state.
               this.manager.clearForcedWireState(event.getBlock());
            }
         }

         // Runs for every matching block, whether or not it is redstone wire.
         this.manager.updateHologramNowAndLater(event.getBlock());
      }
   }

   @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true
   )
   public void onRedstonePowerChange(BlockRedstoneEvent event) {
      if (this.manager.isFakeWaterloggable(event.getBlock()) && this.manager.isWaterlogged(event.getBlock())) {
         this.manager.updateHologramNowAndLater(event.getBlock());
      }
   }
}
