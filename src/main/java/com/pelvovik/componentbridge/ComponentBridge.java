/*
 * Lazily created singleton that starts native code from the iriscomponent_bridge library on a
 * background thread and stops it synchronously.
 */
package com.pelvovik.componentbridge;

import android.util.Log;

public class ComponentBridge {
    public String TAG = getClass().getSimpleName();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to threads that skip the lock.
     */
    private static volatile ComponentBridge sInstance = null;

    static {
        System.loadLibrary("iriscomponent_bridge");
    }

    private ComponentBridge() {
    }

    public static ComponentBridge getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (ComponentBridge.class) {
            if (null == sInstance) {
                sInstance = new ComponentBridge();
            }
        }

        return sInstance;
    }

    public int XRMain(String[] args) {
        if (args == null || args.length == 0) {
            Log.e(TAG, "XRMain so path missed : " );
            return -1;
        }
        final String soPath = args[0];
        // Only args[0] is used, and the native call runs on a new thread, so a return of 0 means
        // only that the thread started, not that the native call succeeded.
        Thread thread = new Thread(() -> {
            Log.d(TAG, "XRMain ... ");
            nativeXRMain(soPath);
        });
        thread.start();
        return 0;
    }

    public int XRExit() {
        Log.d(TAG, "XRExit ... ");
        return nativeXRExit();
    }


    private native int nativeXRMain(String path);

    private native int nativeXRExit();

}
