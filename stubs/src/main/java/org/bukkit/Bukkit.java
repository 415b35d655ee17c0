// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInBlockData;

/**
 * Static access to the running server, which sets itself here.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * Throws IllegalArgumentException for text that does not parse.
     */
    public static BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }
}
