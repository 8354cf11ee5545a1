/*
 * Exercises each IpcManager operation against the content provider declared in the manifest, and
 * reads the shadowed native record to see what reached native code. Each test calls init with its
 * own namespace and prefixes its service names with it. The native record is static, so the
 * prefixes keep matches from picking up another test's calls. Notices of added or removed services
 * arrive asynchronously and are awaited; everything else is checked right after the call.
 */
package com.pelvovik.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.pelvovik.stubs.ShadowXRNativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The jobs of IpcManager, each through the provider that Robolectric loads from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class IpcManagerTest {
    static final long WAIT_MILLIS = 5000;

    static void init(String namespace) {
        IpcManager.init(RuntimeEnvironment.getApplication(), namespace);
    }

    /**
     * A null list becomes empty, since getServiceList answers null when nothing matches.
     */
    static List<String> names(List<IpcServerInfo> services) {
        List<String> names = new ArrayList<>();
        if (services != null) {
            for (IpcServerInfo info : services) {
                names.add(info.mServiceName);
            }
        }
        return names;
    }

    /**
     * Scans the whole record, earlier tests included, which is why the prefixes carry the job
     * name.
     */
    static List<String> callsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : ShadowXRNativeHandler.calls()) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    @Test
    public void addServiceTellsEveryRegisteredProcessAndRefusesEmptyOrDuplicateNames() throws Exception {
        init("job1");
        assertTrue(IpcManager.addService("job1.echo", "proto1", "desc1", 3));
        // The process that added the service is itself among those told.
        assertTrue(ShadowXRNativeHandler.await("nativeServiceChanged[job1.echo, proto1, desc1, 3, true]", WAIT_MILLIS));

        // A second add of the same name is refused even with another description, and an empty
        // name is refused outright.
        assertFalse(IpcManager.addService("job1.echo", "proto1", "other", 0));
        assertFalse(IpcManager.addService("", "proto1", "desc1", 0));
    }

    @Test
    public void getServiceListFiltersByProtocolAndCheckServiceFindsTheService() {
        init("job2");
        IpcManager.addService("job2.a", "job2.protoA", "a", 0);
        IpcManager.addService("job2.b", "job2.protoB", "b", 0);

        // Protocol matching is exact. "ALL" and the empty string both mean every service, and a
        // protocol with no service gives null rather than an empty list.
        assertEquals(List.of("job2.a"), names(IpcManager.getServiceList("job2.protoA")));
        assertTrue(names(IpcManager.getServiceList("ALL")).containsAll(List.of("job2.a", "job2.b")));
        assertTrue(names(IpcManager.getServiceList("")).containsAll(List.of("job2.a", "job2.b")));
        assertNull(IpcManager.getServiceList("job2.none"));

        assertTrue(IpcManager.checkService("job2.b"));
        assertFalse(IpcManager.checkService("job2.unknown"));
    }

    @Test
    public void getServiceHandsOutASocketPairOnceAndReusesItAfterwards() {
        init("job3");
        IpcManager.addService("job3.echo", "proto3", "desc3", 5);

        // The first request creates a socket pair and reports it to native code exactly once, with
        // the service's protocol and characteristics; the prefix fixes the second field of that
        // record at 0.
        IpcClientInfo first = IpcManager.getService("job3.echo");
        assertNotNull(first);
        assertTrue(first.mServerFd >= 0);
        assertEquals("proto3", first.mServerProtocol);
        assertEquals(5, first.mCharacteristics);
        List<String> connected = callsStartingWith("nativeServiceConnected[job3.echo, 0, ");
        assertEquals(1, connected.size());

        // A repeat request hands back the same descriptor and adds a record identical to the
        // first, rather than making a new pair.
        IpcClientInfo again = IpcManager.getService("job3.echo");
        assertEquals(first.mServerFd, again.mServerFd);
        List<String> reconnected = callsStartingWith("nativeServiceConnected[job3.echo, 0, ");
        assertEquals(List.of(connected.get(0), connected.get(0)), reconnected);

        assertNull(IpcManager.getService("job3.unknown"));
    }

    @Test
    public void sendServiceDataReachesTheServiceProcessAndBringsItsAnswerBack() {
        init("job4");
        IpcManager.addService("job4.echo", "proto4", "desc4", 0);
        Bundle data = new Bundle();
        data.putString("msg", "hello");

        // The shadowed nativeServiceRecv returns a copy of what it receives. So the "service" key
        // in the answer, next to the caller's "msg", shows that the name was added to the data
        // before it reached native code.
        Bundle answer = IpcManager.sendServiceData("job4.echo", data);

        assertNotNull(answer);
        assertEquals("hello", answer.getString("msg"));
        assertEquals("job4.echo", answer.getString("service"));
        assertEquals(1, callsStartingWith("nativeServiceRecv[job4.echo, ").size());
        // Null data and an unknown service both give null.
        assertNull(IpcManager.sendServiceData("job4.echo", null));
        assertNull(IpcManager.sendServiceData("job4.unknown", new Bundle()));
    }

    @Test
    public void getServiceSyncHandleGivesEachEndItsDescriptor() {
        init("job5");
        IpcManager.addService("job5.echo", "proto5", "desc5", 0);

        // This is the client's handle. The server end gets a different descriptor, so the newest
        // onServiceSyncHandle record must not begin with this number.
        int handle = IpcManager.getServiceSyncHandle("job5.echo");

        assertTrue(handle >= 0);
        List<String> serverEnd = callsStartingWith("onServiceSyncHandle[");
        assertFalse(serverEnd.isEmpty());
        assertFalse(serverEnd.get(serverEnd.size() - 1).startsWith("onServiceSyncHandle[" + handle + ","));
        assertEquals(-1, IpcManager.getServiceSyncHandle("job5.unknown"));
    }

    @Test
    public void syncIpcControllerPtrKeepsTheFirstPointerUntilThePidIsReused() {
        init("job6");
        // The first pointer stored for pid 606 wins: the second call, which offers 200, still
        // answers 100.
        assertEquals(100L, IpcManager.syncIpcControllerPtr(606, 100L));
        assertEquals(100L, IpcManager.syncIpcControllerPtr(606, 200L));

        // Moving this process's reported start time by 1000 ms makes the entry stored for 606
        // count as stale, so 300 replaces it; the check compares start times as well as pids.
        ShadowProcess.setStartElapsedRealtime(android.os.Process.getStartElapsedRealtime() + 1000);
        assertEquals(300L, IpcManager.syncIpcControllerPtr(606, 300L));
    }

    @Test
    public void removeServiceTellsEveryRegisteredProcessAndDropsTheService() throws Exception {
        init("job7");
        IpcManager.addService("job7.echo", "proto7", "desc7", 1);
        assertTrue(IpcManager.checkService("job7.echo"));

        // Removal sends a notice with false, after which the service is gone from lists, lookups
        // and checks; removing an unknown name answers false.
        assertTrue(IpcManager.removeService("job7.echo"));

        assertTrue(ShadowXRNativeHandler.await("nativeServiceChanged[job7.echo, proto7, desc7, 1, false]", WAIT_MILLIS));
        assertFalse(names(IpcManager.getServiceList("proto7")).contains("job7.echo"));
        assertNull(IpcManager.getService("job7.echo"));
        assertFalse(IpcManager.checkService("job7.echo"));
        assertFalse(IpcManager.removeService("job7.unknown"));
    }

    @Test
    public void theProcessBinderHandsDataAndDescriptorsToTheServiceListener() throws Exception {
        init("job9");
        List<String> seen = new ArrayList<>();
        IpcManager.registerListener("job9.echo", new IpcManager.DatahandlerListener() {
            @Override
            public Bundle handleData(String serviceName, Bundle data) {
                Bundle answer = new Bundle();
                answer.putString("answer", serviceName + ":" + data.getString("msg"));
                return answer;
            }

            @Override
            public void onFdCreate(String serviceName, int clientReadFd, int clientWriteFd, int clientPid, int clientTid) {
                seen.add(serviceName + " " + clientReadFd + " " + clientWriteFd + " " + clientPid + " " + clientTid);
            }

            @Override
            public void onServiceChanged(String serviceName, boolean add) {
            }
        });
        IpcManager.addService("job9.echo", "proto9", "desc9", 0);
        Bundle query = new Bundle();
        query.putString("name", "job9.echo");
        // The provider's "query" answers the binder of the process that added the service, here
        // this process, reached as another process would reach it.
        IBinder binder = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://com.pelvovik.ipc"), "query", null, query).getBinder("binder");
        IIpc process = IIpc.Stub.asInterface(binder);

        Bundle data = new Bundle();
        data.putString("target", "job9.echo");
        data.putString("msg", "hi");
        // The data must name its service under "target". Without FlagKey only the Java listener
        // handles it, and native code sees nothing.
        assertEquals("job9.echo:hi", process.send(data).getString("answer"));
        assertTrue(callsStartingWith("nativeIpcRecv[job9.echo").isEmpty());

        data.putInt("FlagKey", 1);
        // With FlagKey 1 the data also goes once to nativeIpcRecv, yet the answer still carries
        // the listener's "answer" key, which the shadow's echo of the input would not have.
        assertEquals("job9.echo:hi", process.send(data).getString("answer"));
        assertEquals(1, callsStartingWith("nativeIpcRecv[job9.echo").size());

        data.remove("target");
        assertNull(process.send(data));

        File file = File.createTempFile("job9", ".fd");
        // Known content lets the descriptors be identified by reading through /proc/self/fd after
        // the test's own handles are closed.
        Files.writeString(file.toPath(), "job9 channel");
        ParcelFileDescriptor read = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        ParcelFileDescriptor write = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
        process.onFdCreated("job9.echo", read, write, 41, 42);
        assertEquals(1, seen.size());
        String[] fds = seen.get(0).split(" ");
        assertEquals(List.of("job9.echo", "41", "42"), List.of(fds[0], fds[3], fds[4]));
        // Closing the test's ParcelFileDescriptors leaves the numbers the listener received still
        // open, so those numbers belong to the receiving side.
        read.close();
        write.close();
        assertEquals("job9 channel", Files.readString(Paths.get("/proc/self/fd/" + fds[1])));
        assertEquals("job9 channel", Files.readString(Paths.get("/proc/self/fd/" + fds[2])));
    }
}
