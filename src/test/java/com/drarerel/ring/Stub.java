/*
 * Runs the python ring server as a child process, with the family file and the port from
 * BuildConfig.SERVER. It blocks until the first output line says "listening", then a daemon thread
 * collects every later line for count and await. Tests open it in try-with-resources, and close
 * kills the process. join and until are static helpers the tests use without a server.
 */
package com.drarerel.ring;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// The server stand-in from stubs/, started on BuildConfig.SERVER's port; keeps the lines it prints.
final class Stub implements AutoCloseable {
    private final Process process;
    /**
     * Guarded by synchronizing on itself, because the reader thread adds to it while test threads
     * count.
     */
    private final List<String> lines = new ArrayList<>();

    Stub() throws Exception {
        process = new ProcessBuilder("python3", "stubs/ring_server.py", "stubs/family.json",
                String.valueOf(new URL(BuildConfig.SERVER).getPort())).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening")) throw new IllegalStateException(first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); }
                }
            } catch (Exception ignored) {}
        });
        // A daemon thread, so a reader still blocked in readLine cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    // The lines printed so far that contain part.
    long count(String part) {
        synchronized (lines) { return lines.stream().filter(l -> l.contains(part)).count(); }
    }

    /**
     * Fails the test if no matching line appears within until's 10 s.
     */
    void await(String part) { until(() -> count(part) > 0); }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the process to exit, so its port is free before the next test starts a new
        // one.
        process.waitFor();
    }

    // What joining a family leaves in the "ring" preferences.
    static void join(Context c, String token, String me) {
        // apply writes to disk asynchronously, but the new values are visible to readers at once.
        Api.sp(c).edit().putString("token", token).putString("me", me).apply();
    }

    // Runs the main looper until cond holds, while the app's threads talk to the stand-in.
    static void until(BooleanSupplier cond) {
        // Polls for up to 10000 ms with 20 ms pauses; each idle runs main-looper tasks that the
        // app's background threads have posted.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }
}
