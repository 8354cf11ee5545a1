/*
 * Stand-in for the native library component-env (the platform's XR runtime), which is not here:
 * a Robolectric shadow of XRNativeHandler that records each native call with its arguments, in
 * order, so that a test or the example can read what reached native code.
 */
package com.pelvovik.stubs;

import android.os.Bundle;

import com.pelvovik.component.XRNativeHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each recorded call wakes any thread blocked in await, which rechecks the list and waits on the
 * class monitor until the time left runs out. calls answers a snapshot copy, so later records do
 * not change a list a test already holds. Paths that cannot be opened make nativeGetFdByFilePath
 * answer -1 but still record the call.
 */
@Implements(XRNativeHandler.class)
public class ShadowXRNativeHandler {
    /** Each call as "name[arg, arg, ...]", oldest first. */
    private static final List<String> CALLS = new ArrayList<>();
    /** Files opened by nativeGetFdByFilePath stay open, as native code would keep them. */
    private static final List<FileInputStream> OPENED = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        CALLS.add(name + Arrays.deepToString(args));
        ShadowXRNativeHandler.class.notifyAll();
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    /** Waits up to timeoutMillis for a recorded call that is exactly this text; answers whether it came. */
    public static synchronized boolean await(String call, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!CALLS.contains(call)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            ShadowXRNativeHandler.class.wait(left);
        }
        return true;
    }

    @Implementation
    protected static void nativeSetCachePath(String path) {
        record("nativeSetCachePath", path);
    }

    @Implementation
    protected static void nativeSetDataPath(String path) {
        record("nativeSetDataPath", path);
    }

    @Implementation
    protected static void nativeSetResourcePath(String path) {
        record("nativeSetResourcePath", path);
    }

    @Implementation
    protected static void nativeSetSystemResourcePath(String path) {
        record("nativeSetSystemResourcePath", path);
    }

    @Implementation
    protected static void nativeSetXRAppInfo(int type, int version, String path) {
        record("nativeSetXRAppInfo", type, version, path);
    }

    @Implementation
    protected static int nativeInitJavaEnv(String envName, Object obj) {
        record("nativeInitJavaEnv", envName, obj);
        return 0;
    }

    @Implementation
    protected static int nativeInitLogEnv(String path) {
        record("nativeInitLogEnv", path);
        return 0;
    }

    @Implementation
    protected static int nativePreloadLibrary(String path) {
        record("nativePreloadLibrary", path);
        return 0;
    }

    @Implementation
    protected static void nativePrepareLibrary(String name, int fd) {
        record("nativePrepareLibrary", name, fd);
    }

    @Implementation
    protected static void nativePrepareLibraryLoader(int type) {
        record("nativePrepareLibraryLoader", type);
    }

    @Implementation
    protected static int nativeGetFdByFilePath(String path) {
        int fd = -1;
        try {
            FileInputStream in = new FileInputStream(path);
            synchronized (ShadowXRNativeHandler.class) {
                OPENED.add(in);
            }
            fd = ShadowSocketpairLinux.fdNumber(in.getFD());
        } catch (IOException e) {
            // Not openable: native code answers -1.
        }
        record("nativeGetFdByFilePath", path);
        return fd;
    }

    @Implementation
    protected static void onServiceSyncHandle(int fd, int oldFd, int state) {
        record("onServiceSyncHandle", fd, oldFd, state);
    }

    @Implementation
    protected static void nativeServiceChanged(String namespaceDesc, String serverProtocol, String serverDesc, int characteristics, boolean connected) {
        record("nativeServiceChanged", namespaceDesc, serverProtocol, serverDesc, characteristics, connected);
    }

    @Implementation
    protected static void nativeIpcServiceChanged(String serviceName, boolean connected) {
        record("nativeIpcServiceChanged", serviceName, connected);
    }

    @Implementation
    protected static void nativeServiceConnected(String namespaceDesc, int serverPid, int serverFd, int clientPid, int clientFd, String serverDesc) {
        record("nativeServiceConnected", namespaceDesc, serverPid, serverFd, clientPid, clientFd, serverDesc);
    }

    @Implementation
    protected static void nativeIpcFdCreated(String serviceName, int pid, int fd, int oldPid, int oldFd) {
        record("nativeIpcFdCreated", serviceName, pid, fd, oldPid, oldFd);
    }

    @Implementation
    protected static Bundle nativeServiceRecv(String namespaceDesc, Bundle bundle) {
        record("nativeServiceRecv", namespaceDesc, bundle);
        return new Bundle(bundle);
    }

    @Implementation
    protected static Bundle nativeIpcRecv(String serviceName, Bundle bundle) {
        record("nativeIpcRecv", serviceName, bundle);
        return new Bundle(bundle);
    }
}
