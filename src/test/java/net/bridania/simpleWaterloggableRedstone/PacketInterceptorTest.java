package net.bridania.simpleWaterloggableRedstone;

import static net.bridania.simpleWaterloggableRedstone.StandIn.has;
import static net.bridania.simpleWaterloggableRedstone.StandIn.lacks;

import org.junit.jupiter.api.Test;

class PacketInterceptorTest extends StandInTest {
    private static final String MASK = "simple_waterloggable_redstone_mask";
    private static final String WATER = "client of alice: minecraft:water[level=0]";

    @Test
    void blockAndSectionUpdatesShowWaterAtIllusionsOnly() {
        server.run("setblock 2 64 0 minecraft:repeater", "setblock 4 64 0 minecraft:repeater",
                "use alice 2 64 0 up water_bucket", "use alice 4 64 0 up water_bucket", "tick 40");

        String single = server.run("use alice 2 64 0 up hand", "tick", "info 2 64 0");
        has(single, "world 2 64 0: minecraft:repeater[delay=2", WATER);
        has(server.run("setblock 2 65 0 minecraft:stone", "tick", "info 2 65 0"), "client of alice: minecraft:stone");

        String section = server.run("use alice 2 64 0 up hand", "use alice 4 64 0 up hand",
                "setblock 6 65 0 minecraft:stone", "tick", "info 2 64 0", "info 4 64 0", "info 6 65 0");
        has(section, "world 2 64 0: minecraft:repeater[delay=3", "world 4 64 0: minecraft:repeater[delay=2",
                "client of alice: minecraft:stone");
        lacks(section, "client of alice: minecraft:repeater");
    }

    @Test
    void quittingDropsTheHandlerAndChangingWorldMasksTheNewWorld() {
        has(server.run("join bob", "info bob"), MASK);
        lacks(server.run("quit bob", "info bob"), MASK);

        server.run("move alice 0.5 64 0.5 0 0 nether", "place alice 2 64 0 minecraft:repeater",
                "use alice 2 64 0 up water_bucket", "tick 40");
        has(server.run("use alice 2 64 0 up hand", "tick", "info 2 64 0 nether"),
                "block nether 2 64 0: minecraft:repeater[delay=2", "client of alice: minecraft:water[level=0]");
    }

    @Test
    void stopRemovesTheHandlers() {
        has(server.run("info alice"), MASK);
        lacks(server.run("stop", "info alice"), MASK);
    }
}
