/*
 * Runs stubs/StandInRobot.java as a separate JVM for the length of a test class and turns its
 * output into a queue of lines. before() starts the process and a daemon thread that adds every
 * printed line, then blocks until the first line shows that the server is listening, so
 * nextRequest later sees only request lines. The static helpers are shared by all tests: freePort,
 * launch, which stores settings and starts MainActivity, and waitFor, which pumps the main looper.
 */
package com.daltevex.robotcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The stand-in robot from stubs/, started as the README starts it, and what the tests share. */
class StandInRobotProcess extends ExternalResource {

    /**
     * Picked when the rule is constructed, before before() passes it to the process; nothing holds
     * the port in between, so another program could take it.
     */
    final int port = freePort();
    private Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    @Override
    protected void before() throws Exception {
        // Runs the source file with the current JDK's launcher (single-file source mode needs Java
        // 11 or later). The relative path needs the project root as working directory, and merging
        // stderr puts startup errors into lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInRobot.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; )
                    lines.add(line);
            } catch (IOException e) {
                // The robot stopped.
            }
        });
        // A daemon thread, so a reader still blocked on output cannot keep the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
        String started = lines.poll(30, TimeUnit.SECONDS);
        // A server that fails to start prints its error first, and that line becomes the assertion
        // message.
        assertTrue(started, started.startsWith("robot listening"));
    }

    @Override
    protected void after() {
        process.destroy();
    }

    /** The next request the robot printed, or null when none came. */
    String nextRequest() {
        // Uses waitFor instead of a blocking poll, so main-looper work keeps running while the
        // test waits.
        waitFor(() -> !lines.isEmpty(), 5000);
        return lines.poll();
    }

    static int freePort() {
        // Port 0 lets the OS choose a free port; the socket closes on leaving the try, so the port
        // is free again but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the settings as the dialog does, then starts MainActivity. */
    static ActivityController<MainActivity> launch(int port, String videoURL, String user, String pass) {
        // commit writes synchronously, so the values are stored before setup creates the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("ipaddr", "127.0.0.1").putInt("port", port).putString("videourl", videoURL)
                .putString("user", user).putString("pass", pass).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main thread's work until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // With millis 5000 the loop idles and tests about every 10 ms for five seconds; the body
        // runs at least once, even with 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            // 10_000_000 ns is 10 ms, which gives background threads time to post their work.
            LockSupport.parkNanos(10_000_000);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
