// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;
import standin.entity.CraftPlayer;

/**
 * A plain in-memory host: loads one plugin as Paper does and reads console lines that stand for
 * what admins, players and the game do. There is no redstone, fluid or physics engine.
 */
public class StandInServer implements Server {
    private final File workDir;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, CraftPlayer> players = new HashMap<>();
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this::report);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, String> commandUsages = new HashMap<>();
    private final CommandSender console = message -> print(message.replaceAll("\u00a7.", ""));
    private JavaPlugin plugin;

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        world("world");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stand-in.jar <plugin jar or classes folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        server.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Reads plugin.yml, lets its paper-plugin-loader build the classpath, then makes the plugin's
     * class loader, enables the plugin and registers its commands.
     */
    @SuppressWarnings("unchecked")
    public void load(File pluginFile) throws IOException {
        URL url = pluginFile.toURI().toURL();
        List<URL> classpath = new ArrayList<>(List.of(url));
        Map<String, Object> description;
        try (URLClassLoader bootstrap = new URLClassLoader(new URL[]{url}, getClass().getClassLoader());
             InputStream in = bootstrap.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
            String loaderName = (String) description.get("paper-plugin-loader");
            if (loaderName != null) {
                Constructor<?> constructor = bootstrap.loadClass(loaderName).getDeclaredConstructor();
                constructor.setAccessible(true);
                ((PluginLoader) constructor.newInstance()).classloader(new PluginClasspathBuilder() {
                    @Override
                    public PluginClasspathBuilder addLibrary(Path library) {
                        try {
                            classpath.add(library.toUri().toURL());
                        } catch (MalformedURLException e) {
                            throw new IllegalArgumentException(e);
                        }
                        return this;
                    }
                });
                print("[Server] " + loaderName + " built the classpath: " + (classpath.size() - 1) + " libraries");
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the plugin loader", e);
        }
        String name = (String) description.get("name");
        ClassLoader loader = new URLClassLoader(classpath.toArray(URL[]::new), getClass().getClassLoader());
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the plugin's main class", e);
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(workDir, "plugins/" + name), logger);
        print("[Server] Enabling " + name);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            // The plugin stays loaded and its commands still run after a failed onEnable, unlike
            // Paper, which disables a plugin whose onEnable throws.
            report(e);
        }
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        if (commands != null) {
            commands.forEach((command, options) -> commandUsages.put(command.toLowerCase(Locale.ROOT),
                    options == null ? null : (String) options.get("usage")));
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!handle(line)) return;
        }
        handle("stop");
    }

    /**
     * Runs one console line; false once the server has stopped.
     */
    public boolean handle(String line) {
        String[] t = line.trim().split("\\s+");
        String command = t[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        try {
            switch (command) {
                case "" -> { }
                case "stop" -> {
                    try {
                        plugin.onDisable();
                    } catch (RuntimeException e) {
                        report(e);
                    }
                    print("[Server] Stopped");
                    return false;
                }
                case "tick" -> tick(t.length > 1 ? Integer.parseInt(t[1]) : 1);
                case "tab" -> {
                    String[] raw = line.stripLeading().split(" ", -1);
                    String name = raw[1].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
                    if (!commandUsages.containsKey(name)) throw new IllegalArgumentException("Unknown command: " + name);
                    // A null result is printed as null, whereas Paper falls back to completing
                    // with the names of online players.
                    print(String.valueOf(plugin.onTabComplete(console, new Command(name), name,
                            Arrays.copyOfRange(raw, 2, raw.length))));
                }
                case "setblock" -> block(world("world"), t, 1).setBlockData(Bukkit.createBlockData(t[4]), true);
                case "gamemode" -> player(t[1]).setGameMode(GameMode.valueOf(t[2].toUpperCase(Locale.ROOT)));
                case "join" -> join(t[1]);
                case "quit" -> {
                    CraftPlayer player = player(t[1]);
                    call(new PlayerQuitEvent(player));
                    online.remove(player.getName());
                }
                case "move" -> move(player(t[1]), t);
                case "use" -> use(player(t[1]), t);
                case "place" -> {
                    CraftPlayer player = player(t[1]);
                    Block block = block(player.getWorld(), t, 2);
                    BlockState replaced = block.getState();
                    block.setBlockData(Bukkit.createBlockData(t[5]), true);
                    if (call(new BlockPlaceEvent(block, replaced, player)).isCancelled()) replaced.update(true, false);
                }
                case "break" -> {
                    CraftPlayer player = player(t[1]);
                    Block block = block(player.getWorld(), t, 2);
                    // The block only turns to air, with no items or experience dropped, unlike
                    // Paper, where an uncancelled break also drops the block's items.
                    if (!call(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR, true);
                }
                case "load" -> {
                    Dispenser dispenser = dispenser(block(world("world"), t, 1));
                    dispenser.getInventory().addItem(new ItemStack(material(t[4]),
                            t.length > 5 ? Integer.parseInt(t[5]) : 1));
                    print("dispenser holds " + dispenser.getInventory());
                }
                case "dispense" -> {
                    Block block = block(world("world"), t, 1);
                    Inventory inventory = dispenser(block).getInventory();
                    ItemStack first = null;
                    for (int slot = 0; first == null && slot < inventory.getSize(); slot++) {
                        first = inventory.getItem(slot);
                    }
                    if (first == null) throw new IllegalArgumentException("The dispenser is empty");
                    // Only the event is fired: the item stays in the dispenser and nothing is
                    // thrown out, cancelled or not, unlike Paper, which dispenses and removes the
                    // item when the event is not cancelled.
                    call(new BlockDispenseEvent(block, new ItemStack(first.getType())));
                }
                case "flow" -> {
                    Block block = block(world("world"), t, 1);
                    call(new BlockFromToEvent(block, block.getRelative(face(t[4]))));
                }
                case "fluid" -> {
                    Block block = block(world("world"), t, 1);
                    BlockData data = Bukkit.createBlockData(t[4]);
                    if (!call(new FluidLevelChangeEvent(block, data)).isCancelled()) block.setBlockData(data, true);
                }
                case "physics" -> call(new BlockPhysicsEvent(block(world("world"), t, 1)));
                case "redstone" -> {
                    // The two currents are only checked as integers and are not passed on, whereas
                    // Bukkit's BlockRedstoneEvent carries the old and new current and lets
                    // handlers change the new one.
                    Integer.parseInt(t[4]);
                    Integer.parseInt(t[5]);
                    call(new BlockRedstoneEvent(block(world("world"), t, 1)));
                }
                case "summon" -> {
                    Block block = block(world(t.length > 5 ? t[5] : "world"), t, 1);
                    if (t[4].equalsIgnoreCase("interaction")) {
                        block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), Interaction.class, e -> { });
                    } else {
                        BlockData data = Bukkit.createBlockData(t[4]);
                        block.getWorld().spawn(block.getLocation(), BlockDisplay.class, e -> e.setBlock(data));
                    }
                    print("summoned " + t[4] + " at " + t[1] + " " + t[2] + " " + t[3]);
                }
                case "chunk" -> call(new ChunkLoadEvent(new Chunk(world(t.length > 3 ? t[3] : "world"),
                        Integer.parseInt(t[1]), Integer.parseInt(t[2]))));
                case "info" -> {
                    if (t.length == 2) {
                        info(player(t[1]));
                    } else {
                        info(block(world(t.length > 4 ? t[4] : "world"), t, 1));
                    }
                }
                default -> {
                    if (!commandUsages.containsKey(command)) {
                        print("Unknown command: " + line.trim());
                    } else if (!plugin.onCommand(console, new Command(command), command,
                            Arrays.copyOfRange(t, 1, t.length)) && commandUsages.get(command) != null) {
                        print(commandUsages.get(command).replace("<command>", command));
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Error: missing arguments in: " + line.trim());
        } catch (RuntimeException e) {
            print("Error: " + e.getMessage());
        }
        return true;
    }

    /**
     * Runs the due tasks of each tick, then sends each world's block changes to its players.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick(this::report);
            for (World world : worlds.values()) {
                List<Block> changes = world.takeChanges();
                if (changes.isEmpty()) continue;
                for (CraftPlayer player : online.values()) {
                    if (player.getWorld() == world) player.sendChanges(changes);
                }
            }
        }
    }

    private void join(String name) {
        if (online.containsKey(name)) throw new IllegalArgumentException(name + " is online already");
        CraftPlayer player = players.computeIfAbsent(name, n -> {
            CraftPlayer created = new CraftPlayer(this, n);
            created.teleport(new Location(world("world"), 0.5, 64, 0.5));
            return created;
        });
        player.connect();
        online.put(name, player);
        call(new PlayerJoinEvent(player));
    }

    private void move(CraftPlayer player, String[] t) {
        Location from = player.getLocation();
        World world = t.length > 7 ? world(t[7]) : from.getWorld();
        Location to = new Location(world, Double.parseDouble(t[2]), Double.parseDouble(t[3]),
                Double.parseDouble(t[4]), t.length > 6 ? Float.parseFloat(t[5]) : from.getYaw(),
                t.length > 6 ? Float.parseFloat(t[6]) : from.getPitch());
        player.teleport(to);
        if (world != from.getWorld()) {
            player.resendChunks();
            call(new PlayerChangedWorldEvent(player));
            return;
        }
        player.setVelocity(new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()));
        if (from.getBlockX() >> 4 != to.getBlockX() >> 4 || from.getBlockZ() >> 4 != to.getBlockZ() >> 4) {
            player.resendChunks();
        }
        if (call(new PlayerMoveEvent(player, from, to)).isCancelled()) player.teleport(from);
    }

    /**
     * The player turns to the centre of the clicked face and right-clicks it with the main hand.
     */
    private void use(CraftPlayer player, String[] t) {
        Block block = block(player.getWorld(), t, 2);
        BlockFace face = face(t[5]);
        ItemStack item = t[6].equalsIgnoreCase("hand") ? null : new ItemStack(material(t[6]));
        player.getInventory().setItemInMainHand(item);
        Location point = block.getLocation().add(0.5 + face.getModX() * 0.5, 0.5 + face.getModY() * 0.5,
                0.5 + face.getModZ() * 0.5);
        Location at = player.getLocation();
        Location eye = player.getEyeLocation();
        double dx = point.getX() - eye.getX();
        double dy = point.getY() - eye.getY();
        double dz = point.getZ() - eye.getZ();
        player.teleport(new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(),
                (float) Math.toDegrees(Math.atan2(-dx, dz)), (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz)))));
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, face,
                EquipmentSlot.HAND, point);
        // As on Paper, a spectator's click reaches the plugins cancelled (the block's use denied), and uses no item.
        boolean spectator = player.getGameMode() == GameMode.SPECTATOR;
        event.setCancelled(spectator);
        call(event);
        if (item == null || spectator || event.useItemInHand() == Event.Result.DENY) return;
        // Whether the bucket event is cancelled is ignored: no water is placed or taken and the
        // item in hand stays as it is, unlike Paper, which does both unless the event is
        // cancelled.
        if (item.getType() == Material.WATER_BUCKET) {
            call(new PlayerBucketEmptyEvent(player, block, face, Material.WATER_BUCKET, EquipmentSlot.HAND));
        } else if (item.getType() == Material.BUCKET) {
            call(new PlayerBucketFillEvent(player, block, face, EquipmentSlot.HAND));
        }
    }

    private void info(Block block) {
        BlockState state = block.getState();
        print("block " + block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ()
                + ": " + state.getBlockData().getAsString()
                + (state instanceof Dispenser dispenser ? " holding " + dispenser.getInventory() : ""));
        for (Entity entity : block.getWorld().getEntities()) {
            if (!entity.getLocation().getBlock().equals(block)) continue;
            String kind = entity.getClass().getSimpleName();
            switch (entity) {
                case BlockDisplay display -> {
                    int colour = display.getHandle().getGlowColorOverride();
                    print("  " + kind + " showing " + display.getBlock().getAsString()
                            + (display.isGlowing() ? " glowing" : "")
                            + (colour == -1 ? "" : " colour %08X".formatted(colour)) + " tags " + display.getScoreboardTags());
                }
                case Interaction interaction -> print("  " + kind + " " + interaction.getInteractionWidth() + "x"
                        + interaction.getInteractionHeight());
                case Item item -> print("  " + kind + " " + item.getItemStack());
                default -> print("  " + kind);
            }
        }
        for (CraftPlayer player : online.values()) {
            if (player.getWorld() == block.getWorld()) {
                print("  client of " + player.getName() + ": " + player.getClientBlock(block).getAsString());
            }
        }
    }

    private void info(CraftPlayer player) {
        print(player.getName() + (online.containsKey(player.getName()) ? "" : " (offline)") + " at "
                + player.getLocation() + ", " + player.getGameMode() + ", allow-flight " + player.getAllowFlight()
                + ", flying " + player.isFlying() + ", velocity " + player.getVelocity() + ", main hand "
                + player.getInventory().getItemInMainHand() + ", handlers " + player.getHandlerNames());
    }

    /**
     * Fires the event and prints whether it was cancelled.
     */
    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        print(event.getClass().getSimpleName() + (event instanceof Cancellable c
                ? (c.isCancelled() ? ": cancelled" : ": not cancelled") : ": fired"));
        return event;
    }

    private Block block(World world, String[] t, int index) {
        return world.getBlockAt(Integer.parseInt(t[index]), Integer.parseInt(t[index + 1]),
                Integer.parseInt(t[index + 2]));
    }

    private Dispenser dispenser(Block block) {
        if (block.getState() instanceof Dispenser dispenser) return dispenser;
        throw new IllegalArgumentException("No dispenser there");
    }

    private static BlockFace face(String name) {
        return BlockFace.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static Material material(String name) {
        return Material.valueOf(name.replaceFirst("^minecraft:", "").toUpperCase(Locale.ROOT));
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    private World world(String name) {
        // Console commands create any named world on first mention, whereas on Paper a world
        // exists only once it has been loaded or created.
        return worlds.computeIfAbsent(name, n -> new World(this, n));
    }

    private void report(Throwable error) {
        print("[Server] Error: " + error);
        error.printStackTrace(out);
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Collection<CraftPlayer> getOnlinePlayers() {
        // A snapshot copy that won't follow later joins or quits, unlike Paper, whose
        // online-player collection is a live unmodifiable view.
        return List.copyOf(online.values());
    }
}
