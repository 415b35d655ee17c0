/*
 * The constructor boots a StandInServer in the given folder, loads the plugin from target/classes,
 * and keeps the startup output in started. All later output goes to one shared buffer, which run
 * empties before each batch of lines. file and data locate and read the plugin's folder, and has
 * and lacks are the substring checks the tests use.
 */
package net.bridania.simpleWaterloggableRedstone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Starts the stand-in server on the built plugin as the README's start does, in a folder of its
 * own, and runs console lines on it.
 */
final class StandIn {
    private final Path dir;
    /**
     * The PrintStream over this buffer flushes automatically, so the text is already in the buffer
     * when it is read.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    final String started;

    StandIn(Path dir) throws IOException {
        this.dir = dir;
        start();
        // This is read before any run resets the buffer, so it keeps the startup output.
        this.started = output.toString(UTF_8);
    }

    void start() throws IOException {
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, UTF_8));
        server.load(new File("target/classes"));
    }

    /**
     * Runs the lines and returns what they printed.
     */
    String run(String... lines) {
        // The reset drops earlier output, so the result holds only these lines' output.
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(UTF_8);
    }

    Path file(String name) {
        return dir.resolve("plugins/SimpleWaterloggableRedstone").resolve(name);
    }

    String data() {
        try {
            // A missing file reads as an empty string, so a lacks check on it passes and a has
            // check fails.
            return Files.exists(file("waterlogged_data.yml")) ? Files.readString(file("waterlogged_data.yml")) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void has(String output, String... parts) {
        for (String part : parts) {
            // The message is built only when the check fails.
            assertTrue(output.contains(part), () -> "expected \"" + part + "\" in:\n" + output);
        }
    }

    static void lacks(String output, String... parts) {
        for (String part : parts) {
            assertTrue(!output.contains(part), () -> "did not expect \"" + part + "\" in:\n" + output);
        }
    }
}
