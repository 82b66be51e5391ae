/*
 * Keeps the SDK's shared objects in static fields. initialize builds the API client, asset
 * manager, ad manager and connection monitor, then starts monitoring, and the getters hand these
 * objects out; they return null before the first call. Calling initialize again replaces every
 * object, which the tests use to start over with a new init answer.
 */
package com.belriza.sdk;

import android.content.Context;

import com.belriza.api.ApiClient;

/**
 * The SDK's entry point: an app calls initialize once, which starts talking to the ad backend.
 * The backend's base URL is the system property voxel.api_url.
 */
public class VoxelSDK {
    static {
        // Runs when the class is first initialized, so any use of VoxelSDK fails with
        // UnsatisfiedLinkError if the library cannot be loaded.
        System.loadLibrary("voxel");
    }

    public static boolean serverEnabled;
    public static boolean fetchAds;
    public static boolean blurEnabled;

    private static Context appContext;
    private static ApiClient apiClient;
    private static AssetManager assetManager;
    private static AdManager adManager;
    private static ConnectionMonitor connectionMonitor;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        // The property is read on every initialize call; localhost:8080 is used only when it is
        // unset.
        apiClient = new ApiClient(System.getProperty("voxel.api_url", "http://localhost:8080"));
        assetManager = new AssetManager(appContext);
        adManager = new AdManager();
        connectionMonitor = new ConnectionMonitor();
        connectionMonitor.startMonitoring(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ApiClient getApiClient() {
        return apiClient;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static AdManager getAdManager() {
        return adManager;
    }

    public static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }
}
