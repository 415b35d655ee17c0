/*
 * Bukkit plugin entry point that builds one WaterloggedRedstoneManager and shares it with every
 * listener and the client packet interceptor, so they all see the same state. Enabling runs in a
 * set order: config, manager, listener registration, then loading illusions, starting the updater
 * and injecting the interceptor into players already online. Disabling saves and removes illusions
 * and detaches the interceptor. The single command reports how a config reload changed the set of
 * fake-waterloggable materials, or lists the current set.
 */
package net.bridania.simpleWaterloggableRedstone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bridania.simpleWaterloggableRedstone.listeners.ClientWaterPacketInterceptor;
import net.bridania.simpleWaterloggableRedstone.listeners.PlayerIllusionListener;
import net.bridania.simpleWaterloggableRedstone.listeners.RedstonePhysicsListener;
import net.bridania.simpleWaterloggableRedstone.listeners.WaterFlowListener;
import net.bridania.simpleWaterloggableRedstone.manager.WaterloggedRedstoneManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class SimpleWaterloggableRedstone extends JavaPlugin {
    private WaterloggedRedstoneManager waterloggedManager;
    private ClientWaterPacketInterceptor clientWaterPacketInterceptor;

    @Override
    public void onEnable() {
        // Writes the bundled default config only when no config file exists yet, so it is in place
        // before the manager is built.
        saveDefaultConfig();

        this.waterloggedManager = new WaterloggedRedstoneManager(this);
        // The interceptor receives the same manager instance the listeners get, so its masking
        // checks and the listeners' updates work on shared state.
        this.clientWaterPacketInterceptor = new ClientWaterPacketInterceptor(this, this.waterloggedManager);

        getServer().getPluginManager().registerEvents(new WaterFlowListener(this.waterloggedManager), this);
        getServer().getPluginManager().registerEvents(new RedstonePhysicsListener(this.waterloggedManager), this);
        getServer().getPluginManager().registerEvents(new PlayerIllusionListener(this.waterloggedManager), this);
        getServer().getPluginManager().registerEvents(this.clientWaterPacketInterceptor, this);

        // These steps run only after every listener is registered; start() then injects players
        // who were already online when the plugin enabled.
        this.waterloggedManager.loadIllusions();
        this.waterloggedManager.startUpdater();
        this.clientWaterPacketInterceptor.start();

        getLogger().info("SimpleWaterloggableRedstone activated!");
    }

    @Override
    public void onDisable() {
        // The fields stay null if onEnable failed before assigning them, and Bukkit can still call
        // onDisable in that case.
        if (this.waterloggedManager != null) {
            this.waterloggedManager.saveIllusions();
            this.waterloggedManager.removeAllIllusions();
        }

        if (this.clientWaterPacketInterceptor != null) {
            this.clientWaterPacketInterceptor.stop();
        }

        getLogger().info("Cleaning fake redstone wire blocks...");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, Command command, @NotNull String label, String[] args) {
        // Returning false makes Bukkit send the usage text from plugin.yml; this handler only
        // answers its own command name.
        if (!command.getName().equalsIgnoreCase("simplewaterloggableredstone")) {
            return false;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Snapshots are taken before and after the reload and compared as sets, for example
            // before {A,B} and after {B,C} give added {C}, removed {A} and unchanged {B}.
            Set<Material> before = new HashSet<>(this.waterloggedManager.getFakeWaterloggableBlocks());
            reloadConfig();
            this.waterloggedManager.reloadFakeWaterloggableBlocks();
            Set<Material> after = new HashSet<>(this.waterloggedManager.getFakeWaterloggableBlocks());

            Set<Material> added = new HashSet<>(after);
            added.removeAll(before);

            Set<Material> removed = new HashSet<>(before);
            removed.removeAll(after);

            Set<Material> unchanged = new HashSet<>(after);
            unchanged.retainAll(before);

            sender.sendMessage(ChatColor.GOLD + "SimpleWaterloggableRedstone reload:");
            // All three sets are empty only when the configured set was empty both before and
            // after the reload.
            if (added.isEmpty() && removed.isEmpty() && unchanged.isEmpty()) {
                sender.sendMessage(ChatColor.WHITE + "No fake-waterloggable blocks configured.");
                return true;
            }

            // Each group prints in HashSet iteration order, so names are not sorted.
            for (Material material : added) {
                sender.sendMessage(ChatColor.GREEN + "+ " + material.name());
            }
            for (Material material : removed) {
                sender.sendMessage(ChatColor.RED + "- " + material.name());
            }
            for (Material material : unchanged) {
                sender.sendMessage(ChatColor.WHITE + "= " + material.name());
            }
            return true;
        }

        // Lists the manager's current set without reloading anything.
        if (args.length == 1 && args[0].equalsIgnoreCase("actual")) {
            sender.sendMessage(ChatColor.GOLD + "Current fake-waterlogged blocks:");
            for (Material material : this.waterloggedManager.getFakeWaterloggableBlocks()) {
                sender.sendMessage(ChatColor.WHITE + "- " + material.name());
            }
            return true;
        }

        // Any other argument count or word ends here; returning true stops Bukkit from adding its
        // own usage message.
        sender.sendMessage("Usage: /" + label + " reload|actual");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, Command command, @NotNull String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("simplewaterloggableredstone")) {
            return Collections.emptyList();
        }

        // Suggestions are offered only for the first argument, by lowercase prefix: "RE" becomes
        // "re" and matches "reload", and an empty argument matches both words.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if ("reload".startsWith(args[0].toLowerCase())) {
                suggestions.add("reload");
            }
            if ("actual".startsWith(args[0].toLowerCase())) {
                suggestions.add("actual");
            }
            return suggestions;
        }

        return Collections.emptyList();
    }
}
