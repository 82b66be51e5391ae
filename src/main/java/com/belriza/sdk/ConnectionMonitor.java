/*
 * Tracks whether the SDK can reach its servers and which datacenters answer fastest.
 * startMonitoring registers a connectivity receiver and runs a check on the main thread; the check
 * makes an init call in an AsyncTask that copies server flags into VoxelSDK, queues returned
 * campaigns in the AdManager, and caches the list of test machines for five minutes. A latency
 * test then starts one native tester per machine and waits for onLatencyTestComplete calls, or a
 * 500 ms timeout. After that it averages latency per datacenter, ranks the datacenters, releases
 * the native testers on the main thread and reports the averages to the API client. The isChecking
 * flag allows only one latency test to run at a time.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.InitResponse.TestMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ConnectionMonitor
{
    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * Test machines older than this are refetched with a fresh init call; setting
     * testMachinesFetchTime to 0 forces a refetch on the next check.
     */
    private static final int TEST_MACHINES_CACHE_TIME = 1000 * 60 * 5;     //  5 min..  how often to fetch new machines to ping
    /**
     * Results are not summarised before this many milliseconds have passed unless every machine
     * has reported.
     */
    private static final int MIN_TEST_TIME = 250;                            //  0.25 s..  how short of a time period to ping in
    /**
     * Datacenters whose average latency in milliseconds exceeds this are left out of
     * bestDatacenters.
     */
    private static final int MAX_ALLOWED_LATENCY = 150;

    protected List<TestMachine> testMachines;
    /**
     * Ordered from lowest to highest average latency; cleared and refilled at the end of each
     * latency test.
     */
    protected List<String> bestDatacenters = new ArrayList<String>();
    protected long testMachinesFetchTime;
    /**
     * True from startLatencyTest until results are summarised; it blocks a second test and turns
     * late onLatencyTestComplete calls into no-ops.
     */
    protected boolean isChecking;
    protected boolean firstOnline;
    protected boolean isConnectable = false;
    protected boolean isRunningBackgroundTask;
    /**
     * Lowest single-machine latency from the last test, or Integer.MAX_VALUE when no machine
     * answered.
     */
    protected int minimumLatency;

    private long startTime;
    private int numTestsTotal;
    private int numTestsCompleted;
    /**
     * Handles returned by the native tester, kept so they can be destroyed once the test finishes;
     * access is locked on the list.
     */
    private List<Integer> latencyTesters = new ArrayList<Integer>();
    /**
     * Bound to the main looper, so posted retries, timeouts and tester cleanup all run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context monitoredContext;

    public void startMonitoring(Context context) {
        monitoredContext = context;
        // The receiver stays registered until stopMonitoring, which needs this same context to
        // unregister it.
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    public void stopMonitoring() {
        if (monitoredContext != null) {
            monitoredContext.unregisterReceiver(networkChangeReceiver);
            monitoredContext = null;
        }
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    public List<String> getBestDatacenters() {
        return bestDatacenters;
    }

    public int getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * Held as a field so a pending delayed retry can be cancelled with removeCallbacks.
     */
    private Runnable checkConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    protected void checkConnectivity() {
        // AsyncTask must be started from the main thread, so calls from other threads are
        // re-posted to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            });
            return;
        }
        isRunningBackgroundTask = true;
        CheckConnectivityTask task = new CheckConnectivityTask();
        task.execute();

        ConnectivityManager cm = (ConnectivityManager)VoxelSDK.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // The type name is lowercased with the English locale so the value sent does not
                // depend on the device locale; a missing permission leaves the stored connectivity
                // unchanged.
                VoxelSDK.getApiClient().setConnectivity(ni.getTypeName().toLowerCase(Locale.ENGLISH));
            }
        } catch (SecurityException e) {
            /* No permission to access network status */
        }
    }

    private class CheckConnectivityTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // While the cached test machines are less than five minutes old, the init call is
            // skipped and the latency test runs directly on them.
            if (testMachines == null || System.currentTimeMillis() - testMachinesFetchTime > TEST_MACHINES_CACHE_TIME) {
                InitResponse response;
                try {
                    Context ctx = VoxelSDK.getAppContext();
                    response = VoxelSDK.getApiClient().init(DeviceInfo.getCurrentDevice(ctx), "2.0.0", DeviceInfo.getCurrentOrientation(ctx));
                } catch (IOException e) {
                    isConnectable = false;
                    isChecking = false;
                    Log.v(TAG, "Could not initialize");
                    return null;
                } catch (Exception e) {
                    isConnectable = false;
                    isChecking = false;
                    Log.v(TAG, "Could not initialize", e);
                    return null;
                }
                if (!response.isSuccess()) {
                    // A server that answers but reports failure is tried again in ten seconds.
                    handler.postDelayed(checkConnectivityRunnable, 10000L);
                    isConnectable = false;
                    isChecking = false;
                    Log.v(TAG, "Server failed, checking later");
                    return null;
                }
                // Flags are copied before the enabled check, so a disabled client still picks up
                // serverEnabled as false along with the other flags.
                VoxelSDK.blurEnabled = response.isBlurEnabled();
                VoxelSDK.serverEnabled = response.isEnabled();
                VoxelSDK.fetchAds = response.isAdFetchingEnabled();

                if (!response.isEnabled()) {
                    isConnectable = false;
                    isChecking = false;
                    Log.v(TAG, "Server disabled client");
                    return null;
                }
                VoxelSDK.getAdManager().setDisabledCampaigns(response.getDisabledCampaigns());
                for (CampaignInfo campaign : response.getCampaigns()) {
                    VoxelSDK.getAdManager().addCampaign(campaign);
                }

                final List<TestMachine> testMachines = response.getTestMachines();
                // Recorded before the latency checks, so a response that skips the test or has no
                // machines still counts as fresh for five minutes.
                testMachinesFetchTime = System.currentTimeMillis();
                // Skipping the latency test makes the client connectable without any datacenter
                // ranking.
                if (!response.shouldTestLatency()) {
                    isConnectable = true;
                    isChecking = false;
                    Log.d(TAG, "Server indicates latency test should be skipped");
                    return null;
                } else if (testMachines == null || testMachines.size() == 0) {
                    isConnectable = false;
                    isChecking = false;
                    Log.d(TAG, "Server did not return any test machines");
                    return null;
                }

                // The local list shadows the field; only a non-empty list is stored on the
                // monitor.
                ConnectionMonitor.this.testMachines = testMachines;
            }

            // Runs on the background thread; startLatencyTest returns at once if a test is already
            // running.
            if (testMachines != null) {
                    startLatencyTest();
                    isRunningBackgroundTask = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            isRunningBackgroundTask = false;
        }
    }

    native private int native_cm_latency_test(String datacenter, String testMachine, int port);
    native private void native_cm_latency_destroy(int latencyTester);

    protected void startLatencyTest() {
        if (isChecking || testMachines == null) {
            return;
        }

        isChecking = true;
        startTime = System.currentTimeMillis();
        numTestsCompleted = 0;
        numTestsTotal = testMachines.size();

        synchronized (latencyTesters) {
            latencyTesters.clear();
            for (TestMachine testMachine : testMachines) {
                // Latency 0 marks a machine that has not answered; the summary skips such
                // machines.
                testMachine.setLatency(0);
                int pointer = native_cm_latency_test(testMachine.getDatacenter(), testMachine.getHost(), testMachine.getPort());
                // A zero handle is not stored, so nothing is destroyed for it later.
                if (pointer != 0) {
                    latencyTesters.add(pointer);
                }
            }

            // Timeout: after 500 ms a call with a null machine forces the summary with whatever
            // results have arrived, since MIN_TEST_TIME has passed by then; if the test already
            // finished, isChecking is false and the call does nothing.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    onLatencyTestComplete(null, null, 0);
                }
            }, 500L);
        }
    }

    /**
     * Sorts by average latency ascending, breaking ties by datacenter name so equal latencies
     * still order consistently.
     */
    static class LatencyEntry implements Comparable<LatencyEntry>{
    	String datacenter;
    	int latency;
    	@Override
    	public int compareTo(LatencyEntry another) {
    		if (latency == another.latency) {
    			return datacenter.compareTo(another.datacenter);
    		}
    		return latency < another.latency ? -1 : 1;
    	}
    }

    /**
     * Synchronized so concurrent result calls and the timeout call do not interleave their updates
     * to the counters and lists.
     */
    public synchronized void onLatencyTestComplete(String datacenter, String testMachine, int latency) {
        if (!isChecking) {
            return;
        }
        TestMachine currentTestMachine = null;
        // A null testMachine, as sent by the timeout, matches no host and falls through to the
        // time check.
        for (TestMachine tm : testMachines) {
            if (tm.getHost().equals(testMachine)) {
                currentTestMachine = tm;
                break;
            }
        }

    	if (currentTestMachine != null) {
            ++numTestsCompleted;
    		currentTestMachine.setLatency(latency);
    	} else if (testMachine != null) {
    		Log.e(TAG, "Could not find machine for host: " + testMachine + ", dc: " + datacenter);
    		Log.i(TAG, "All machines: " + testMachines);
    		return;
    	}

        // Example: with three machines, two answered and 120 ms elapsed, it keeps waiting; the
        // third result, or any call after 250 ms, goes on to summarise.
        if (System.currentTimeMillis() - startTime < MIN_TEST_TIME && numTestsCompleted < numTestsTotal) {
            return;
        }

        List<String> dataCenters;
        int lowestLatency;
        final Map<String,Integer> latencyByDC = new HashMap<String,Integer>();
        {
            Set<String> dataCentersSet = new HashSet<String>();
            lowestLatency = Integer.MAX_VALUE;
            for (TestMachine tm : testMachines) {
                dataCentersSet.add(tm.getDatacenter());
            }

            dataCenters = new ArrayList<String>(dataCentersSet);
            int[] averages = new int[dataCenters.size()];
            int[] total = new int[dataCenters.size()];

            // Machines still at latency 0 did not answer and are left out of both the averages and
            // the minimum.
            for (TestMachine tm : testMachines) {
                if (tm.getLatency() != 0) {
                    int index = dataCenters.indexOf(tm.getDatacenter());
                    averages[index] += tm.getLatency();
                    total[index]++;

                    // Stays Integer.MAX_VALUE if nothing answered.
                    if (tm.getLatency() < lowestLatency) {
                        lowestLatency = tm.getLatency();
                    }
                }
            }

            List<LatencyEntry> average = new ArrayList<LatencyEntry>();
            for (int i=0; i<dataCenters.size(); i++) {
                // Example: datacenter A with machines at 100 and 140 ms averages 120 (integer
                // division) and is kept; B with one machine at 200 ms exceeds 150 and is dropped;
                // lowestLatency becomes 100.
                if (total[i] == 0 || averages[i] == 0) {
                    continue;
                }
                averages[i] /= total[i];
                if (averages[i] > MAX_ALLOWED_LATENCY) {
                	continue;
                }
                LatencyEntry entry = new LatencyEntry();
                entry.datacenter = dataCenters.get(i);
                entry.latency = averages[i];
                average.add(entry);
            }
            Collections.sort(average);
            bestDatacenters.clear();
            for (LatencyEntry entry : average) {
            	bestDatacenters.add(entry.datacenter);
            	latencyByDC.put(entry.datacenter, entry.latency);
            }

        	minimumLatency = lowestLatency;

        	Log.v(TAG, "preferred datacenters: " + bestDatacenters);
        	// With no datacenter under the limit the client is not connectable, and the cached
        	// machines are marked stale so the next check fetches new ones.
        	isConnectable = !bestDatacenters.isEmpty();
            if (!isConnectable) {
                testMachinesFetchTime = 0L;
            }
        }
        isChecking = false;

        // Native testers are destroyed on the main thread after the summary is built.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (latencyTesters) {
                    for (int pointer : latencyTesters) {
                        native_cm_latency_destroy(pointer);
                    }
                    latencyTesters.clear();
                }
            }
        });

        // The per-datacenter averages, possibly empty, are reported off the main thread together
        // with the current isConnectable.
        PostTestCompletionTask completeTask = new PostTestCompletionTask();
        completeTask.execute(latencyByDC);
    }

    private class PostTestCompletionTask extends AsyncTask<Map<String,Integer>,Void,Void> {
        @Override
        protected Void doInBackground(Map<String,Integer>... params) {
            Map<String,Integer> latencyByDC = params[0];
            // Reporting failures are dropped without a retry.
            if (latencyByDC != null) {
                try {
                    VoxelSDK.getApiClient().latencyComplete(isConnectable, latencyByDC);
                } catch (IOException e) {
                    // ignored
                }
            }
            return null;
        }
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // On reconnect any pending retry is cancelled; a check then runs immediately and
                // another is queued for 100 ms later.
                if (networkInfo != null && networkInfo.isConnected()) {
                    Log.i(TAG, "Network changed, connectable");
                    handler.removeCallbacks(checkConnectivityRunnable);
                    handler.postDelayed(checkConnectivityRunnable, 100L);
                    checkConnectivity();
                } else {
                    Log.i(TAG, "Network disconnected");
                    // Losing the network marks the client unreachable at once, without running a
                    // check.
                    isConnectable = false;
                }
            }
        }
    };
}
