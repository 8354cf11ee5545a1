/*
 * Drives the library once from start to finish and prints each answer. It prepares a component's
 * native environment, then takes an IPC service through add, list, connect, send, sync handle and
 * remove, then starts and ends a native main. The shadowed native layer records every call, so the
 * closing loop shows, in order, what reached native code. Service notices and the native main
 * arrive off the calling thread, so the run awaits their records before going on.
 */
package com.pelvovik;

import android.app.Application;
import android.os.Bundle;

import com.pelvovik.component.ComponentBridge;
import com.pelvovik.ipc.IpcClientInfo;
import com.pelvovik.ipc.IpcManager;
import com.pelvovik.ipc.IpcServerInfo;
import com.pelvovik.stubs.ShadowXRNativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The library started in its host as a system component would start it. Run with the README's
 * example command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentEnvExample {

    /** The component's own object, handed to native code as its Java environment. */
    static final class DemoComponent {
        @Override
        public String toString() {
            return "demo-component";
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The library file must exist: nativeGetFdByFilePath must be able to open it, and the
        // shadowed nativeXRMain answers 0 only for an existing path. createNewFile answers false
        // for a file left by an earlier run, and that answer is ignored.
        File library = new File(app.getFilesDir(), "libdemo.so");
        library.createNewFile();

        ComponentBridge.prepareEnv("system-component://demo", new DemoComponent(), "libfatal.so",
                new String[] {library.getPath()}, app.getFilesDir() + "/demo");

        System.out.println("addService: " + IpcManager.addService("demo.echo", "echo", "an echo service", 1));
        // Each await matches the whole recorded text; the last field is true for an added service
        // and false for a removed one.
        ShadowXRNativeHandler.await("nativeServiceChanged[demo.echo, echo, an echo service, 1, true]", 5000);
        for (IpcServerInfo info : IpcManager.getServiceList("ALL")) {
            System.out.println("getServiceList: " + info.mServiceName + " (" + info.mServiceProtocol + ")");
        }
        IpcClientInfo client = IpcManager.getService("demo.echo");
        System.out.println("getService: server pid " + client.mServerPid + ", server descriptor " + client.mServerFd);
        Bundle data = new Bundle();
        data.putString("msg", "hello");
        System.out.println("sendServiceData: " + IpcManager.sendServiceData("demo.echo", data));
        System.out.println("getServiceSyncHandle: " + IpcManager.getServiceSyncHandle("demo.echo"));
        System.out.println("syncIpcControllerPtr: " + IpcManager.syncIpcControllerPtr(0, 0x1234L));
        System.out.println("removeService: " + IpcManager.removeService("demo.echo"));
        ShadowXRNativeHandler.await("nativeServiceChanged[demo.echo, echo, an echo service, 1, false]", 5000);

        // Named in full because this ComponentBridge, which runs the native main, is not the one
        // in com.pelvovik.component that prepared the environment.
        com.pelvovik.componentbridge.ComponentBridge bridge = com.pelvovik.componentbridge.ComponentBridge.getInstance();
        System.out.println("XRMain: " + bridge.XRMain(new String[] {library.getPath()}));
        ShadowXRNativeHandler.await("nativeXRMain[" + library.getPath() + "]", 5000);
        System.out.println("XRExit: " + bridge.XRExit());

        System.out.println("what reached the native runtime, in order:");
        for (String call : ShadowXRNativeHandler.calls()) {
            System.out.println("  " + call);
        }
    }
}
