package com.belriza.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps campaign assets in the app's cache dir, one file per asset key.
 */
public class AssetManager {
    private static final String TAG = AssetManager.class.getSimpleName();

    private final File cacheDir;

    public AssetManager(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * Downloads off the main thread; the file appears under the key only once it is complete.
     */
    public void fetchItem(final String key, final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    File part = File.createTempFile("asset", ".part", cacheDir);
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part.toPath(), new File(cacheDir, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    Log.w(TAG, "Could not fetch asset " + key, e);
                }
            }
        });
    }

    public void cleanup(String key) {
        new File(cacheDir, key).delete();
    }
}
