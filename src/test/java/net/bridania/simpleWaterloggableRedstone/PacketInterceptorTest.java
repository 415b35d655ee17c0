/*
 * Checks the per-player packet handler that makes a client see water at illusion positions. It
 * covers single-block and section updates, adding the handler on join and removing it on quit and
 * stop, and masking in a world the player has just entered. The handler's presence shows as MASK
 * in a player's info.
 */
package net.bridania.simpleWaterloggableRedstone;

import static net.bridania.simpleWaterloggableRedstone.StandIn.has;
import static net.bridania.simpleWaterloggableRedstone.StandIn.lacks;

import org.junit.jupiter.api.Test;

class PacketInterceptorTest extends StandInTest {
    private static final String MASK = "simple_waterloggable_redstone_mask";
    private static final String WATER = "client of alice: minecraft:water[level=0]";

    @Test
    void blockAndSectionUpdatesShowWaterAtIllusionsOnly() {
        // Negative coordinates, so that the section unpacking is checked below zero too.
        server.run("setblock -3 64 -2 minecraft:repeater", "setblock -5 64 -2 minecraft:repeater",
                "use alice -3 64 -2 up water_bucket", "use alice -5 64 -2 up water_bucket", "tick 40");

        // One click sends a single block update, and the world holds delay 2 while alice's client
        // is sent water.
        String single = server.run("use alice -3 64 -2 up hand", "tick", "info -3 64 -2");
        has(single, "world -3 64 -2: minecraft:repeater[delay=2", WATER);
        // A block update away from any illusion reaches the client unchanged.
        has(server.run("setblock -3 65 -2 minecraft:stone", "tick", "info -3 65 -2"), "client of alice: minecraft:stone");

        // Three changes in one tick are expected to form a section update, in which both illusions
        // are masked while the stone passes through.
        String section = server.run("use alice -3 64 -2 up hand", "use alice -5 64 -2 up hand",
                "setblock -7 65 -2 minecraft:stone", "tick", "info -3 64 -2", "info -5 64 -2", "info -7 65 -2");
        has(section, "world -3 64 -2: minecraft:repeater[delay=3", "world -5 64 -2: minecraft:repeater[delay=2",
                "client of alice: minecraft:stone");
        lacks(section, "client of alice: minecraft:repeater");
    }

    @Test
    void quittingDropsTheHandlerAndChangingWorldMasksTheNewWorld() {
        has(server.run("join bob", "info bob"), MASK);
        lacks(server.run("quit bob", "info bob"), MASK);

        server.run("move alice 0.5 64 0.5 0 0 nether", "place alice 2 64 0 minecraft:repeater",
                "use alice 2 64 0 up water_bucket", "tick 40");
        // After the world change, alice's client is sent water at an illusion in the nether too.
        has(server.run("use alice 2 64 0 up hand", "tick", "info 2 64 0 nether"),
                "block nether 2 64 0: minecraft:repeater[delay=2", "client of alice: minecraft:water[level=0]");
    }

    @Test
    void stopRemovesTheHandlers() {
        has(server.run("info alice"), MASK);
        // After stop the handler is gone from alice's connection.
        lacks(server.run("stop", "info alice"), MASK);
    }
}
