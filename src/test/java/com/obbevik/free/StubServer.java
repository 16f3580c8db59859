/*
 * Runs stubs/server/PanelServer.java in a separate JVM on port 8080 for tests. start launches it
 * and returns once the port accepts a connection. stop kills it and waits for it to exit, and
 * running() pairs the two around a test class. dataWith builds a temporary data folder with
 * changed settings to pass to start, and waitFor runs Robolectric's main looper until a condition
 * holds.
 */
package com.obbevik.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs stubs/server as the README starts it, on port 8080, and waits for answers on the main looper. */
class StubServer {

    static final Path DATA = Path.of("stubs/server/data");
    /**
     * Shared by every start and stop, so only one server process is tracked at a time; it is null
     * when none runs.
     */
    private static Process process;

    /** Runs the server with the shipped data while a test class runs. */
    static TestRule running() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start(DATA);
            }

            @Override
            protected void after() {
                try {
                    stop();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    static void start(Path data) throws Exception {
        // Ending any earlier server first means the port probe below cannot be answered by an
        // older process still holding port 8080.
        stop();
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/PanelServer.java", "8080", data.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        // Tries up to 200 connections, 50 ms apart, so roughly ten seconds pass before giving up.
        // The socket only proves the port is listening and is closed at once.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("the stub server did not start");
    }

    static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** A copy of the shipped data folder with lines of settings.txt replaced. */
    static Path dataWith(String... settings) throws IOException {
        Path copy = Files.createTempDirectory("stub");
        for (Path file : Files.newDirectoryStream(DATA))
            Files.copy(file, copy.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        Path file = copy.resolve("settings.txt");
        for (String setting : settings)
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + setting.split("=")[0] + "=.*$", setting));
        return copy;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each pass advances the main looper by 100 ms so posted and delayed callbacks run,
            // then sleeps 20 ms of real time so the server process and worker threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
