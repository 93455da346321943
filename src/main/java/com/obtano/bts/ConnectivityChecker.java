/*
 * Answers network and storage questions through static methods that share the context field.
 * isAvailable and canDownload dereference context, so setContext must run before them or they
 * throw NullPointerException.
 */
package com.obtano.bts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network and the download cache can be used now. It holds the application context
 * that the services using it hand over in their onCreate; the cache folder is found through it.
 */
public final class ConnectivityChecker {
    static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Online: the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The cache folder exists and can be read; before the first download there is none.
     */
    public static boolean canReadCache() {
        return new File(AudioCacheMap.getDirectory()).canRead();
    }

    /**
     * Online, and the app's files folder, which holds the cache folder, can be written.
     */
    public static boolean canDownload() {
        // The network check comes first, so the folder is not examined while offline.
        return isAvailable() && context.getFilesDir().canWrite();
    }
}
