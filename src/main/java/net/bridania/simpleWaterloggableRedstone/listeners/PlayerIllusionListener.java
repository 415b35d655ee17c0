/*
 * Keeps each player's client view of fake waterlogged blocks in step with the manager and sends
 * gaze and right clicks on those blocks to it. Fake blocks are sent again on join, on world change
 * and whenever the player crosses a chunk border, and chunk loads are passed straight on.
 * playersLookingAtMap caches the block each player was last reported as looking at, so the manager
 * hears about a gaze only when the target changes. That cache is cleared on quit and world change.
 * Right clicks are redirected to the nearest fake waterlogged block that the player's view ray
 * passes through.
 */
package net.bridania.simpleWaterloggableRedstone.listeners;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.bridania.simpleWaterloggableRedstone.manager.WaterloggedRedstoneManager;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class PlayerIllusionListener implements Listener {
    private final WaterloggedRedstoneManager manager;
    /**
     * Last location passed to manager.playerLooksAt for each player; a missing entry means no
     * current target.
     */
    private final Map<UUID, Location> playersLookingAtMap = new HashMap<>();

    public PlayerIllusionListener(WaterloggedRedstoneManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        manager.sendFakeWaterloggedBlocksNowAndLater(event.getPlayer());
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        manager.sendFakeWaterloggedBlocksNowAndLater(event.getPlayer());
        // The cached target belongs to the old world, so the manager is told the player looks away
        // and the entry is dropped; the next head rotation finds a new target.
        manager.playerLooksAway(event.getPlayer().getUniqueId());
        playersLookingAtMap.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        manager.handleChunkLoad(event.getChunk());
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();

        // resend fake blocks whenever the player crosses into another chunk
        if ((from.getBlockX() >> 4) != (to.getBlockX() >> 4) || (from.getBlockZ() >> 4) != (to.getBlockZ() >> 4)) {
            manager.sendFakeWaterloggedBlocksNowAndLater(player);
        }

        // This is the block at the player's feet position.
        Block currentBlock = player.getLocation().getBlock();
        if (manager.isWaterlogged(currentBlock)) {
            // Flight is allowed but switched off. Upward speed is scaled by 0.85 on every move
            // event, so a vertical speed of 0.42 becomes 0.357.
            player.setAllowFlight(true);
            player.setFlying(false);
            Vector velocity = player.getVelocity();
            if (velocity.getY() > 0) {
                player.setVelocity(velocity.multiply(0.85));
            }
        } else if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            // Flight is revoked outside creative and spectator, which keep their own flight.
            player.setAllowFlight(false);
        }

        // The look target is recomputed only when yaw or pitch changes; walking without turning
        // leaves the cached target as it is.
        if (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch()) {
            updatePlayerLookTarget(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractFakeBlock(PlayerInteractEvent event) {
        // The interact event can fire once per hand, so only the main hand is handled to avoid a
        // double toggle.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;
        Block fakeBlock = resolveFakeWaterloggedTarget(event.getPlayer(), clickedBlock, event.getBlockFace(), event.getInteractionPoint());
        if (fakeBlock == null) return;

        // Vanilla handling is blocked only when the manager reports it handled the click;
        // otherwise the event runs normally.
        if (manager.handleFakeBlockRightClick(fakeBlock)) {
            event.setCancelled(true);
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            event.getPlayer().swingMainHand();
        }
    }

    /**
     * The block on the clicked face comes first, then the clicked block and its six neighbours;
     * the LinkedHashSet drops the duplicate face neighbour. Each fake-waterloggable, waterlogged
     * candidate is ray traced against its own shape with fluids ignored. The nearest hit wins, and
     * on a tie the earlier candidate stays because the comparison is strict. Returns null when no
     * candidate is hit.
     */
    private Block resolveFakeWaterloggedTarget(Player player, Block clickedBlock, BlockFace clickedFace, Location interactionPoint) {
        Set<Block> candidates = new LinkedHashSet<>();
        if (clickedFace != null) {
            candidates.add(clickedBlock.getRelative(clickedFace));
        }
        candidates.add(clickedBlock);
        candidates.add(clickedBlock.getRelative(BlockFace.UP));
        candidates.add(clickedBlock.getRelative(BlockFace.DOWN));
        candidates.add(clickedBlock.getRelative(BlockFace.NORTH));
        candidates.add(clickedBlock.getRelative(BlockFace.EAST));
        candidates.add(clickedBlock.getRelative(BlockFace.SOUTH));
        candidates.add(clickedBlock.getRelative(BlockFace.WEST));

        Location eyeLocation = player.getEyeLocation();
        Vector direction = eyeLocation.getDirection();
        double maxDistance = getInteractionReach(eyeLocation, interactionPoint);
        Block bestMatch = null;
        double bestDistanceSquared = Double.MAX_VALUE;

        for (Block candidate : candidates) {
            if (!manager.isFakeWaterloggable(candidate)) continue;
            if (!manager.isWaterlogged(candidate)) continue;

            RayTraceResult hit = candidate.rayTrace(eyeLocation, direction, maxDistance, FluidCollisionMode.NEVER);
            if (hit == null || hit.getHitPosition() == null) continue;

            double distanceSquared = eyeLocation.toVector().distanceSquared(hit.getHitPosition());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestMatch = candidate;
            }
        }

        return bestMatch;
    }

    /**
     * Reach is the distance from the eye to the real interaction point plus 0.75, so a point 4.0
     * away gives 4.75. It falls back to 6.0 when there is no point or it lies in another world.
     */
    private double getInteractionReach(Location eyeLocation, Location interactionPoint) {
        if (interactionPoint == null || interactionPoint.getWorld() != eyeLocation.getWorld()) {
            return 6.0D;
        }
        return eyeLocation.toVector().distance(interactionPoint.toVector()) + 0.75D;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both the local cache and the manager's gaze state are cleared so nothing is left behind
        // for a player who has gone.
        UUID playerId = event.getPlayer().getUniqueId();
        playersLookingAtMap.remove(playerId);
        manager.playerLooksAway(playerId);
    }

    /**
     * Objects.equals treats null and null as equal, so a player who keeps looking at nothing
     * causes no manager call.
     */
    private void updatePlayerLookTarget(Player player) {
        UUID playerId = player.getUniqueId();
        Location newTarget = findLookedAtWaterloggedBlock(player);
        Location oldTarget = playersLookingAtMap.get(playerId);
        if (Objects.equals(oldTarget, newTarget)) {
            return;
        }
        if (newTarget != null) {
            manager.playerLooksAt(playerId, newTarget);
            playersLookingAtMap.put(playerId, newTarget);
        } else {
            manager.playerLooksAway(playerId);
            playersLookingAtMap.remove(playerId);
        }
    }

    /**
     * Runs the same neighbour search as resolveFakeWaterloggedTarget, but around the first block
     * hit within 6 blocks. Block.getLocation returns the block's corner with zero rotation, so the
     * same block yields equal Locations on later moves and updatePlayerLookTarget stays quiet.
     */
    private Location findLookedAtWaterloggedBlock(Player player) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        double maxDist = 6.0;
        // world ray trace that collides with fluids and skips passable blocks
        RayTraceResult result = player.getWorld().rayTraceBlocks(eye, direction, maxDist, FluidCollisionMode.ALWAYS, true);
        if (result != null && result.getHitBlock() != null) {
            Block hitBlock = result.getHitBlock();

            Set<Block> candidates = new LinkedHashSet<>();
            candidates.add(hitBlock);
            candidates.add(hitBlock.getRelative(BlockFace.UP));
            candidates.add(hitBlock.getRelative(BlockFace.DOWN));
            candidates.add(hitBlock.getRelative(BlockFace.NORTH));
            candidates.add(hitBlock.getRelative(BlockFace.EAST));
            candidates.add(hitBlock.getRelative(BlockFace.SOUTH));
            candidates.add(hitBlock.getRelative(BlockFace.WEST));

            Block best = null;
            double bestDistSq = Double.MAX_VALUE;

            for (Block cand : candidates) {
                if (!manager.isFakeWaterloggable(cand)) continue;
                if (!manager.isWaterlogged(cand)) continue;

                RayTraceResult hit = cand.rayTrace(eye, direction, maxDist, FluidCollisionMode.NEVER);
                if (hit == null || hit.getHitPosition() == null) continue;

                double distSq = eye.toVector().distanceSquared(hit.getHitPosition());
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    best = cand;
                }
            }

            return best != null ? best.getLocation() : null;
        }

        return null;
    }
}
