/*
 * Checks the plugin's lifecycle and its command on a fresh StandIn for each test. The loader runs
 * before the plugin is enabled, and stop rewrites the saved illusions. The actual subcommand lists
 * the configured blocks, reload reports changes to that list, and tab completion offers the
 * subcommands.
 */
package net.bridania.simpleWaterloggableRedstone;

import static net.bridania.simpleWaterloggableRedstone.StandIn.has;
import static net.bridania.simpleWaterloggableRedstone.StandIn.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginCommandTest {
    @TempDir
    Path dir;

    @Test
    void loaderRunsBeforeTheEnabledPluginAndStopSavesIllusions() throws IOException {
        StandIn server = new StandIn(dir);
        // started holds all startup output, so comparing indexes proves the loader line comes
        // before enabling, and a missing loader line (-1) fails the first clause.
        int loader = server.started.indexOf("SimpleWaterloggableRedstoneLoader built the classpath: 0 libraries");
        assertTrue(loader >= 0 && loader < server.started.indexOf("Enabling SimpleWaterloggableRedstone"));
        has(server.started, "SimpleWaterloggableRedstone activated!");

        server.run("setblock 0 64 0 minecraft:repeater", "join alice", "use alice 0 64 0 up water_bucket");
        // With the file deleted, the entry checked afterwards can only come from stop writing the
        // illusions out again.
        Files.delete(server.file("waterlogged_data.yml"));
        has(server.run("stop"), "Cleaning fake redstone wire blocks...");
        has(server.data(), "world,0,64,0|minecraft:repeater[delay=1,facing=north,locked=false,powered=false]|false");
    }

    @Test
    void actualListsTheConfiguredBlocksAndOtherArgumentsPrintUsage() throws IOException {
        StandIn server = new StandIn(dir);
        // With no config edits, the list holds the four default blocks.
        has(server.run("simplewaterloggableredstone actual"),
                "Current fake-waterlogged blocks:", "- REDSTONE_WIRE", "- REPEATER", "- COMPARATOR", "- LEVER");
        String usage = "Usage: /simplewaterloggableredstone reload|actual\n";
        // Both an unknown subcommand and an extra argument after reload print only the usage line,
        // and a leading slash still reaches the command.
        assertEquals(usage, server.run("/simplewaterloggableredstone what"));
        assertEquals(usage, server.run("simplewaterloggableredstone reload now"));
    }

    @Test
    void reloadReportsAddedRemovedAndKeptBlocks() throws IOException {
        StandIn server = new StandIn(dir);
        Files.writeString(server.file("config.yml"),
                "fake-waterloggable-blocks:\n  - repeater\n  - ' Lever '\n  - OAK_BUTTON\n  - NO_SUCH_BLOCK\n");
        String out = server.run("simplewaterloggableredstone reload");
        has(out, "SimpleWaterloggableRedstone reload:", "+ OAK_BUTTON", "- REDSTONE_WIRE", "- COMPARATOR",
                "= REPEATER", "= LEVER");
        lacks(out, "NO_SUCH_BLOCK", "+ REPEATER");

        // An empty list brings back the four defaults: from {REPEATER, LEVER, OAK_BUTTON} this
        // adds REDSTONE_WIRE and COMPARATOR and removes OAK_BUTTON.
        Files.writeString(server.file("config.yml"), "fake-waterloggable-blocks: []\n");
        out = server.run("simplewaterloggableredstone reload");
        has(out, "+ REDSTONE_WIRE", "+ COMPARATOR", "- OAK_BUTTON", "= REPEATER", "= LEVER");
    }

    @Test
    void tabOffersMatchingSubcommands() throws IOException {
        StandIn server = new StandIn(dir);
        // Completion matches the typed prefix regardless of case, offers both subcommands for an
        // empty prefix, and offers nothing after a complete subcommand.
        assertEquals("[reload]\n", server.run("tab simplewaterloggableredstone RE"));
        assertEquals("[reload, actual]\n", server.run("tab simplewaterloggableredstone "));
        assertEquals("[]\n", server.run("tab simplewaterloggableredstone reload "));
    }
}
