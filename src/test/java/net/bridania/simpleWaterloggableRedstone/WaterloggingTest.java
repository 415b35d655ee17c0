/*
 * Checks how water gets into and out of fake-waterloggable blocks and how it acts around them.
 * Buckets and dispensers fill and empty the illusion, and redstone is placed into water. The tests
 * also cover flow and level changes beside the illusion, and breaking the block or its floor. Each
 * test starts from StandInTest's server with alice online.
 */
package net.bridania.simpleWaterloggableRedstone;

import static net.bridania.simpleWaterloggableRedstone.StandIn.has;
import static net.bridania.simpleWaterloggableRedstone.StandIn.lacks;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class WaterloggingTest extends StandInTest {
    /**
     * This is the full state of a freshly set repeater, as both info and the data file print it.
     */
    private static final String REPEATER = "minecraft:repeater[delay=1,facing=north,locked=false,powered=false]";
    private static final String DISPLAY = "BlockDisplay showing ";
    private static final String WATER = "client of alice: minecraft:water[level=0]";

    @Test
    void bucketsFillAndEmptyTheIllusion() {
        server.run("setblock 2 64 0 minecraft:repeater", "setblock 2 64 2 minecraft:lever[face=floor]",
                "join bob", "gamemode bob creative");
        // The pour is cancelled at the interact event, and alice's info then shows no bucket-empty
        // event.
        has(server.run("use alice 2 64 0 up water_bucket"), "PlayerInteractEvent: cancelled");
        lacks(server.run("info alice"), "PlayerBucketEmptyEvent");
        has(server.run("info 2 64 0"), DISPLAY + REPEATER + " colour 20333333 tags [simple_waterloggable_redstone]", WATER);
        // In survival the water bucket becomes an empty bucket, while creative bob keeps his full
        // bucket.
        has(server.run("info alice"), "main hand BUCKET x1");
        has(server.data(), "world,2,64,0|" + REPEATER + "|false");

        has(server.run("use bob 2 64 2 up water_bucket", "info 2 64 2", "info bob"),
                DISPLAY + "minecraft:lever", "main hand WATER_BUCKET x1");

        // The click also steps the delay, as an empty hand would.
        has(server.run("use alice 2 64 0 up bucket"), "PlayerInteractEvent: cancelled");
        String info = server.run("info 2 64 0");
        lacks(info, DISPLAY);
        // With the display gone, alice's client is sent the real repeater, now at delay 2.
        has(info, "client of alice: " + REPEATER.replace("delay=1", "delay=2"));
        has(server.run("info alice"), "main hand WATER_BUCKET x1");
        lacks(server.data(), "world,2,64,0");

        // Poured onto the stone below, the water lands in the repeater.
        has(server.run("use alice 2 63 0 up water_bucket"), "PlayerBucketEmptyEvent: cancelled");
        has(server.run("info 2 64 0"), DISPLAY, WATER);

        // A spectator's click reaches the plugin cancelled, so it pours no water.
        server.run("setblock 2 64 4 minecraft:repeater", "gamemode bob spectator", "use bob 2 64 4 up water_bucket");
        lacks(server.run("info 2 64 4"), DISPLAY);
    }

    @Test
    void dispenserFillsAndEmptiesTheBlockItFaces() {
        server.run("setblock 0 64 5 minecraft:comparator", "setblock 0 64 6 minecraft:dispenser[facing=north]",
                "load 0 64 6 water_bucket");
        // Facing north, the dispenser at 0 64 6 targets 0 64 5, so its water bucket fills the
        // comparator there.
        has(server.run("dispense 0 64 6"), "BlockDispenseEvent: cancelled");
        has(server.run("info 0 64 5"), DISPLAY + "minecraft:comparator");
        // One tick later the dispenser holds the emptied bucket, which the second dispense uses to
        // take the water back.
        has(server.run("tick", "info 0 64 6"), "holding [BUCKET x1]");
        has(server.run("dispense 0 64 6"), "BlockDispenseEvent: cancelled");
        lacks(server.run("tick", "info 0 64 5"), DISPLAY);
        has(server.run("info 0 64 6"), "holding [WATER_BUCKET x1]");
    }

    @Test
    void redstonePlacedIntoSourceWaterOnly() {
        // Only the source block, which has no level, gets an illusion, and the level 2 water does
        // not.
        server.run("setblock 3 64 3 minecraft:water", "setblock 5 64 3 minecraft:water[level=2]",
                "place alice 3 64 3 minecraft:redstone_wire", "place alice 5 64 3 minecraft:redstone_wire");
        has(server.run("info 3 64 3"), DISPLAY + "minecraft:redstone_wire");
        lacks(server.run("info 5 64 3"), DISPLAY);
    }

    @Test
    void waterSpreadsWeakerEachBlockAndFallsWhereTheFloorDrops() {
        server.run("setblock 0 64 0 minecraft:repeater", "use alice 0 64 0 up water_bucket",
                "setblock 40 64 0 minecraft:lever[face=floor]", "setblock 42 63 0 minecraft:air",
                "use alice 40 64 0 up water_bucket", "tick 60");
        // Away from the illusion the level rises by one per block along +x and -z, reaching 7
        // seven blocks out, with no water at 8.
        for (int level = 1; level <= 7; level++) {
            has(server.run("info " + level + " 64 0"), ": minecraft:water[level=" + level + "]");
            has(server.run("info 0 64 " + -level), ": minecraft:water[level=" + level + "]");
        }
        has(server.run("info 8 64 0"), ": minecraft:air");
        // As in vanilla, water near a drop flows toward it. It falls into the hole at 42 63 0 as
        // level 8, and 39 64 0 on the far side stays dry.
        has(server.run("info 42 63 0"), ": minecraft:water[level=8]");
        has(server.run("info 39 64 0"), ": minecraft:air");
    }

    @Test
    void flowRulesAroundTheIllusion() {
        // Beside the illusion at 0 64 0 there is level 1 water, a source at 3 64 0, and stone
        // south of the level 1 water.
        server.run("setblock 0 64 0 minecraft:repeater", "use alice 0 64 0 up water_bucket",
                "setblock 1 64 0 minecraft:water[level=1]", "setblock 3 64 0 minecraft:water",
                "setblock 1 64 1 minecraft:stone");
        has(server.run("flow 3 64 0 north"), "BlockFromToEvent: not cancelled");
        // The flow from the same source is cancelled once a lever stands in its path.
        has(server.run("setblock 3 64 -1 minecraft:lever", "flow 3 64 0 north"), "BlockFromToEvent: cancelled");
        has(server.run("flow 1 64 0 south"), "BlockFromToEvent: cancelled");
        // A flow into an oak button, not in the default list, goes ahead and washes the button out
        // as an item.
        has(server.run("setblock 2 64 0 minecraft:oak_button", "flow 1 64 0 east", "info 2 64 0"),
                "BlockFromToEvent: not cancelled", ": minecraft:air", "Item OAK_BUTTON x1");

        has(server.run("fluid 1 64 0 minecraft:water[level=1]"), "FluidLevelChangeEvent: not cancelled");
        // The water next to the illusion may stay at level 1 but cannot weaken to 2 or dry up,
        // while the source further away may change freely.
        has(server.run("fluid 1 64 0 minecraft:water[level=2]"), "FluidLevelChangeEvent: cancelled");
        has(server.run("fluid 1 64 0 minecraft:air", "info 1 64 0"), "FluidLevelChangeEvent: cancelled",
                ": minecraft:water[level=1]");
        has(server.run("fluid 3 64 0 minecraft:water[level=2]"), "FluidLevelChangeEvent: not cancelled");
    }

    @Test
    void breakingTheBlockOrItsFloorLeavesRealWater() {
        server.run("setblock 0 64 0 minecraft:repeater", "setblock 4 64 0 minecraft:redstone_wire",
                "use alice 0 64 0 up water_bucket", "use alice 4 64 0 up water_bucket");
        // This breaks the repeater itself and the floor under the wire.
        server.run("break alice 0 64 0", "break alice 4 63 0");
        has(server.run("info 0 64 0"), ": minecraft:air");
        String after = server.run("tick", "info 0 64 0", "info 4 64 0");
        // The air left by the breaks becomes source water one tick later, with no displays and no
        // saved entries remaining.
        has(after, "world 0 64 0: minecraft:water[level=0]", "world 4 64 0: minecraft:water[level=0]");
        lacks(after, DISPLAY);
        lacks(server.data(), "world,0,64,0", "world,4,64,0");
    }
}
