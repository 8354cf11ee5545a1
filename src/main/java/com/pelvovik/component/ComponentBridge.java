/*
 * Prepares the native runtime for a system component in a fixed order. It sets up the library
 * loader, registers each library path's descriptor under its file name and preloads fatalLibrary.
 * It then initializes logging and the Java environment, records the app info and calls
 * IpcManager.init. Last, it hands native code its system resource, resource, data and cache
 * directories.
 */
package com.pelvovik.component;

import android.content.Context;

import com.pelvovik.ipc.IpcManager;

import java.io.File;

public final class ComponentBridge {
    private static final String TAG = ComponentBridge.class.getSimpleName();

    private static final int APP_TYPE_SYSTEM_COMPONENT = -1000;
    private static final String XR_SERVER_PROVIDER_AUTH = "com.pelvovik.provider.BinderProvider";
    private static final String XR_SERVER_IPC_MANAGER = "com.pelvovik.ipc.IpcManager";

    public static void prepareEnv(
            String appUri, Object javaObject,
            String fatalLibrary, String[] libraryPaths,
            String basePath
    ) {
        Context context = Utils.getApp();

        XRNativeHandler.nativePrepareLibraryLoader(-1);
        if (libraryPaths != null) {
            for (String path : libraryPaths) {
                int fd = XRNativeHandler.nativeGetFdByFilePath(path);
                String fileName = (new File(path)).getName();
                // Libraries are registered by bare file name, so /a/libx.so and /b/libx.so both
                // register as libx.so.
                XRNativeHandler.nativePrepareLibrary(fileName, fd);
            }
        }
        // The preload runs only after every entry of libraryPaths has been registered.
        XRNativeHandler.nativePreloadLibrary(fatalLibrary);

        String logPropertyPath = context.getFilesDir().getAbsolutePath() +
                "/system/resource/property/persist/property.json";
        XRNativeHandler.nativeInitLogEnv(logPropertyPath);

        XRNativeHandler.nativeInitJavaEnv("SystemComponent", javaObject);
        XRNativeHandler.nativeSetXRAppInfo(
                APP_TYPE_SYSTEM_COMPONENT, 1, "system-component://" + javaObject.getClass().getPackage().getName());

        IpcManager.init(context, javaObject.toString());

        XRNativeHandler.nativeSetSystemResourcePath(context.getFilesDir().getAbsolutePath() + "/system/resource/");
        XRNativeHandler.nativeSetResourcePath(basePath + "/resource/");
        XRNativeHandler.nativeSetDataPath(basePath + "/data/");

        String appName = appUri.substring("system-component://".length());
        String cachePath = context.getCacheDir().getAbsolutePath() + "/home/root/app/" + appName + "/";
        File cacheDir = new File(cachePath);
        // The cache directory is created, with its parents, only if it is missing, and only then
        // is its path passed to native code.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        XRNativeHandler.nativeSetCachePath(cachePath);
    }
}
