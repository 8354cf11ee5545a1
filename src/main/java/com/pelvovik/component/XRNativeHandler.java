/*
 * Declares the static native entry points of the component-env library. They cover path setters,
 * environment and log setup, library preparation and preloading, and callbacks that pass service
 * connection, descriptor and message events in. Two Bundle-returning receive calls carry replies
 * back. The static initializer loads the library when the class is first initialized, so the first
 * call to any method here triggers the load.
 */
package com.pelvovik.component;

import android.os.Bundle;

public class XRNativeHandler {
    public static String TAG = XRNativeHandler.class.getSimpleName();

    static {
        // If the library cannot be found or linked, System.loadLibrary throws UnsatisfiedLinkError
        // and class initialization fails, so later uses of this class fail too.
        System.loadLibrary("component-env");
    }

    public static native void nativeSetCachePath(String path);

    public static native void nativeSetDataPath(String path);

    public static native void nativeSetResourcePath(String path);

    public static native void nativeSetSystemResourcePath(String path);

    public static native void nativeSetXRAppInfo(int type, int version, String path);

    public static native int nativeInitJavaEnv(String envName, Object obj);

    public static native int nativeInitLogEnv(String path);

    public static native void nativeSetJavaObject(String name, Object obj);

    public static native int nativePreloadLibrary(String path);

    public static native void nativePrepareLibrary(String name, int fd);

    public static native void nativePrepareLibraryLoader(int type);

    /**
     * The int returned is used by ComponentBridge.prepareEnv as the descriptor handed to
     * nativePrepareLibrary for the same path.
     */
    public static native int nativeGetFdByFilePath(String path);

    public static native void onServiceSyncHandle(int fd, int oldFd, int state);

    public static native void nativeServiceChanged(String namespaceDesc, String serverProtocol, String serverDesc, int characteristics, boolean connected);

    public static native void nativeIpcServiceChanged(String serviceName, boolean connected);

    public static native void nativeServiceConnected(String namespaceDesc, int serverPid, int serverFd, int clientPid, int clientFd, String serverDesc);

    public static native void nativeIpcFdCreated(String serviceName, int pid, int fd, int oldPid, int oldFd);

    public static native Bundle nativeServiceRecv(String namespaceDesc, Bundle bundle);

    public static native Bundle nativeIpcRecv(String serviceName, Bundle bundle);
}
