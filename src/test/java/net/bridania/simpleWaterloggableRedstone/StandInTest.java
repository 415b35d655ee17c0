package net.bridania.simpleWaterloggableRedstone;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts with the plugin enabled on a fresh stand-in and alice online at 0.5 64 0.5.
 */
abstract class StandInTest {
    @TempDir
    Path dir;
    StandIn server;

    @BeforeEach
    void start() throws IOException {
        server = new StandIn(dir);
        server.run("join alice");
    }
}
