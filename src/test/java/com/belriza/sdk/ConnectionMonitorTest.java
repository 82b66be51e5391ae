/*
 * Checks how the connection monitor applies the init answer, measures and reports latency,
 * summarizes the results, and reacts to network broadcasts. Tests either wait for real requests to
 * reach the fake backend or set the monitor's package-visible fields and call
 * onLatencyTestComplete directly.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.InitResponse.TestMachine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ConnectionMonitorTest extends BackendTest {
    @Test
    public void startAppliesInitAndReportsTheLatencyTest() throws Exception {
        int port = server.getAddress().getPort();
        // All three machines use the fake backend's port, and the server listens only on
        // 127.0.0.1. Only dc-a and dc-b, whose hosts reach it, are expected to get a latency,
        // which leaves dc-c to the timeout.
        start(CONNECTED + "\"test_latency\":true,\"disabled_campaigns\":[7],\"campaigns\":[{\"campaign_id\":3}],"
                + "\"test_machines\":[{\"datacenter\":\"dc-a\",\"host\":\"127.0.0.1\",\"port\":" + port + "},"
                + "{\"datacenter\":\"dc-b\",\"host\":\"localhost\",\"port\":" + port + "},"
                + "{\"datacenter\":\"dc-c\",\"host\":\"127.0.0.3\",\"port\":" + port + "}]}");
        assertTrue(VoxelSDK.blurEnabled && VoxelSDK.serverEnabled && VoxelSDK.fetchAds);
        assertNotNull(VoxelSDK.getAdManager().getCampaignById(3));
        assertTrue(VoxelSDK.getAdManager().isDisabled(7));

        ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        await(() -> monitor.testMachines.stream().filter(m -> m.getLatency() > 0).count() == 2);
        // The timeout comes 500 ms after the start on the real clock as well as on the looper's.
        Thread.sleep(500);
        // Advances the looper's clock so the timeout posted on the main looper runs.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        await(() -> requests("/latency").size() == 1);
        assertTrue(monitor.isConnectable());
        // Copied into a TreeSet so the check ignores the order of the two names.
        assertEquals(Set.of("dc-a", "dc-b"), new TreeSet<String>(monitor.getBestDatacenters()));
        JsonObject report = requests("/latency").get(0);
        assertTrue(report.get("connectable").getAsBoolean());
        assertEquals(Set.of("dc-a", "dc-b"), report.getAsJsonObject("latency").keySet());
    }

    @Test
    public void initAnswerBranches() throws Exception {
        // Unsuccessful: checked again ten seconds later.
        start("{\"success\":false}");
        assertEquals(1, requests("/init").size());
        // Advances the looper by ten seconds so the scheduled init retry runs.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> requests("/init").size() == 2);

        // Disabled: the flags are kept, the campaigns are not queued.
        start("{\"success\":true,\"enabled\":false,\"ad_fetching_enabled\":true,\"campaigns\":[{\"campaign_id\":3}]}");
        assertFalse(VoxelSDK.serverEnabled || VoxelSDK.getConnectionMonitor().isConnectable());
        assertTrue(VoxelSDK.fetchAds);
        assertFalse(VoxelSDK.getAdManager().hasAd());

        start(CONNECTED + "\"test_latency\":false}");
        assertTrue(VoxelSDK.getConnectionMonitor().isConnectable());
        assertNull(VoxelSDK.getConnectionMonitor().testMachines);

        start(CONNECTED + "\"test_latency\":true,\"test_machines\":[]}");
        // A latency test asked for with an empty machine list leaves the monitor not connectable,
        // unlike the test_latency false answer before it.
        assertFalse(VoxelSDK.getConnectionMonitor().isConnectable());
        assertNull(VoxelSDK.getConnectionMonitor().testMachines);
    }

    @Test
    public void latencySummaryRules() throws Exception {
        start(CONNECTED + "\"test_latency\":false}");
        ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        // A latency of 0 marks a machine as not yet measured.
        monitor.testMachines = machines("dc-a a1 0", "dc-a a2 151", "dc-a a3 0", "dc-b b1 40", "dc-c c1 200",
                "dc-d d1 0", "dc-e e1 40");
        monitor.isChecking = true;
        // A report for a machine not in the list leaves the check running.
        monitor.onLatencyTestComplete("dc-x", "nowhere", 5);
        assertTrue(monitor.isChecking);
        monitor.onLatencyTestComplete("dc-a", "a1", 100);
        // After a1 reports 100, dc-a averages its nonzero machines: (100 + 151) / 2 = 125, with
        // the half dropped. a3 and dc-d, still at 0, are left out, and dc-c at 200 is excluded.
        // The rest are ordered by latency, with dc-b and dc-e tied at 40 ahead of dc-a.
        assertEquals(List.of("dc-b", "dc-e", "dc-a"), monitor.getBestDatacenters());
        assertEquals(40, monitor.getMinimumLatency());
        assertTrue(monitor.isConnectable());
        await(() -> requests("/latency").size() == 1);
        assertEquals(JsonParser.parseString("{\"dc-a\":125,\"dc-b\":40,\"dc-e\":40}"),
                requests("/latency").get(0).get("latency"));

        monitor.testMachines = machines("dc-c c1 200", "dc-d d1 0");
        monitor.isChecking = true;
        // No datacenter is usable here: c1 is at 200 and d1 is unmeasured. So the monitor is not
        // connectable, the best list is empty and the fetch time resets to 0.
        monitor.onLatencyTestComplete(null, null, 0);
        assertFalse(monitor.isConnectable());
        assertTrue(monitor.getBestDatacenters().isEmpty());
        assertEquals(0L, monitor.testMachinesFetchTime);
    }

    @Test
    public void networkChangesWhileMonitoring() throws Exception {
        start(CONNECTED + "\"test_latency\":false}");
        ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
        // Losing the network with a broadcast makes the monitor not connectable at once. Regaining
        // it triggers a new init, after which the monitor is connectable again.
        setNetwork(false, true);
        assertFalse(monitor.isConnectable());
        setNetwork(true, true);
        await(() -> requests("/init").size() == 2 && monitor.isConnectable());

        monitor.stopMonitoring();
        setNetwork(false, true);
        // After stopMonitoring, the broadcast is ignored, so the earlier connectable state stays.
        assertTrue(monitor.isConnectable());
    }

    /** Each entry is "datacenter host latency". */
    private static List<TestMachine> machines(String... entries) {
        List<TestMachine> machines = new ArrayList<TestMachine>();
        for (String entry : entries) {
            String[] parts = entry.split(" ");
            // Built through Gson because datacenter and host have no setters. The port stays 0,
            // and latency, being transient, is set afterwards.
            TestMachine machine = new Gson().fromJson("{\"datacenter\":\"" + parts[0] + "\",\"host\":\"" + parts[1] + "\"}",
                    TestMachine.class);
            machine.setLatency(Integer.parseInt(parts[2]));
            machines.add(machine);
        }
        return machines;
    }
}
