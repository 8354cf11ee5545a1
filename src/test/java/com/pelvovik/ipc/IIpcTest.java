/*
 * Sends each binder call through the Proxy that asInterface builds. In the stub's own log it then
 * checks that the arguments arrived in call order, and that replies and changes to arguments came
 * back to the caller.
 */
package com.pelvovik.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 10: the binder contract, as another process reaches a Stub through the Proxy. */
@RunWith(RobolectricTestRunner.class)
public class IIpcTest {

    @Test
    public void aCallThroughTheProxyReachesTheStubWithItsArgumentsAndTheReplyComesBack() throws Exception {
        List<String> seen = new ArrayList<>();
        IIpc.Stub remote = new IIpc.Stub() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Answering null makes asInterface treat this binder as another process's and wrap
                // it in a Proxy, so the calls pass through parcels; assertNotSame confirms the
                // wrap.
                return null;
            }

            @Override
            public Bundle send(Bundle bundle) {
                seen.add("send " + bundle.getString("k"));
                // Changing the argument lets the test see that the caller's Bundle comes back
                // holding the stub's change.
                bundle.putString("k", "changed");
                Bundle reply = new Bundle();
                reply.putString("reply", "sent");
                return reply;
            }

            @Override
            public void onServiceChanged(String name, String protocol, String desc, int characteristics, boolean added) {
                seen.add("changed " + name + " " + protocol + " " + desc + " " + characteristics + " " + added);
            }

            @Override
            public void onFdCreated(String name, ParcelFileDescriptor read, ParcelFileDescriptor write, int pid, int tid) {
                // Descriptors are logged only as null or not null, which is all the expected log
                // compares.
                seen.add("fd " + name + " " + (read == null) + " " + (write == null) + " " + pid + " " + tid);
            }

            @Override
            public Bundle serviceReply(Bundle bundle) {
                return null;
            }

            @Override
            public Bundle serviceSend(Bundle bundle) {
                return bundle;
            }

            @Override
            public void onServiceFdCreated(String name, ParcelFileDescriptor fd, int pid, int tid, String namespace) {
                seen.add("serviceFd " + name + " " + (fd == null) + " " + pid + " " + tid + " " + namespace);
            }

            @Override
            public void onServiceSyncHandle(ParcelFileDescriptor fd, int pid, int tid) {
                seen.add("sync " + (fd == null) + " " + pid + " " + tid);
            }
        };
        IIpc proxy = IIpc.Stub.asInterface(remote);
        assertNotSame(remote, proxy);

        Bundle data = new Bundle();
        data.putString("k", "v");
        assertEquals("sent", proxy.send(data).getString("reply"));
        assertEquals("changed", data.getString("k"));
        proxy.onServiceChanged("svc", "proto", "desc", 7, false);
        File file = File.createTempFile("job10", ".fd");
        // An open read end and a null write end show that a real descriptor arrives as non-null
        // and a null one as null.
        proxy.onFdCreated("svc", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), null, 8, 9);
        proxy.onServiceFdCreated("svc", null, 11, 12, "ns");
        proxy.onServiceSyncHandle(null, 13, 14);

        // serviceReply and serviceSend are never called, so the log holds exactly these five
        // entries, in call order.
        assertEquals(List.of("send v", "changed svc proto desc 7 false", "fd svc false true 8 9",
                "serviceFd svc true 11 12 ns", "sync true 13 14"), seen);
    }
}
