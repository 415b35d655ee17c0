/*
 * Makes chosen redstone components look waterlogged without changing the server block, and
 * persists that state in a YAML file in the plugin data folder. Each tracked block gets a tagged
 * BlockDisplay that copies its block data and an Interaction hitbox, while every player in the
 * world is sent a client-only water block at that position. A timer in tickIllusions keeps
 * displays, saved entries and fake water in step with the real block every tick. A separate flow
 * pass, rescheduled every five ticks while any illusion is live, places and removes real water
 * around those positions. All state is keyed by block-aligned Location; loadIllusions fills it
 * from disk, and handleChunkLoad rebuilds it when a chunk comes back.
 */
package net.bridania.simpleWaterloggableRedstone.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.block.data.type.Repeater;
import org.bukkit.block.data.type.Switch;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class WaterloggedRedstoneManager {

    /**
     * Scoreboard tag put on every display spawned here, so cleanup can tell these displays from
     * unrelated ones at the same block.
     */
    private static final String DISPLAY_TAG = "simple_waterloggable_redstone";

    /**
     * The four sides used for neighbour updates, flow spreading and the drop search; up and down
     * are handled separately where needed.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {
            BlockFace.NORTH,
            BlockFace.EAST,
            BlockFace.SOUTH,
            BlockFace.WEST
    };

    /**
     * Delay in server ticks between two flow passes of simulateWaterFlowTick.
     */
    private static final int WATER_TICK_RATE = 5;
    /**
     * A block at this level does not spread sideways, so 7 is the weakest horizontal level the
     * flow pass places.
     */
    private static final int MAX_FLOW_LEVEL = 7;
    /**
     * Depth limit for findDropDistance; drops farther away than this are ignored when choosing
     * flow directions.
     */
    private static final int MAX_DROP_SEARCH_DISTANCE = 5;

    /**
     * Glow colour handed to setGlowColorNms for each newly spawned display; it only takes effect
     * if that reflective call succeeds.
     */
    private static final int FAKE_OUTLINE_GLOW_ARGB = 0x20333333;

    /**
     * The plugin supplies configuration, the data folder, the logger and the scheduler owner for
     * every task started here.
     */
    private final JavaPlugin plugin;
    private final File dataFile;

    /**
     * Live display per tracked block; keys come from Block.getLocation(), so lookups must use the
     * same world and integer coordinates.
     */
    private final Map<Location, BlockDisplay> activeIllusions = new HashMap<>();
    /**
     * Hitbox entity per tracked block, spawned at the horizontal centre of the block.
     */
    private final Map<Location, Interaction> activeInteractions = new HashMap<>();

    /**
     * Positions that handleChunkLoad restores; entries leave only through removeIllusion or
     * replaceIllusionWithRealWater.
     */
    private final Set<Location> savedLocations = new HashSet<>();
    /**
     * Materials allowed to become fake waterlogged, filled from the config by
     * reloadFakeWaterloggableBlocks.
     */
    private final Set<Material> fakeWaterloggableBlocks = new HashSet<>();
    /**
     * Last known block data per tracked block, reapplied when a chunk is restored.
     */
    private final Map<Location, BlockData> savedBlockData = new HashMap<>();
    /**
     * Serialized form of each tracked block; saveIllusions writes these strings to disk unchanged.
     */
    private final Map<Location, String> savedEntries = new HashMap<>();
    /**
     * Wires switched into the all-sides shape by a right-click; the flag is stored as the third
     * field of the serialized entry.
     */
    private final Map<Location, Boolean> forcedWireCrossState = new HashMap<>();

    /**
     * Real water blocks placed by the flow simulation, mapped to the level last recorded for them.
     */
    private final Map<Location, Integer> pluginFlowBlocks = new HashMap<>();
    /**
     * Thread-safe set keyed by world name and block coordinates, so shouldMaskClientBlock can be
     * asked with raw coordinates instead of a Location.
     */
    private final Set<ClientBlockKey> clientMaskedBlocks = ConcurrentHashMap.newKeySet();

    /**
     * Current target per player; the reverse index below lists the watchers per block, and a
     * display glows while its set is non-empty.
     */
    private final Map<UUID, Location> playersLookingAtMap = new HashMap<>();
    private final Map<Location, Set<UUID>> playersLookingAtLocationMap = new HashMap<>();

    /**
     * Per-tick timer for tickIllusions; null when it is not running.
     */
    private BukkitTask updaterTask;
    /**
     * True while loadIllusions runs, so the many createFakeWaterlogged calls it makes skip
     * rewriting the data file each time.
     */
    private boolean loading;
    /**
     * Set while one flow pass is pending, so scheduleWaterTick never queues a second one.
     */
    private boolean waterTickScheduled;

    /**
     * Reads the material list at once, so isFakeWaterloggable answers correctly before any data is
     * loaded.
     */
    public WaterloggedRedstoneManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "waterlogged_data.yml");
        reloadFakeWaterloggableBlocks();
    }

    /**
     * True only when a live display exists; a position that is saved but not yet restored counts
     * as not waterlogged.
     */
    public boolean isWaterlogged(Block block) {
        return activeIllusions.containsKey(block.getLocation());
    }

    public boolean isFakeWaterloggable(Block block) {
        return block != null && isFakeWaterloggable(block.getType());
    }

    public boolean isFakeWaterloggable(Material material) {
        return fakeWaterloggableBlocks.contains(material);
    }

    /**
     * Returns a snapshot, so callers cannot change the set this manager checks against.
     */
    public Set<Material> getFakeWaterloggableBlocks() {
        return Set.copyOf(fakeWaterloggableBlocks);
    }

    /**
     * An empty or missing list falls back to the four default components. Unknown names are
     * skipped, so a list made only of invalid names leaves the set empty rather than using the
     * defaults.
     */
    public void reloadFakeWaterloggableBlocks() {
        plugin.reloadConfig();

        fakeWaterloggableBlocks.clear();

        List<String> configured = plugin.getConfig().getStringList("fake-waterloggable-blocks");

        if (configured.isEmpty()) {
            fakeWaterloggableBlocks.add(Material.REDSTONE_WIRE);
            fakeWaterloggableBlocks.add(Material.REPEATER);
            fakeWaterloggableBlocks.add(Material.COMPARATOR);
            fakeWaterloggableBlocks.add(Material.LEVER);
            return;
        }

        for (String entry : configured) {
            Material material = parseMaterial(entry);
            if (material != Material.AIR) {
                fakeWaterloggableBlocks.add(material);
            }
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Records the block's saved state first, then takes one of two paths. If a display already
     * exists, only a missing hitbox is respawned, the glow is recomputed and the water refreshed;
     * otherwise a new display and hitbox are spawned and flow simulation is started. Blocks of
     * other materials return without recording anything.
     */
    public void createFakeWaterlogged(Block block) {
        Location loc = block.getLocation();

        if (!isFakeWaterloggable(block)) return;

        savedLocations.add(loc);
        registerClientMaskedBlock(loc);
        savedBlockData.put(loc, block.getBlockData());
        savedEntries.put(loc, serializeEntry(loc, block.getBlockData()));

        if (activeIllusions.containsKey(loc)) {
            if (!activeInteractions.containsKey(loc)) {
                // Width and height of 0.98 keep the hitbox just inside the block; responsive makes
                // the entity react when it is clicked.
                Interaction interaction = loc.getWorld().spawn(loc.clone().add(0.5, 0, 0.5), Interaction.class, entity -> {
                    entity.setInteractionWidth(0.98f);
                    entity.setInteractionHeight(0.98f);
                    entity.setResponsive(true);
                });
                activeInteractions.put(loc, interaction);
            }

            refreshMainGlow(loc);

            if (!loading) {
                saveIllusions();
            }

            // No hologram update is needed on this path because the caller already keeps the
            // existing display's data current.
            refreshFakeWaterNowAndLater(loc);
            return;
        }

        // Clears tagged displays and hitboxes left at this block, for example ones saved with the
        // chunk, so the new pair is not doubled.
        removeStaleDisplaysAt(loc, null);

        BlockDisplay display = loc.getWorld().spawn(loc, BlockDisplay.class, d -> {
            d.setBlock(block.getBlockData());
            d.setGravity(false);
            d.setInvulnerable(true);
            d.addScoreboardTag(DISPLAY_TAG);
        });

        // Sets the colour before any glow is switched on by the look tracking.
        setGlowColorNms(display, FAKE_OUTLINE_GLOW_ARGB);

        Interaction interaction = loc.getWorld().spawn(loc.clone().add(0.5, 0, 0.5), Interaction.class, entity -> {
            entity.setInteractionWidth(0.98f);
            entity.setInteractionHeight(0.98f);
            entity.setResponsive(true);
        });

        activeIllusions.put(loc, display);
        activeInteractions.put(loc, interaction);

        // During loadIllusions the file already holds these entries, so rewriting it here is
        // skipped.
        if (!loading) {
            saveIllusions();
        }

        // Hologram and water are refreshed now and after short delays to pick up block data that
        // settles after placement; scheduleWaterTick starts the flow loop if none is pending.
        updateHologramNowAndLater(block);
        refreshFakeWaterNowAndLater(loc);
        scheduleWaterTick();
    }

    /**
     * Each entry has the form world,x,y,z|blockdata|forcedCross, for example
     * "world,10,64,-3|minecraft:lever[...]|false". Entries naming an unloaded world, bad numbers
     * or unparsable block data are skipped. The forced flag is stored before createFakeWaterlogged
     * so the entry is re-serialized with the same flag.
     */
    public void loadIllusions() {
        if (!dataFile.exists()) return;

        try {
            loading = true;

            FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
            List<String> entries = config.getStringList("fakeBlocks");

            for (String serializedEntry : entries) {
                Location loc = deserializeLocation(serializedEntry);
                BlockData blockData = deserializeBlockData(serializedEntry);

                if (loc == null || blockData == null) continue;

                boolean forcedCross = deserializeWireForcedCross(serializedEntry);

                savedLocations.add(loc);
                savedBlockData.put(loc, blockData);
                savedEntries.put(loc, serializedEntry);

                if (forcedCross) {
                    forcedWireCrossState.put(loc, true);
                } else {
                    forcedWireCrossState.remove(loc);
                }

                Block block = loc.getBlock();
                // Writes the saved data without physics, so neighbours do not pop or reshape the
                // component while it is being restored.
                block.setBlockData(blockData, false);

                createFakeWaterlogged(block);
                refreshFakeWaterNowAndLater(loc);
            }
        } finally {
            // Reset in finally so a failure part way through does not leave later saves switched
            // off.
            loading = false;
        }
    }

    /**
     * Rewrites the whole file from savedEntries; the list order follows HashMap iteration and is
     * not stable between saves. A missing data folder that cannot be created is logged and nothing
     * is written.
     */
    public void saveIllusions() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
            return;
        }

        FileConfiguration config = new YamlConfiguration();
        List<String> serializedEntries = new ArrayList<>();

        for (String entry : savedEntries.values()) {
            serializedEntries.add(entry);
        }

        config.set("fakeBlocks", serializedEntries);

        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save waterlogged_data.yml: " + e.getMessage());
        }
    }

    /**
     * Cancels the updater, removes every display and hitbox, and clears the in-memory tracking. It
     * does not call saveIllusions, so the file on disk keeps its entries.
     */
    public void removeAllIllusions() {
        if (updaterTask != null) {
            updaterTask.cancel();
            updaterTask = null;
        }

        for (BlockDisplay display : activeIllusions.values()) {
            display.remove();
        }

        activeIllusions.clear();
        savedBlockData.clear();
        savedEntries.clear();
        clientMaskedBlocks.clear();
        playersLookingAtMap.clear();
        playersLookingAtLocationMap.clear();

        for (Interaction interaction : activeInteractions.values()) {
            interaction.remove();
        }

        activeInteractions.clear();
    }

    /**
     * Tears down every record of this block, then sends each player in the world the real block
     * data so their client stops showing water there, and saves the shorter list.
     */
    public void removeIllusion(Block block) {
        Location loc = block.getLocation();

        BlockDisplay display = activeIllusions.remove(loc);
        Interaction interaction = activeInteractions.remove(loc);

        if (display != null) {
            display.remove();
        }

        if (interaction != null) {
            interaction.remove();
        }

        removeStaleDisplaysAt(loc, null);

        savedLocations.remove(loc);
        savedBlockData.remove(loc);
        savedEntries.remove(loc);
        forcedWireCrossState.remove(loc);
        unregisterClientMaskedBlock(loc);

        // Drops every player whose target was this block, together with the watcher set kept for
        // it.
        playersLookingAtMap.values().removeIf(loc::equals);
        playersLookingAtLocationMap.remove(loc);

        for (Player p : loc.getWorld().getPlayers()) {
            p.sendBlockChange(loc, block.getBlockData());
        }

        saveIllusions();
    }

    /**
     * Same teardown as removeIllusion, but the block becomes real water with physics and players
     * are sent water data to match.
     */
    public void replaceIllusionWithRealWater(Block block) {
        Location loc = block.getLocation();

        BlockDisplay display = activeIllusions.remove(loc);
        Interaction interaction = activeInteractions.remove(loc);

        if (display != null) {
            display.remove();
        }

        if (interaction != null) {
            interaction.remove();
        }

        removeStaleDisplaysAt(loc, null);

        savedLocations.remove(loc);
        savedBlockData.remove(loc);
        savedEntries.remove(loc);
        forcedWireCrossState.remove(loc);
        unregisterClientMaskedBlock(loc);

        playersLookingAtMap.values().removeIf(loc::equals);
        playersLookingAtLocationMap.remove(loc);

        // Only sets the block when it is not water already, so an existing water block is not
        // replaced or re-updated.
        if (block.getType() != Material.WATER) {
            block.setType(Material.WATER, true);
        }

        for (Player p : loc.getWorld().getPlayers()) {
            p.sendBlockChange(loc, Material.WATER.createBlockData());
        }

        saveIllusions();
    }

    /**
     * Defers the replacement by one tick; the block is looked up again from its location when the
     * task runs.
     */
    public void replaceIllusionWithRealWaterNextTick(Block block) {
        Location loc = block.getLocation();

        Bukkit.getScheduler().runTask(plugin, () -> {
            replaceIllusionWithRealWater(loc.getBlock());
        });
    }

    /**
     * Saves the block's current state if it changed, removes any other tagged display at the block
     * while keeping the live one, copies the block data onto it, and resends fake water so clients
     * keep seeing water after the block change.
     */
    public void updateHologram(Block block) {
        syncSavedStateAndPersist(block);

        BlockDisplay display = activeIllusions.get(block.getLocation());

        if (display != null) {
            removeStaleDisplaysAt(block.getLocation(), display.getUniqueId());
            display.setBlock(block.getBlockData());
            refreshFakeWaterNowAndLater(block.getLocation());
        }
    }

    /**
     * Runs now, on the next tick and two ticks later, so block data changed by later physics is
     * still copied onto the display.
     */
    public void updateHologramNowAndLater(Block block) {
        updateHologram(block);

        Bukkit.getScheduler().runTask(plugin, () -> updateHologram(block));
        Bukkit.getScheduler().runTaskLater(plugin, () -> updateHologram(block), 2L);
    }

    /**
     * Applies the click behaviour of the component to its block data and returns true only when
     * something changed. A repeater steps its delay 1 to 2 to 3 to 4 and back to 1, a comparator
     * swaps mode, a lever toggles, other switches press and release later, and a wire toggles its
     * forced shape. Any other data returns false.
     */
    public boolean handleFakeBlockRightClick(Block block) {
        if (!isFakeWaterloggable(block)) return false;

        BlockData data = block.getBlockData();
        boolean changed = false;
        boolean requiresComparatorRefresh = false;

        switch (data) {
            case Repeater repeater -> {
                int delay = repeater.getDelay();
                repeater.setDelay(delay >= 4 ? 1 : delay + 1);
                changed = true;
            }

            case Comparator comparator -> {
                comparator.setMode(comparator.getMode() == Comparator.Mode.COMPARE
                        ? Comparator.Mode.SUBTRACT
                        : Comparator.Mode.COMPARE);

                // Subtract mode clicks at pitch 0.55 and compare mode at 0.50, so the two modes
                // sound different.
                if (comparator.getMode() == Comparator.Mode.SUBTRACT) {
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_COMPARATOR_CLICK, 0.3f, 0.55f);
                } else {
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_COMPARATOR_CLICK, 0.3f, 0.50f);
                }

                changed = true;
                requiresComparatorRefresh = true;
            }

            // Levers toggle and leave the switch with break; every other Switch, such as a button,
            // is powered here and released by a delayed task.
            case Switch switchData -> {
                if (switchData.getMaterial() == Material.LEVER) {
                    switchData.setPowered(!switchData.isPowered());

                    float leverPitch = switchData.isPowered() ? 0.6f : 0.5f;
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.3f, leverPitch);

                    changed = true;
                    break;
                }

                switchData.setPowered(true);
                changed = true;

                // Stone and polished blackstone buttons release after 20 ticks; every other button
                // releases after 30 ticks and uses the wooden click sounds.
                if (switchData.getMaterial() == Material.STONE_BUTTON
                        || switchData.getMaterial() == Material.POLISHED_BLACKSTONE_BUTTON) {
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.3f, 0.6f);

                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // The block is fetched again when the task runs; if it is no longer a
                        // Switch, for example after being broken, nothing happens.
                        Block current = block.getLocation().getBlock();
                        if (current.getBlockData() instanceof Switch currentButton) {
                            currentButton.setPowered(false);
                            current.setBlockData(currentButton, true);
                            current.getState().update(true, true);

                            notifyRedstoneNeighbors(current);
                            updateHologramNowAndLater(current);
                            current.getWorld().playSound(current.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.3f, 0.5f);
                        }
                    }, 20L);
                } else {
                    block.getWorld().playSound(block.getLocation(), Sound.BLOCK_WOODEN_BUTTON_CLICK_ON, 1.0f, 1.0f);

                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        Block current = block.getLocation().getBlock();
                        if (current.getBlockData() instanceof Switch currentButton) {
                            currentButton.setPowered(false);
                            current.setBlockData(currentButton, true);
                            current.getState().update(true, true);

                            notifyRedstoneNeighbors(current);
                            updateHologramNowAndLater(current);
                            current.getWorld().playSound(current.getLocation(), Sound.BLOCK_WOODEN_BUTTON_CLICK_OFF, 1.0f, 1.0f);
                        }
                    }, 30L);
                }
            }

            case RedstoneWire wire -> {
                // A wire with real connections and no forced shape returns false before anything
                // is written. Example: NORTH set to SIDE by a neighbour and no forced flag means
                // hasRealConnections is true. A forced wire has all sides on SIDE, yet still
                // toggles back to NONE on all four sides.
                boolean forcedCross = Boolean.TRUE.equals(forcedWireCrossState.get(block.getLocation()));
                boolean hasRealConnections = hasAnyWireConnection(wire) && !forcedCross;

                if (hasRealConnections) return false;

                boolean nextForcedCross = !forcedCross;
                // The flag is stored before setBlockData, so the entry later built by
                // syncSavedState carries the new value.
                forcedWireCrossState.put(block.getLocation(), nextForcedCross);

                RedstoneWire.Connection next = nextForcedCross
                        ? RedstoneWire.Connection.SIDE
                        : RedstoneWire.Connection.NONE;

                wire.setFace(BlockFace.NORTH, next);
                wire.setFace(BlockFace.EAST, next);
                wire.setFace(BlockFace.SOUTH, next);
                wire.setFace(BlockFace.WEST, next);

                changed = true;
            }

            default -> {
            }
        }

        if (!changed) return false;

        // The data object was changed in place above; writing it with physics and then forcing a
        // state update pushes the change to neighbours.
        block.setBlockData(data, true);
        block.getState().update(true, true);

        if (requiresComparatorRefresh) {
            refreshComparatorNowAndLater(block);
        }

        notifyRedstoneNeighbors(block);
        updateHologramNowAndLater(block);
        refreshFakeWaterNowAndLater(block.getLocation());

        return true;
    }

    /**
     * Refreshes now and after one and two ticks, each time with the block fetched again from its
     * location.
     */
    private void refreshComparatorNowAndLater(Block block) {
        refreshComparator(block);

        Bukkit.getScheduler().runTask(plugin, () -> refreshComparator(block.getLocation().getBlock()));
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshComparator(block.getLocation().getBlock()), 2L);
    }

    /**
     * Skips blocks that are no longer comparators, which matters for the delayed runs; otherwise
     * it ticks the block and notifies its neighbours.
     */
    private void refreshComparator(Block block) {
        if (block.getType() != Material.COMPARATOR) return;

        block.tick();
        notifyRedstoneNeighbors(block);
    }

    /**
     * Forces updates on all six neighbours. Attachable components such as levers and buttons also
     * update their support block and its four side neighbours, so power carried through the
     * support block reaches them.
     */
    private void notifyRedstoneNeighbors(Block block) {
        for (BlockFace face : HORIZONTAL_FACES) {
            block.getRelative(face).getState().update(true, true);
        }

        block.getRelative(BlockFace.UP).getState().update(true, true);
        block.getRelative(BlockFace.DOWN).getState().update(true, true);

        if (block.getBlockData() instanceof FaceAttachable attachable) {
            Block support = getSupportBlockForAttachable(block, attachable);
            if (support == null) return;

            support.getState().update(true, true);

            for (BlockFace face : HORIZONTAL_FACES) {
                support.getRelative(face).getState().update(true, true);
            }
        }
    }

    /**
     * Floor mounts use the block below, ceiling mounts the block above, and wall mounts the block
     * behind the facing. Example: a wall lever facing EAST is attached to the block on its WEST
     * side. Wall mounts without Directional data return null.
     */
    private Block getSupportBlockForAttachable(Block block, FaceAttachable attachable) {
        return switch (attachable.getAttachedFace()) {
            case FLOOR -> block.getRelative(BlockFace.DOWN);
            case CEILING -> block.getRelative(BlockFace.UP);
            case WALL -> block.getBlockData() instanceof Directional directional
                    ? block.getRelative(directional.getFacing().getOppositeFace())
                    : null;
        };
    }

    /**
     * True if any of the four sides is not NONE; SIDE and UP both count as connections.
     */
    private boolean hasAnyWireConnection(RedstoneWire wire) {
        return wire.getFace(BlockFace.NORTH) != RedstoneWire.Connection.NONE
                || wire.getFace(BlockFace.EAST) != RedstoneWire.Connection.NONE
                || wire.getFace(BlockFace.SOUTH) != RedstoneWire.Connection.NONE
                || wire.getFace(BlockFace.WEST) != RedstoneWire.Connection.NONE;
    }

    public void clearForcedWireState(Block block) {
        forcedWireCrossState.remove(block.getLocation());
    }

    /**
     * Does nothing if the timer already runs; otherwise tickIllusions runs every tick, starting
     * one tick from now.
     */
    public void startUpdater() {
        if (updaterTask != null) return;

        updaterTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickIllusions, 1L, 1L);
    }

    /**
     * First removes displays and hitboxes at tracked blocks whose UUID differs from the live
     * entity, including all of them when no live entity is recorded; displays are only touched
     * when tagged or showing a waterloggable material. Then every saved position inside this chunk
     * is restored from its saved data.
     */
    public void handleChunkLoad(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof BlockDisplay display) {
                Location loc = display.getLocation().getBlock().getLocation();

                if (!isSavedLocation(loc)) continue;
                if (!isManagedOrRedstoneDisplay(display)) continue;

                BlockDisplay activeDisplay = activeIllusions.get(loc);

                if (activeDisplay == null || !activeDisplay.getUniqueId().equals(display.getUniqueId())) {
                    display.remove();
                }
            }

            if (entity instanceof Interaction interaction) {
                Location loc = interaction.getLocation().getBlock().getLocation();

                if (!isSavedLocation(loc)) continue;

                Interaction activeInteraction = activeInteractions.get(loc);

                if (activeInteraction == null || !activeInteraction.getUniqueId().equals(interaction.getUniqueId())) {
                    interaction.remove();
                }
            }
        }

        // Iterates a copy because restoring goes through createFakeWaterlogged, which adds to
        // savedLocations.
        for (Location loc : new HashSet<>(savedLocations)) {
            if (!loc.getWorld().equals(chunk.getWorld())) continue;
            // Chunk coordinates are block coordinates shifted right by 4, which rounds down for
            // negatives: x = -3 gives chunk -1 and x = 17 gives chunk 1.
            if (loc.getBlockX() >> 4 != chunk.getX() || loc.getBlockZ() >> 4 != chunk.getZ()) continue;

            BlockData blockData = savedBlockData.get(loc);
            if (blockData == null) continue;

            restoreFakeWaterlogged(loc, blockData, Boolean.TRUE.equals(forcedWireCrossState.get(loc)));
            refreshFakeWaterNowAndLater(loc);
        }
    }

    public void cleanupDisplaysAt(Block block) {
        removeStaleDisplaysAt(block.getLocation(), null);
    }

    /**
     * Checks only the four sides; water from a tracked block above or below does not count.
     */
    public boolean isSideFlowFromWaterloggedRedstone(Block block) {
        for (BlockFace face : HORIZONTAL_FACES) {
            if (isWaterlogged(block.getRelative(face))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes only what this player's client sees; the server block is left as it is.
     */
    public void sendFakeWater(Player player, Location loc) {
        player.sendBlockChange(loc, Material.WATER.createBlockData());
    }

    /**
     * Builds a key with the same fields as registerClientMaskedBlock, so record equality finds the
     * matching entry.
     */
    public boolean shouldMaskClientBlock(String worldName, int x, int y, int z) {
        return clientMaskedBlocks.contains(new ClientBlockKey(worldName, x, y, z));
    }

    /**
     * Sends fake water for every live display in the player's current world.
     */
    public void sendFakeWaterloggedBlocks(Player player) {
        for (Location loc : activeIllusions.keySet()) {
            if (loc.getWorld().equals(player.getWorld())) {
                sendFakeWater(player, loc);
            }
        }
    }

    /**
     * The extra sends one and two ticks later cover real block data the client may receive after
     * the first send.
     */
    public void sendFakeWaterloggedBlocksNowAndLater(Player player) {
        sendFakeWaterloggedBlocks(player);

        Bukkit.getScheduler().runTask(plugin, () -> sendFakeWaterloggedBlocks(player));
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendFakeWaterloggedBlocks(player), 2L);
    }

    /**
     * Sends water to every player in the block's world, whether or not they are near it.
     */
    private void refreshFakeWater(Location loc) {
        for (Player p : loc.getWorld().getPlayers()) {
            sendFakeWater(p, loc);
        }
    }

    /**
     * Locations without a world cannot form a key and are ignored.
     */
    private void registerClientMaskedBlock(Location loc) {
        if (loc.getWorld() == null) return;

        clientMaskedBlocks.add(new ClientBlockKey(
                loc.getWorld().getName(),
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ()
        ));
    }

    private void unregisterClientMaskedBlock(Location loc) {
        if (loc.getWorld() == null) return;

        clientMaskedBlocks.remove(new ClientBlockKey(
                loc.getWorld().getName(),
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ()
        ));
    }

    private void refreshFakeWaterNowAndLater(Location loc) {
        refreshFakeWater(loc);

        Bukkit.getScheduler().runTask(plugin, () -> refreshFakeWater(loc));
        Bukkit.getScheduler().runTaskLater(plugin, () -> refreshFakeWater(loc), 2L);
    }

    /**
     * Writes the file only when the stored entry actually changed and no load is running.
     */
    private void syncSavedStateAndPersist(Block block) {
        if (syncSavedState(block) && !loading) {
            saveIllusions();
        }
    }

    /**
     * Returns false for untracked blocks and when the new serialized entry equals the stored one.
     * Because tickIllusions calls this every tick, the string comparison keeps the file from being
     * rewritten while nothing changes.
     */
    private boolean syncSavedState(Block block) {
        Location loc = block.getLocation();

        if (!isSavedLocation(loc)) return false;

        BlockData currentData = block.getBlockData();
        String serializedEntry = serializeEntry(loc, currentData);

        if (serializedEntry.equals(savedEntries.get(loc))) return false;

        savedLocations.add(loc);
        savedBlockData.put(loc, currentData);
        savedEntries.put(loc, serializedEntry);

        return true;
    }

    /**
     * Example: a lever at 10,64,-3 in world gives "world,10,64,-3|" plus its data string plus
     * "|false". The forced flag is part of the string, so toggling it alone makes syncSavedState
     * see a change.
     */
    private String serializeEntry(Location loc, BlockData blockData) {
        boolean forcedCross = Boolean.TRUE.equals(forcedWireCrossState.get(loc));

        return loc.getWorld().getName()
                + "," + loc.getBlockX()
                + "," + loc.getBlockY()
                + "," + loc.getBlockZ()
                + "|" + blockData.getAsString()
                + "|" + forcedCross;
    }

    /**
     * Splitting on the first pipe isolates the coordinates from the block data, which has commas
     * of its own. The coordinate part must have exactly four comma fields, so a world name
     * containing a comma is rejected.
     */
    private Location deserializeLocation(String serializedEntry) {
        String[] parts = serializedEntry.split("\\|", 2);
        String[] coords = parts[0].split(",");

        if (coords.length != 4) return null;

        World world = Bukkit.getWorld(coords[0]);
        if (world == null) return null;

        try {
            return new Location(
                    world,
                    Integer.parseInt(coords[1]),
                    Integer.parseInt(coords[2]),
                    Integer.parseInt(coords[3])
            );
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The second pipe field is the block data string; text the server cannot parse returns null,
     * and loadIllusions skips the entry.
     */
    private BlockData deserializeBlockData(String serializedEntry) {
        String[] parts = serializedEntry.split("\\|", 3);
        if (parts.length < 2) return null;

        try {
            return Bukkit.createBlockData(parts[1]);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Entries without a third field read as not forced; parseBoolean also treats any text other
     * than true, in any case, as false.
     */
    private boolean deserializeWireForcedCross(String serializedEntry) {
        String[] parts = serializedEntry.split("\\|", 3);
        if (parts.length != 3) return false;

        return Boolean.parseBoolean(parts[2]);
    }

    /**
     * Trims and upper-cases the name, so " lever" becomes LEVER; AIR marks an unknown name for the
     * caller to skip.
     */
    private Material parseMaterial(String value) {
        try {
            return Material.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return Material.AIR;
        }
    }

    /**
     * Searches within one block of the block centre, then keeps only displays whose own position
     * falls in this exact block. Displays are removed when tagged or showing redstone wire, so
     * untagged wire displays go too; keepDisplayId spares one display.
     */
    private void removeStaleDisplaysAt(Location loc, UUID keepDisplayId) {
        Location searchCenter = loc.clone().add(0.5, 0.5, 0.5);

        loc.getWorld().getNearbyEntities(searchCenter, 1.0, 1.0, 1.0, entity -> entity instanceof BlockDisplay)
                .forEach(entity -> {
                    BlockDisplay display = (BlockDisplay) entity;

                    if (keepDisplayId != null && display.getUniqueId().equals(keepDisplayId)) return;

                    Location displayLocation = display.getLocation();
                    boolean sameBlock = displayLocation.getBlockX() == loc.getBlockX()
                            && displayLocation.getBlockY() == loc.getBlockY()
                            && displayLocation.getBlockZ() == loc.getBlockZ();

                    boolean managedDisplay = display.getScoreboardTags().contains(DISPLAY_TAG);
                    boolean legacyRedstoneDisplay = display.getBlock().getMaterial() == Material.REDSTONE_WIRE;

                    if (sameBlock && (managedDisplay || legacyRedstoneDisplay)) {
                        display.remove();
                    }
                });

        loc.getWorld().getNearbyEntities(searchCenter, 1.0, 1.0, 1.0, entity -> entity instanceof Interaction)
                .forEach(entity -> {
                    Interaction interaction = (Interaction) entity;

                    Location interactionLocation = interaction.getLocation();
                    boolean sameBlock = interactionLocation.getBlockX() == loc.getBlockX()
                            && interactionLocation.getBlockY() == loc.getBlockY()
                            && interactionLocation.getBlockZ() == loc.getBlockZ();

                    if (sameBlock) {
                        interaction.remove();
                    }
                });
    }

    /**
     * Clears entities at the block, writes the saved data without physics, records it and the
     * forced flag, then rebuilds the display through createFakeWaterlogged and refreshes it over
     * the next ticks.
     */
    private void restoreFakeWaterlogged(Location loc, BlockData blockData, boolean forcedCross) {
        removeStaleDisplaysAt(loc, null);

        Block block = loc.getBlock();
        block.setBlockData(blockData, false);

        savedBlockData.put(loc, blockData);
        savedEntries.put(loc, serializeEntry(loc, blockData));

        if (forcedCross) {
            forcedWireCrossState.put(loc, true);
        } else {
            forcedWireCrossState.remove(loc);
        }

        createFakeWaterlogged(block);
        updateHologramNowAndLater(block);
    }

    /**
     * Iterates a copy of the keys because removeIllusion and the respawn path both change the map.
     * Unloaded chunks are skipped; a block that is no longer a waterloggable material loses its
     * illusion; a dead display is dropped from the map so createFakeWaterlogged spawns a fresh
     * one.
     */
    private void tickIllusions() {
        for (Location loc : new HashSet<>(activeIllusions.keySet())) {
            if (!loc.getChunk().isLoaded()) continue;

            Block block = loc.getBlock();

            if (!isFakeWaterloggable(block.getType())) {
                removeIllusion(block);
                continue;
            }

            BlockDisplay display = activeIllusions.get(loc);

            if (display == null || display.isDead()) {
                activeIllusions.remove(loc);
                createFakeWaterlogged(block);
                continue;
            }

            // Otherwise the live display is kept, others at the block are cleared, and the saved
            // state, display data and fake water are brought up to date.
            removeStaleDisplaysAt(loc, display.getUniqueId());
            syncSavedStateAndPersist(block);
            display.setBlock(block.getBlockData());
            refreshFakeWater(loc);
        }
    }

    /**
     * Counts a position as tracked if it is saved or has a live display.
     */
    private boolean isSavedLocation(Location loc) {
        return savedLocations.contains(loc) || activeIllusions.containsKey(loc);
    }

    /**
     * Tagged displays count, and so do untagged ones showing a material this manager treats as
     * fake waterloggable.
     */
    private boolean isManagedOrRedstoneDisplay(BlockDisplay display) {
        return display.getScoreboardTags().contains(DISPLAY_TAG) || isFakeWaterloggable(display.getBlock().getMaterial());
    }

    /**
     * Rebuilds the desired flow from scratch each pass: every live position spreads as a level 0
     * source, then every plugin water block still present spreads from its level. Water no longer
     * wanted is removed before the new set is placed. The pass reschedules itself only while any
     * illusion is live.
     */
    private void simulateWaterFlowTick() {
        // Cleared first, so the scheduleWaterTick call at the end of this pass can queue the next
        // one.
        waterTickScheduled = false;

        Map<Location, Integer> nextFlow = new HashMap<>();

        for (Location sourceLoc : activeIllusions.keySet()) {
            spreadFrom(sourceLoc.getBlock(), 0, nextFlow);
        }

        for (Location loc : new HashSet<>(pluginFlowBlocks.keySet())) {
            Block block = loc.getBlock();

            // A plugin block that was removed or replaced is dropped from tracking instead of
            // spreading.
            if (block.getType() != Material.WATER || !(block.getBlockData() instanceof Levelled water)) {
                pluginFlowBlocks.remove(loc);
                continue;
            }

            // Takes the weaker of the recorded and actual levels, since a higher number is weaker
            // water. Example: recorded 2 and world level 3 give 3, so its neighbours get 4.
            int level = Math.max(pluginFlowBlocks.get(loc), water.getLevel());
            if (level <= 0) continue;

            spreadFrom(block, level, nextFlow);
        }

        removeStaleFlowBlocks(nextFlow.keySet());

        for (Map.Entry<Location, Integer> entry : nextFlow.entrySet()) {
            placeFlowWater(entry.getKey().getBlock(), entry.getValue());
        }

        if (!activeIllusions.isEmpty()) {
            scheduleWaterTick();
        }
    }

    private void scheduleWaterTick() {
        if (waterTickScheduled) return;

        waterTickScheduled = true;
        Bukkit.getScheduler().runTaskLater(plugin, this::simulateWaterFlowTick, WATER_TICK_RATE);
    }

    /**
     * Water drops straight down before it spreads sideways. Falling water, level 8 or above,
     * spreads as level 0 once it lands. Example: a source at 0 gives its neighbours 1, those give
     * 2, and a level 7 block spreads no further.
     */
    private void spreadFrom(Block block, int level, Map<Location, Integer> nextFlow) {
        Block below = block.getRelative(BlockFace.DOWN);

        // Level 8 marks falling water
        if (canFlowInto(below)) {
            addFlowTarget(nextFlow, below, 8);
            return;
        }

        int horizontalLevel = level >= 8 ? 0 : level;
        if (horizontalLevel >= MAX_FLOW_LEVEL) return;

        int nextLevel = horizontalLevel + 1;
        Set<BlockFace> directions = getFlowDirections(block);

        for (BlockFace face : directions) {
            Block target = block.getRelative(face);
            if (canFlowInto(target)) {
                addFlowTarget(nextFlow, target, nextLevel);
            }
        }
    }

    /**
     * Prefers the sides that lead to the nearest drop, keeping every side that ties for the
     * shortest distance. When no drop lies within the search limit, all open sides are used.
     */
    private Set<BlockFace> getFlowDirections(Block block) {
        Map<BlockFace, Integer> dropDistances = new HashMap<>();

        for (BlockFace face : HORIZONTAL_FACES) {
            Block target = block.getRelative(face);
            if (!canFlowInto(target)) continue;

            int distance = findDropDistance(target, face, 1, new HashSet<>());
            if (distance >= 0) {
                dropDistances.put(face, distance);
            }
        }

        if (!dropDistances.isEmpty()) {
            // The fallback in orElse is never used here, because the map is known to be non-empty.
            int minDistance = dropDistances.values().stream().min(Integer::compareTo).orElse(MAX_DROP_SEARCH_DISTANCE);
            Set<BlockFace> directions = new HashSet<>();

            for (Map.Entry<BlockFace, Integer> entry : dropDistances.entrySet()) {
                if (entry.getValue() == minDistance) {
                    directions.add(entry.getKey());
                }
            }

            return directions;
        }

        Set<BlockFace> directions = new HashSet<>();
        for (BlockFace face : HORIZONTAL_FACES) {
            if (canFlowInto(block.getRelative(face))) {
                directions.add(face);
            }
        }

        return directions;
    }

    /**
     * Walks open blocks depth first, never stepping back against the direction it came from, and
     * returns the step count to the nearest block with open space below it, or -1 past the limit.
     * Example: a target with air directly beneath returns 1. The visited set is shared by every
     * branch of one search.
     */
    private int findDropDistance(Block block, BlockFace flowDirection, int distance, Set<Location> visited) {
        if (distance > MAX_DROP_SEARCH_DISTANCE) return -1;
        if (!visited.add(block.getLocation())) return -1;

        if (canFlowInto(block.getRelative(BlockFace.DOWN))) {
            return distance;
        }

        int bestDistance = -1;

        for (BlockFace face : HORIZONTAL_FACES) {
            if (face == flowDirection.getOppositeFace()) continue;

            Block next = block.getRelative(face);
            if (!canFlowInto(next)) continue;

            int candidateDistance = findDropDistance(next, face, distance + 1, visited);
            if (candidateDistance >= 0 && (bestDistance < 0 || candidateDistance < bestDistance)) {
                bestDistance = candidateDistance;
            }
        }

        return bestDistance;
    }

    /**
     * Keeps the strongest (lowest) level when several sources reach the same block. Example: an
     * entry of 8 from falling water is replaced when a sideways level of 3 arrives.
     */
    private void addFlowTarget(Map<Location, Integer> nextFlow, Block block, int level) {
        Location loc = block.getLocation();
        Integer existingLevel = nextFlow.get(loc);

        if (existingLevel == null || level < existingLevel) {
            nextFlow.put(loc, level);
        }
    }

    /**
     * Water already present at an equal or stronger level is only recorded, not rewritten.
     * Otherwise a breakable block is broken with drops and replaced by water, its level clamped to
     * the maximum the block data allows.
     */
    private boolean placeFlowWater(Block block, int level) {
        if (!canStartSideFlow(block)) return false;

        if (block.getType() == Material.WATER && block.getBlockData() instanceof Levelled existingWater) {
            if (existingWater.getLevel() <= level) {
                pluginFlowBlocks.put(block.getLocation(), existingWater.getLevel());
                return true;
            }
        }

        if (block.getType() != Material.AIR && block.getType() != Material.WATER) {
            block.breakNaturally();
        }

        Levelled water = (Levelled) Material.WATER.createBlockData();
        water.setLevel(Math.min(level, water.getMaximumLevel()));
        block.setBlockData(water, true);

        pluginFlowBlocks.put(block.getLocation(), level);
        return true;
    }

    /**
     * Turns plugin water that the new pass no longer wants into air, and only if that block is
     * still water.
     */
    private void removeStaleFlowBlocks(Set<Location> desiredFlow) {
        for (Location loc : new HashSet<>(pluginFlowBlocks.keySet())) {
            if (desiredFlow.contains(loc)) continue;

            Block block = loc.getBlock();
            if (block.getType() == Material.WATER) {
                block.setType(Material.AIR, true);
            }

            pluginFlowBlocks.remove(loc);
        }
    }

    private boolean canStartSideFlow(Block block) {
        return canFlowInto(block);
    }

    /**
     * Flow may enter air, water, or any water-breakable material that is not fake waterloggable.
     */
    private boolean canFlowInto(Block block) {
        Material type = block.getType();
        if (type == Material.AIR || type == Material.WATER) return true;

        return isWaterBreakable(type);
    }

    /**
     * Fake-waterloggable materials are excluded, so the flow pass never breaks the components it
     * flows out of.
     */
    public boolean isWaterBreakable(Material type) {
        if (isFakeWaterloggable(type)) return false;

        return isWaterBreakableVanillaMaterial(type);
    }

    /**
     * Combines name-suffix checks, which cover whole families such as every button, carpet, sign
     * and rail, with a list of single materials.
     */
    public boolean isWaterBreakableVanillaMaterial(Material type) {
        String name = type.name();

        return name.endsWith("_BUTTON")
                || name.endsWith("_CARPET")
                || name.endsWith("_PRESSURE_PLATE")
                || name.endsWith("_SIGN")
                || name.endsWith("_WALL_SIGN")
                || name.endsWith("_HANGING_SIGN")
                || name.endsWith("_WALL_HANGING_SIGN")
                || name.endsWith("_SAPLING")
                || name.endsWith("_TORCH")
                || name.endsWith("_RAIL")

                || type == Material.LEVER
                || type == Material.TRIPWIRE
                || type == Material.TRIPWIRE_HOOK
                || type == Material.REDSTONE_TORCH
                || type == Material.REDSTONE_WALL_TORCH
                || type == Material.REPEATER
                || type == Material.COMPARATOR
                || type == Material.REDSTONE_WIRE

                || type == Material.LADDER
                || type == Material.VINE
                || type == Material.SHORT_GRASS
                || type == Material.TALL_GRASS
                || type == Material.DEAD_BUSH
                || type == Material.FERN
                || type == Material.LARGE_FERN
                || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS
                || type == Material.SNOW;
    }

    /**
     * Moves the player's watch from the previous block to the new one; repeating the same target
     * changes nothing. Glow switches on when a block gains its first watcher and off when it loses
     * its last.
     */
    public void playerLooksAt(UUID playerId, Location loc) {
        Location previousTarget = playersLookingAtMap.put(playerId, loc);

        if (previousTarget != null && previousTarget.equals(loc)) {
            return;
        }

        if (previousTarget != null) {
            removeWatcher(previousTarget, playerId);
        }

        addWatcher(loc, playerId);
    }

    /**
     * Clears the player's target and, if there was one, removes them from that block's watchers.
     */
    public void playerLooksAway(UUID playerId) {
        Location previousTarget = playersLookingAtMap.remove(playerId);

        if (previousTarget != null) {
            removeWatcher(previousTarget, playerId);
        }
    }

    /**
     * Only the change from no watchers to one turns the glow on; further watchers leave it as it
     * is.
     */
    private void addWatcher(Location loc, UUID playerId) {
        Set<UUID> watchers = playersLookingAtLocationMap.computeIfAbsent(loc, k -> new HashSet<>());
        boolean wasEmpty = watchers.isEmpty();

        watchers.add(playerId);

        if (wasEmpty) {
            setMainDisplayGlowing(loc, true);
        }
    }

    /**
     * Removes the empty set as well as switching the glow off, so the map holds only blocks that
     * are being watched.
     */
    private void removeWatcher(Location loc, UUID playerId) {
        Set<UUID> watchers = playersLookingAtLocationMap.get(loc);

        if (watchers == null) return;

        watchers.remove(playerId);

        if (watchers.isEmpty()) {
            playersLookingAtLocationMap.remove(loc);
            setMainDisplayGlowing(loc, false);
        }
    }

    /**
     * Does nothing for blocks without a live display.
     */
    private void setMainDisplayGlowing(Location loc, boolean glowing) {
        BlockDisplay display = activeIllusions.get(loc);

        if (display == null || display.isDead()) return;

        display.setGlowing(glowing);
    }

    /**
     * Recomputes the glow from the current watchers; createFakeWaterlogged uses this when it
     * reuses an existing display.
     */
    private void refreshMainGlow(Location loc) {
        Set<UUID> watchers = playersLookingAtLocationMap.get(loc);
        setMainDisplayGlowing(loc, watchers != null && !watchers.isEmpty());
    }

    /**
     * Reflectively calls getHandle on the entity and then setGlowColorOverride on the result. If
     * either method is missing or fails, the exception is swallowed and the default glow colour
     * stays.
     */
    private void setGlowColorNms(Entity entity, int argb) {
        try {
            Object handle = entity.getClass().getMethod("getHandle").invoke(entity);
            handle.getClass().getMethod("setGlowColorOverride", int.class).invoke(handle, argb);
        } catch (Exception ignored) {
        }
    }

    /**
     * Record equality and hash code come from all four fields, so a key built again from the same
     * world name and coordinates finds the stored one.
     */
    private record ClientBlockKey(String worldName, int x, int y, int z) {
    }
}
