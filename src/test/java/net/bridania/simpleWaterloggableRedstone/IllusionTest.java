/*
 * Checks that a waterlogged redstone block keeps working through the BlockDisplay the plugin shows
 * in its place. Clicks cycle the block's state, physics and redstone events refresh the display,
 * and looking at it makes it glow. Players inside it cannot fly up, clients are sent water again,
 * chunk loads clear stray entities, and saved illusions return after a restart. Each test drives
 * the StandIn server from StandInTest with console lines and matches substrings of the printed
 * output with has and lacks.
 */
package net.bridania.simpleWaterloggableRedstone;

import static net.bridania.simpleWaterloggableRedstone.StandIn.has;
import static net.bridania.simpleWaterloggableRedstone.StandIn.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class IllusionTest extends StandInTest {
    /**
     * %s fills east and then north, and %1$s and %2$s reuse those two values for south and west,
     * so WIRE.formatted("none", "side") gives east=none,north=side,south=none,west=side.
     */
    private static final String WIRE = "minecraft:redstone_wire[east=%s,north=%s,power=0,south=%1$s,west=%2$s]";
    private static final String DISPLAY = "BlockDisplay showing ";

    /**
     * Sets the block at y 64 and has alice pour a water bucket on its top face, with no ticks run
     * in between.
     */
    private void waterlog(int x, int z, String data) {
        server.run("setblock " + x + " 64 " + z + " " + data, "use alice " + x + " 64 " + z + " up water_bucket");
    }

    /**
     * Right-clicks the block's top with an empty hand and returns only the info printed after the
     * click, so callers see the display's new state.
     */
    private String click(int x, int z) {
        return server.run("use alice " + x + " 64 " + z + " up hand", "info " + x + " 64 " + z);
    }

    @Test
    void rightClicksWorkOnWaterloggedBlocks() throws IOException {
        // Stone and oak buttons are not among the four default blocks that PluginCommandTest
        // lists, so this list plus the reload are what make the button clicks below act on
        // illusions.
        Files.writeString(server.file("config.yml"), "fake-waterloggable-blocks: [repeater, comparator, lever,"
                + " redstone_wire, stone_button, oak_button]\n");
        server.run("simplewaterloggableredstone reload");
        waterlog(2, 0, "minecraft:repeater");
        // A fresh repeater starts at delay 1, so four clicks step it to 2, 3 and 4 and then wrap
        // back to 1.
        for (int delay : new int[]{2, 3, 4, 1}) {
            has(click(2, 0), DISPLAY + "minecraft:repeater[delay=" + delay);
        }
        waterlog(2, 3, "minecraft:comparator");
        // One click turns the comparator from compare to subtract, and the click sound is played
        // at the block with pitch 0.55.
        has(click(2, 3), "sound BLOCK_COMPARATOR_CLICK at 2 64 3 volume 0.3 pitch 0.55", DISPLAY
                + "minecraft:comparator[facing=north,mode=subtract");
        waterlog(2, 6, "minecraft:lever[face=floor]");
        has(click(2, 6), DISPLAY + "minecraft:lever[face=floor,facing=north,powered=true]");

        waterlog(-2, 3, "minecraft:stone_button[face=floor]");
        waterlog(-2, 6, "minecraft:oak_button[face=floor]");
        has(click(-2, 3), DISPLAY + "minecraft:stone_button[face=floor,facing=north,powered=true]");
        has(click(-2, 6), DISPLAY + "minecraft:oak_button[face=floor,facing=north,powered=true]");
        // Both buttons are pressed in the same tick: the stone one is still powered after 19 ticks
        // and releases on the next one, while the oak one stays pressed until 10 ticks later.
        has(server.run("tick 19", "info -2 64 3"), "powered=true");
        has(server.run("tick", "info -2 64 3", "info -2 64 6"), DISPLAY
                + "minecraft:stone_button[face=floor,facing=north,powered=false]", "oak_button[face=floor,facing=north,powered=true]");
        has(server.run("tick 10", "info -2 64 6"), DISPLAY + "minecraft:oak_button[face=floor,facing=north,powered=false]");

        waterlog(5, 0, "minecraft:redstone_wire");
        // A bare wire dot becomes a cross with all four sides connected, and a second click
        // returns it to none.
        has(click(5, 0), DISPLAY + WIRE.formatted("side", "side"));
        // Each saved entry reads world,x,y,z|block data|a true or false flag.
        has(server.data(), "world,5,64,0|" + WIRE.formatted("side", "side") + "|true");
        has(click(5, 0), DISPLAY + WIRE.formatted("none", "none"));
        waterlog(5, 3, WIRE.formatted("none", "side"));
        String connected = click(5, 3);
        // A wire that already has a connection is not toggled: the click passes through
        // uncancelled and the display keeps the same state.
        has(connected, "PlayerInteractEvent: not cancelled", DISPLAY + WIRE.formatted("none", "side"));

        // A spectator's click reaches the plugin cancelled and leaves the lever as it is.
        server.run("gamemode alice spectator");
        has(click(2, 6), DISPLAY + "minecraft:lever[face=floor,facing=north,powered=true]");
    }

    @Test
    void physicsAndPowerChangesUpdateTheDisplay() {
        waterlog(2, 0, "minecraft:repeater");
        // Changing the real repeater to delay 3 and firing physics copies the new state into the
        // display.
        has(server.run("setblock 2 64 0 minecraft:repeater[delay=3]", "physics 2 64 0", "info 2 64 0"),
                "BlockPhysicsEvent: not cancelled", DISPLAY + "minecraft:repeater[delay=3");
        // A redstone event from current 0 to 15 leaves the display showing the powered repeater.
        has(server.run("setblock 2 64 0 minecraft:repeater[powered=true]", "redstone 2 64 0 0 15", "info 2 64 0"),
                "BlockRedstoneEvent: not cancelled", DISPLAY + "minecraft:repeater[delay=1,facing=north,locked=false,powered=true]");

        waterlog(5, 0, "minecraft:redstone_wire");
        click(5, 0);
        server.run("setblock 5 64 0 " + WIRE.formatted("none", "up"), "physics 5 64 0");
        // Once the wire gains an up connection, physics rewrites its saved flag to false, and the
        // next click is no longer cancelled.
        has(server.data(), "world,5,64,0|" + WIRE.formatted("none", "up") + "|false");
        has(click(5, 0), "PlayerInteractEvent: not cancelled");
    }

    @Test
    void lookingAtTheBlockMakesItsDisplayGlowInItsColour() {
        waterlog(3, 0, "minecraft:comparator");
        String comparator = DISPLAY + "minecraft:comparator[facing=north,mode=compare,powered=false]";
        // After 20 ticks the display has colour 20333333 but is not glowing while alice looks
        // elsewhere.
        has(server.run("tick 20", "info 3 64 0"), comparator + " colour 20333333");
        // From 0.5 64 0.5, yaw -90 with pitch 20 points along +x and slightly down, towards the
        // comparator at 3 64 0. Yaw 90 points along -x, away from it.
        has(server.run("move alice 0.5 64 0.5 -90 20", "info 3 64 0"), comparator + " glowing colour 20333333");
        lacks(server.run("move alice 0.5 64 0.5 90 20", "info 3 64 0"), "glowing");
    }

    @Test
    void playersInTheBlockCannotFlyUp() {
        waterlog(3, 0, "minecraft:repeater");
        server.run("move alice 3.5 64 0.5");
        // Rising half a block inside the illusion leaves flight allowed but not active, with an
        // upward velocity of 0.425.
        has(server.run("move alice 3.5 64.5 0.5", "info alice"), "allow-flight true, flying false, velocity 0.0,0.425,0.0");
        has(server.run("move alice 0.5 64 0.5", "info alice"), "allow-flight false");
    }

    @Test
    void waterIsSentAgainOnJoinWorldChangeAndChunkBorder() {
        waterlog(3, 0, "minecraft:repeater");
        String water = ": minecraft:water[level=0]";
        has(server.run("join bob", "info 3 64 0"), "client of bob" + water);
        // Moving to x 20.5 takes alice from chunk 0 into chunk 1, and she is sent the water again.
        has(server.run("move alice 20.5 64 0.5", "info 3 64 0"), "client of alice" + water);
        // A trip to the nether and back fires PlayerChangedWorldEvent, and bob is sent the water
        // again.
        has(server.run("move bob 0.5 64 0.5 0 0 nether", "move bob 0.5 64 0.5 0 0 world", "info 3 64 0"),
                "PlayerChangedWorldEvent: fired", "client of bob" + water);
    }

    @Test
    void chunkLoadRemovesStrayEntitiesAndRestoresTheSavedBlock() {
        waterlog(3, 0, "minecraft:repeater");
        // This leaves an extra display and an interaction at the illusion, a display where no
        // illusion is saved, and a real block that no longer matches the saved delay 1.
        server.run("summon 3 64 0 minecraft:repeater[delay=4]", "summon 3 64 0 interaction",
                "summon 5 64 0 minecraft:repeater[delay=4]", "setblock 3 64 0 minecraft:repeater[delay=2]");
        // Loading the chunk puts back the saved delay 1 and leaves no display or interaction at
        // the illusion.
        String loaded = server.run("chunk 0 0", "info 3 64 0");
        has(loaded, "world 3 64 0: minecraft:repeater[delay=1");
        lacks(loaded, DISPLAY, "Interaction");
        // A fresh display appears one tick after the load.
        has(server.run("tick", "info 3 64 0"), DISPLAY + "minecraft:repeater[delay=1");
        // The display at 5 64 0, which has no saved entry, is still there after the load.
        has(server.run("info 5 64 0"), DISPLAY + "minecraft:repeater[delay=4");
    }

    @Test
    void illusionsSurviveARestart() throws IOException {
        waterlog(3, 0, "minecraft:repeater[delay=2]");
        waterlog(5, 0, "minecraft:redstone_wire");
        click(5, 0);
        server.run("stop");
        // A new StandIn on the same folder reloads what stop saved.
        server = new StandIn(dir);
        String info = server.run("join alice", "info 3 64 0", "info 5 64 0");
        has(info, DISPLAY + "minecraft:repeater[delay=2", DISPLAY + WIRE.formatted("side", "side"));
        // The match covers both repeater and redstone_wire, so neither real block reaches alice's
        // client.
        lacks(info, "client of alice: minecraft:re");
        // The wire's saved cross state survives the restart, so one click turns it back into a
        // dot.
        has(click(5, 0), DISPLAY + WIRE.formatted("none", "none"));
    }

    @Test
    void restartSkipsSavedEntriesThatDoNotParse() throws IOException {
        server.run("stop");
        // Only the first two entries are expected to load. The rest have a coordinate that is not
        // a number, a missing coordinate, a repeater delay outside 1 to 4, or no block data at
        // all. The wire entry, which lacks its flag, still loads.
        Files.writeString(server.file("waterlogged_data.yml"), """
                fakeBlocks:
                - world,3,64,0|minecraft:repeater[delay=3]|false
                - world,5,64,0|minecraft:redstone_wire[north=side,south=side,east=side,west=side]
                - nether,3,64,0|minecraft:repeater|false
                - world,x,64,0|minecraft:repeater|false
                - world,7,64|minecraft:repeater|false
                - world,9,64,0|minecraft:repeater[delay=9]|false
                - world,11,64,0
                """);
        server = new StandIn(dir);
        String info = server.run("info 3 64 0", "info 5 64 0", "info 7 64 0", "info 9 64 0", "info 11 64 0");
        has(info, DISPLAY + "minecraft:repeater[delay=3", DISPLAY + WIRE.formatted("side", "side"));
        // Each display prefix is followed by its block data, so split leaves no trailing empty
        // piece and the number of pieces minus one counts the displays: here two.
        assertEquals(2, info.split(DISPLAY).length - 1, info);
        has(server.run("join alice"), "PlayerJoinEvent");
        // The wire loaded without a flag does not have its click cancelled.
        has(click(5, 0), "PlayerInteractEvent: not cancelled");
    }

    @Test
    void anIllusionWhoseBlockChangedKindIsDropped() {
        waterlog(3, 0, "minecraft:repeater");
        // Once the repeater has become stone, one tick drops the illusion: its display, its
        // masking and its saved entry all go.
        server.run("setblock 3 64 0 minecraft:stone", "tick");
        String info = server.run("info 3 64 0");
        lacks(info, DISPLAY);
        has(info, "client of alice: minecraft:stone");
        lacks(server.data(), "world,3,64,0");
    }
}
