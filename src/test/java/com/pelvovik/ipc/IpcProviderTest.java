/*
 * Calls the content provider directly, as another process would. It registers a fake process's
 * binder for notices, adds that process's service, then fires the binder's death recipient to
 * check the cleanup. The cleanup removes the dead process's services and tells the remaining
 * processes, forgets its socket-pair records and lets it register again. When a process registered
 * under IrisService dies, the provider kills its own process.
 */
package com.pelvovik.ipc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import com.pelvovik.stubs.ShadowXRNativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job 8: what the provider does when a registered process's binder dies. */
@RunWith(RobolectricTestRunner.class)
public class IpcProviderTest {

    /** Another process's binder: it keeps the provider's death recipient so a test can fire it. */
    static class DyingBinder extends Binder {
        /**
         * This stays null until the provider links to death, so a fresh binder left null shows
         * that no new link was made.
         */
        DeathRecipient recipient;

        /**
         * A local Binder never dies on its own, so the recipient is kept for the test to call
         * binderDied on.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    static Bundle call(String method, Bundle extras) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.pelvovik.ipc"), method, null, extras);
    }

    /**
     * reg_notify registers a process, by pid and namespace, to be told of service changes.
     */
    static DyingBinder register(int pid, String namespace) {
        DyingBinder binder = new DyingBinder();
        Bundle extras = new Bundle();
        extras.putBinder("binder", binder);
        extras.putInt("clientPid", pid);
        extras.putString("namespaceDesc", namespace);
        call("reg_notify", extras);
        return binder;
    }

    static void addService(DyingBinder binder, String name, int pid, String namespace) {
        Bundle extras = new Bundle();
        extras.putBinder("binder", binder);
        extras.putString("name", name);
        extras.putString("protocol", "proto8");
        // The description is the namespace, which is why the notices show "dying" as their third
        // field.
        extras.putString("desc", namespace);
        extras.putInt("servicePid", pid);
        extras.putString("namespaceDesc", namespace);
        assertNotNull(call("addService", extras));
    }

    static boolean registered(String name) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        return call("query", extras).getBinder("binder") != null;
    }

    @Test
    public void aDeadProcessLosesItsNotifierServicesAndSocketPairsAndTheOthersAreTold() throws Exception {
        IpcManagerTest.init("job8");
        IpcManager.addService("job8.own", "proto8", "own", 0);
        DyingBinder dying = register(4242, "dying");
        addService(dying, "job8.dying", 4242, "dying");
        assertTrue(ShadowXRNativeHandler.await("nativeServiceChanged[job8.dying, proto8, dying, 0, true]", IpcManagerTest.WAIT_MILLIS));
        Bundle connect = new Bundle();
        connect.putString("name", "job8.own");
        connect.putInt("pid", 4242);
        connect.putString("namespaceDesc", "dying");
        // isFirst is true only for the first getService of a name from a pid, until that pid's
        // records are dropped.
        assertTrue(call("getService", connect).getBoolean("isFirst"));
        assertFalse(call("getService", connect).getBoolean("isFirst"));
        // The same pid registering again gets no new death link.
        assertNull(register(4242, "dying").recipient);

        dying.recipient.binderDied();

        assertTrue(ShadowXRNativeHandler.await("nativeServiceChanged[job8.dying, proto8, dying, 0, false]", IpcManagerTest.WAIT_MILLIS));
        assertFalse(registered("job8.dying"));
        // After the death the pid's connection record is gone, and the pid can register anew with
        // a fresh link.
        assertTrue(call("getService", connect).getBoolean("isFirst"));
        assertNotNull(register(4242, "dying").recipient);
    }

    @Test
    public void aDeadProcessServicesAreDroppedWhenNoOtherProcessIsRegistered() throws Exception {
        DyingBinder alone = register(4343, "alone");
        addService(alone, "job8.alone", 4343, "alone");

        alone.recipient.binderDied();

        // There is no native record to await for this drop, so the test polls every 10 ms, for up
        // to WAIT_MILLIS.
        long end = System.currentTimeMillis() + IpcManagerTest.WAIT_MILLIS;
        while (registered("job8.alone") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(registered("job8.alone"));
    }

    @Test
    public void theProviderShutsDownWhenIrisServiceDies() {
        register(4444, "IrisService").recipient.binderDied();

        // ShadowProcess keeps the pids passed to Process.killProcess, so this shows the provider
        // killed its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
