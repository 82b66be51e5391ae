/*
 * Base class for the SDK's Robolectric tests. Before each test it starts an HTTP server on a free
 * loopback port, points voxel.api_url at it and makes a connected WIFI network active; after each
 * test it stops the monitor and the server. Tests set the server's answers, call start to
 * initialize the SDK, and read the recorded request bodies by path. The server runs its handler on
 * its own threads, so the shared log and answers are concurrent collections or volatile.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fake ad backend on a loopback port. It records each request; /init answers initAnswer, /ad the
 * next of adAnswers (204 when none is left), /assets/NAME the bytes of NAME.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * Left without its closing brace: each use appends at least one more key and the final }.
     */
    static final String CONNECTED = "{\"success\":true,\"enabled\":true,\"blur_enabled\":true,\"ad_fetching_enabled\":true,";

    /**
     * Each entry is {path, body}. Handler threads append entries while requests(path) iterates on
     * the test thread.
     */
    final List<String[]> requests = new CopyOnWriteArrayList<String[]>();
    final Deque<String> adAnswers = new ConcurrentLinkedDeque<String>();
    volatile String initAnswer;
    HttpServer server;
    String baseUrl;
    Application context;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into baseUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(new String[] {path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Any other path, such as /latency, answers {}. substring(8) drops the eight
            // characters of /assets/, so /assets/s1 answers s1.
            String answer = path.equals("/init") ? initAnswer : path.equals("/ad") ? adAnswers.poll()
                    : path.startsWith("/assets/") ? path.substring(8) : "{}";
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 204 with no body; otherwise the exact byte count is
            // declared.
            exchange.sendResponseHeaders(answer == null ? 204 : 200, answer == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("voxel.api_url", baseUrl);
        context = RuntimeEnvironment.getApplication();
        // No broadcast is sent here; this only puts the network in place before start initializes
        // the SDK.
        setNetwork(true, false);
    }

    @After
    public void stopBackend() {
        if (VoxelSDK.getConnectionMonitor() != null) {
            VoxelSDK.getConnectionMonitor().stopMonitoring();
        }
        server.stop(0);
        System.clearProperty("voxel.api_url");
    }

    /** Starts the SDK against an init answer and waits until its check has run. */
    void start(String init) throws InterruptedException {
        initAnswer = init;
        // Calling start again re-initializes the SDK against the new init answer.
        VoxelSDK.initialize(context);
        await(() -> !VoxelSDK.getConnectionMonitor().isRunningBackgroundTask);
    }

    /** Sets the active network, WIFI or none, and broadcasts the change when asked to. */
    void setNetwork(boolean connected, boolean broadcast) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set directly so the SDK sees WIFI, which the tests expect to arrive as
        // connectivity wifi.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? wifi : null);
        if (broadcast) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers the broadcast to receivers before setNetwork
            // returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<JsonObject> requests(String path) {
        List<JsonObject> bodies = new ArrayList<JsonObject>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                bodies.add(JsonParser.parseString(request[1]).getAsJsonObject());
            }
        }
        return bodies;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep, about five seconds, idling the main looper
        // each round so posted main-thread work runs. The final assert fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
