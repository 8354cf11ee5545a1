/*
 * Runs a registry inside a content provider that other processes reach through call(). Servers
 * register named services with their binders. Clients look services up and get one end of a Unix
 * socket pair, while the other end is handed to the server process through its IIpc binder.
 * Registrations, socket pairs, notifier binders and per-pid controller values live in concurrent
 * maps, and the request methods are synchronized on the provider. Added and removed services are
 * posted to a private handler thread, which applies removals and calls onServiceChanged on every
 * registered notifier. A death recipient attached when a notifier registers clears a dead
 * process's notifier, services and socket pairs.
 */
package com.pelvovik.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IpcProvider extends ContentProvider {
    private static final String TAG = "IpcProvider";

    public static final String ADD_SERVICE = "addService";
    public static final String REMOVE_SERVICE = "removeService";
    public static final String GET_SERVICE = "getService";
    public static final String GET_SERVICE_LIST = "getServiceList";
    public static final String GET_SERVICE_SYNC_HANDLE = "getServiceSyncHandle";
    public static final String SYNC_IPC_CONTROLLER_PTR = "syncIpcControllerPtr";


    public static final String REG_NOTIFY = "reg_notify";
    public static final String QUERY = "query";

    /**
     * Controller value per pid, paired with mClientProcessStartTimes so that a reused pid can be
     * told apart by its start time.
     */
    private ConcurrentMap<Integer, Long> mIpcControllerPtrs = new ConcurrentHashMap<>();
    private ConcurrentMap<Integer, Long> mClientProcessStartTimes = new ConcurrentHashMap<>();

    /**
     * Notifier binders keyed by process key such as "1234_ns"; only keys present here receive
     * change callbacks and take part in death cleanup.
     */
    private ConcurrentMap<String, IBinder> mProcessNotifier = new ConcurrentHashMap<>();
    /**
     * Service name to full record including the server binder; entries are removed only on the
     * handler thread.
     */
    private ConcurrentMap<String, IpcServerInfo> mServiceInfos = new ConcurrentHashMap<>();
    /**
     * Socket pairs keyed by connection key; getService hands index 0 to the side with the lower
     * pid.
     */
    private ConcurrentMap<String, ParcelFileDescriptor[]> mProcessPairs = new ConcurrentHashMap<>();

    /**
     * Message codes posted to mHandler and read back in handleMessage.
     */
    private static final int SERVICE_ADDED = 0;
    private static final int SERVICE_REMOVED = 1;
    private Handler mHandler;
    private MyHandlerThread mHandlerThread;



    @Override
    public boolean onCreate() {
        // The handler uses the thread's looper and the thread itself as callback, so notifications
        // run off the binder threads in the order they were posted.
        mHandlerThread = new MyHandlerThread("IpcProviderHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerThread);
        Log.i(TAG, "onCreate");
        return true;
    }

    @Override
    public void shutdown() {
        Log.i(TAG, "shutdown");
        // Ends the whole hosting process, not just this provider.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** The class for callbacks */
    private class CallbackDeathRecipient implements IBinder.DeathRecipient {
        private IBinder mBinder;
        private int mPid;
        private String mNamespaceDesc;

        /**
         * Keeps the pid and namespace of the registering process because binderDied receives no
         * arguments and must rebuild the process key from them.
         */
        CallbackDeathRecipient(IBinder binder, int pid, String namespaceDesc) {
            mPid = pid;
            mBinder = binder;
            mNamespaceDesc = namespaceDesc;
        }
        /** Drops the services and socket pairs of a dead client; shuts down if IrisService dies */
        @Override
        public synchronized void binderDied() {
            Log.e(TAG, "binder died, pid: " + mPid);

            //if IrisService is dead, we just shut down IpcProvider
            if (mNamespaceDesc.equals("IrisService")) {
                Log.e(TAG, "IrisService binder died");
                shutdown();
                return;
            }

            // Removing the notifier first means the dead process is not notified of its own
            // services' removal, and the loop below never pairs this key with itself.
            String clientKey = getProcessKey(mPid,mNamespaceDesc);
            mProcessNotifier.remove(clientKey);

            // Every service whose recorded server pid matches is queued for removal, whatever its
            // namespace; the handler thread drops it and tells the remaining notifiers.
            for (Map.Entry<String, IpcServerInfo> entry : mServiceInfos.entrySet()) {
                if (entry.getValue().mServerPid == mPid) {
                    Log.i(TAG, "Service: " + entry.getKey() + " binder died!");
                    Message msg = Message.obtain();
                    msg.what = SERVICE_REMOVED;
                    msg.obj = entry.getKey();
                    mHandler.sendMessage(msg);
                }

            }

            //remove connection fd pairs mapping relation when it's died
            for (Map.Entry<String, IBinder> entry : mProcessNotifier.entrySet()) {
                IBinder binder = entry.getValue();
                if (binder == null) {
                    continue;
                }

                // Pairs are looked up in both orders because the dead process may have been either
                // the client or the server of a connection; only peers still in mProcessNotifier
                // are checked.
                String otherClientKey = entry.getKey();
                String connectionKey  = getConnectionKey(clientKey, otherClientKey);
                ParcelFileDescriptor[] pfds = mProcessPairs.get(connectionKey);
                if (null != pfds) {
                    try {
                        // Closes the provider's own copies of both ends before the entry is
                        // dropped.
                        pfds[0].close();
                        pfds[1].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mProcessPairs.remove(connectionKey);
                    Log.e(TAG, "binder died, remove " + connectionKey);
                }

                connectionKey  = getConnectionKey(otherClientKey, clientKey);
                pfds = mProcessPairs.get(connectionKey);
                if (null != pfds) {
                    try {
                        pfds[0].close();
                        pfds[1].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mProcessPairs.remove(connectionKey);
                    Log.e(TAG, "binder died, remove " + connectionKey);
                }
            }
        }

    }

    /**
     * Returns null for an empty or unknown name. The empty bundle only means removal was queued:
     * the entry stays in mServiceInfos until the handler thread runs. The namespace and pid from
     * the bundle are only logged.
     */
    private synchronized Bundle removeService(Bundle extras) {
        String serviceName = extras.getString("name");
        if (TextUtils.isEmpty(serviceName)) {
            return null;
        }

        if (!mServiceInfos.containsKey(serviceName)) {
            Log.w(TAG, "Service: " + serviceName + " not exist!!! ");
            return null;
        }

        Log.i(TAG, " Service: " + serviceName + " " +
                extras.getString("namespaceDesc") + " removed! From pid:" +
                extras.getInt("servicePid", 0));

        Message msg = Message.obtain();
        msg.what = SERVICE_REMOVED;
        msg.obj = serviceName;
        mHandler.sendMessage(msg);

        return new Bundle();
    }

    /**
     * A missing name gives a bundle with isExist false; a failed socket pair or a failed server
     * call gives null.
     */
    private synchronized Bundle getService(Bundle extras) {
        String serviceName = extras.getString("name");


        Bundle res = new Bundle();
        if (!mServiceInfos.containsKey(serviceName)) {
            res.putBoolean("isExist", false);
            Log.w(TAG,"IpcProvider doesn't contain Service: " + serviceName);
            return res;
        }

        IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
        if (null == serverInfo) {
            res.putBoolean("isExist", false);
            Log.w(TAG,"IpcProvider has broken Service: " + serviceName);
            return res;
        }

        String clientNamespaceDesc = extras.getString("namespaceDesc");
        int clientPid = extras.getInt("pid", 0);
        int clientUid = extras.getInt("uid", 0);

        String clientKey = getProcessKey(clientPid, clientNamespaceDesc);
        String serverKey = getProcessKey(serverInfo.mServerPid, serverInfo.mNamespaceDesc);
        // The key depends only on the two processes, so all services of one server process share
        // one pair per client process; e.g. client 100 with namespace "a" and server 200 with "b"
        // give "S[200_b]_C[100_a]".
        String connectionKey = getConnectionKey(clientKey, serverKey);

        Log.i(TAG, "get service:" + serviceName + " connectionKey:" + connectionKey);

        res.putBoolean("isExist", true);

        try {
            boolean isFirst = false;

            ParcelFileDescriptor[] pfds = mProcessPairs.get(connectionKey);

            if (null == pfds) {
                pfds = createSocketPair();
                if (pfds == null) {
                    return null;
                }

                isFirst = true;
            }

            // When the caller's pid is lower, clientFd is pfds[0] and serverFd is pfds[1];
            // otherwise the roles swap, e.g. caller 100 and server 200 give clientFd pfds[0],
            // caller 300 and server 200 give clientFd pfds[1].
            ParcelFileDescriptor clientFd = (clientPid < serverInfo.mServerPid) ? pfds[0] : pfds[1];
            ParcelFileDescriptor serverFd = (clientPid < serverInfo.mServerPid) ? pfds[1] : pfds[0];

            IBinder binder = serverInfo.mBinder;
            IIpc service = IIpc.Stub.asInterface(binder);
            // The server is handed clientFd only on the first call for this connection and null
            // afterwards, together with the caller's pid, uid and namespace.
            service.onServiceFdCreated(serviceName, isFirst? clientFd : null,
                    clientPid, clientUid, clientNamespaceDesc);
            // Kept for later connections only once the server has its end.
            if (isFirst) {
                mProcessPairs.put(connectionKey, pfds);
            }

            res.putInt("serverPid", serverInfo.mServerPid);
            res.putString("serverNamespaceDesc", serverInfo.mNamespaceDesc);
            res.putString("protocol", serverInfo.mServiceProtocol);
            res.putString("desc", serverInfo.mServiceDesc);
            res.putInt("characteristics", serverInfo.mCharacteristics);
            res.putBoolean("isFirst", isFirst);
            // serverFd goes back to the caller only on the first call; later callers get isFirst
            // false and no descriptor.
            if(isFirst){
                res.putParcelable("serverFd", serverFd);
            }

            return res;
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "getService Failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Treats "" and "ALL" as matching every protocol; results are keyed "Service0", "Service1" and
     * so on, with the total stored under "count".
     */
    private synchronized Bundle getServiceList(Bundle extras) {
        String protocol = extras.getString("protocol");

        int iServiceNum = 0;

        Bundle services = new Bundle();
        for (Map.Entry<String, IpcServerInfo> entry : mServiceInfos.entrySet()) {
            IpcServerInfo info = entry.getValue();
            if (protocol.equals("") || protocol.equals("ALL") || info.mServiceProtocol.equals(protocol)) {
                // Copies are built with a null binder, so the serialized records carry only the
                // descriptive fields.
                IpcServerInfo service = new IpcServerInfo();
                service.init(info.mServiceName, info.mServiceProtocol, info.mServiceDesc,
                        info.mNamespaceDesc, info.mServerPid, info.mCharacteristics, null);
                services.putSerializable("Service" + iServiceNum, service);
                ++iServiceNum;
            }
        }
        services.putInt("count", iServiceNum);

        return services;
    }

    /**
     * Unlike getService, builds a fresh socket pair on every call and stores none of it.
     */
    private synchronized Bundle getServiceSyncHandle(Bundle extras) {
        Bundle res = new Bundle();

        String serviceName = extras.getString("serviceName");
        if(TextUtils.isEmpty(serviceName)){
            Log.e(TAG, "getServiceSyncHandle empty serviceName");
            return null;
        }
        if(!mServiceInfos.containsKey(serviceName)){
            Log.e(TAG, "getServiceSyncHandle has no this serviceName:"+serviceName);
            return null;
        }

        int clientPid = extras.getInt("clientPid");
        int clientTid = extras.getInt("clientTid");

        try {

            ParcelFileDescriptor[] pfds = createSocketPair();
            if (pfds == null) {
                return null;
            }

            ParcelFileDescriptor clientSyncHandle = pfds[0];
            ParcelFileDescriptor serverSyncHandle = pfds[1];

            IpcServerInfo serverInfo = mServiceInfos.get(serviceName);
            if (null == serverInfo) {
                return null;
            }

            IBinder binder = serverInfo.mBinder;
            IIpc service = IIpc.Stub.asInterface(binder);
            // The server gets index 1 along with the caller's pid and tid; the provider closes its
            // copy after the call and returns index 0 to the caller.
            service.onServiceSyncHandle(serverSyncHandle, clientPid, clientTid);
            serverSyncHandle.close();
            res.putParcelable("syncHandle", clientSyncHandle);

            return res;
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "getServiceSyncHandle Failed " + e.getMessage());
            return res;
        }

    }

    /**
     * Returns null for an empty or already registered name; a name stays taken until the handler
     * thread has processed its removal.
     */
    private synchronized Bundle addService(Bundle extras) {
        IBinder binder = extras.getBinder("binder");

        String serviceName = extras.getString("name");

        if(TextUtils.isEmpty(serviceName)){
            Log.e(TAG, "Service has empty name!");
            return null;
        }
        // a service can only be added once
        if (mServiceInfos.containsKey(serviceName)) {
            Log.e(TAG, "Service: " + serviceName + " already added, cannot add a service more than once!!!");
            return null;
        }

        String protocol = extras.getString("protocol");
        String desc = extras.getString("desc");
        int characteristics = extras.getInt("characteristics");
        String namespaceDesc = extras.getString("namespaceDesc");
        // This pid is later compared with getService callers' pids and with dead notifier pids in
        // binderDied.
        int servicePid = extras.getInt("servicePid", 0);

        IpcServerInfo serverInfo = new IpcServerInfo();
        serverInfo.init(serviceName, protocol, desc, namespaceDesc, servicePid, characteristics, binder);
        mServiceInfos.put(serviceName, serverInfo);

        Log.i(TAG," Service:" + serviceName + " Protocol:" + protocol + " Desc:" + desc +
                " Characteristics:" + characteristics + " Namespace:" + namespaceDesc +
                " added! From pid:" + servicePid);


        // Posted after the record is stored, so handleMessage can find it when announcing the
        // addition.
        Message msg = Message.obtain();
        msg.what = SERVICE_ADDED;
        msg.obj = serviceName;
        mHandler.sendMessage(msg);

        return new Bundle();
    }

    /**
     * Keeps the first controller value reported for a pid and returns it to later callers; e.g.
     * pid 42 with start time 1000 and value 7 stores 7, a later call with start 1000 and value 9
     * still gets 7, and a call with start 2000 replaces the entry with 9.
     */
    private synchronized  Bundle syncControllerPtr(Bundle extras){
        Bundle res = new Bundle();

        int pid = extras.getInt("pid");
        long processStartTime = extras.getLong("processStartTime");
        long controllerPtr = extras.getLong("controllerPtr");
        if(!mIpcControllerPtrs.containsKey(pid)){
            mIpcControllerPtrs.put(pid,controllerPtr);
            mClientProcessStartTimes.put(pid,processStartTime);
            res.putLong("controllerPtr",controllerPtr);

            Log.i(TAG,"syncIpcControllerPtr add pid:"+pid+
                    " processStartTime:"+processStartTime+
                    " controllerPtr:"+controllerPtr);
        }
        else{
            // Reached only if the two maps disagree about a pid; the stored controller value is
            // still returned.
            if(!mClientProcessStartTimes.containsKey(pid)){
                Log.e(TAG,"syncIpcControllerPtr pid:"+pid+
                        " has no processStartTime!!");
            }
            else if(mClientProcessStartTimes.get(pid) != processStartTime){
                mIpcControllerPtrs.put(pid,controllerPtr);
                mClientProcessStartTimes.put(pid,processStartTime);

                Log.w(TAG,"syncIpcControllerPtr pid:"+pid+" 's pid is reused, update its info");
            }

            res.putLong("controllerPtr",mIpcControllerPtrs.get(pid));

            Log.i(TAG, "syncIpcControllerPtr get pid:" + pid +
            " processStartTime:" + processStartTime +
            " controllerPtr:" + mIpcControllerPtrs.get(pid));
        }

        return res;
    }

    /**
     * Only the first registration for a process key links a death recipient. Repeat registrations
     * return the empty bundle and change nothing. A failed link returns null and stores nothing.
     */
    private synchronized Bundle registerNotify(Bundle extras) {
        Bundle res = new Bundle();

        IBinder binder = extras.getBinder("binder");
        String namespaceDesc = extras.getString("namespaceDesc");
        int clientPid = extras.getInt("clientPid", 0);
        String clientKey = getProcessKey(clientPid, namespaceDesc);

        if (!mProcessNotifier.containsKey(clientKey)) {
            try {
                binder.linkToDeath(new CallbackDeathRecipient(binder, clientPid, namespaceDesc), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }

            mProcessNotifier.put(clientKey, binder);
            Log.i(TAG, "Register Process Notifier, Client Info: " + clientKey);
        }


        return res;
    }

    /**
     * Returns the server binder itself under "binder", or an empty bundle for an unknown name.
     */
    private synchronized Bundle queryService(Bundle extras) {
        Bundle res = new Bundle();

        String serviceName = extras.getString("name");
        IpcServerInfo info = mServiceInfos.get(serviceName);
        if (null != info) {
            res.putBinder("binder", info.mBinder);
        }

        return res;
    }


    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (ADD_SERVICE.equals(method)) {
            return addService(extras);
        }
        else if (REMOVE_SERVICE.equals(method)) {
            return removeService(extras);
        }
        else if (GET_SERVICE.equals(method))
        {
            return getService(extras);
        }
        else if(GET_SERVICE_SYNC_HANDLE.equals(method)){
            return getServiceSyncHandle(extras);
        }
        else if(SYNC_IPC_CONTROLLER_PTR.equals(method)){
            return syncControllerPtr(extras);
        }

        else if (REG_NOTIFY.equals(method)) {
            return registerNotify(extras);
        }
        else if (QUERY.equals(method)) {
            return queryService(extras);
        }
        else if (GET_SERVICE_LIST.equals(method)) {
            return getServiceList(extras);
        }

        return null;
    }

    /**
     * E.g. pid 1234 with namespace "ns" gives "1234_ns"; an empty or null namespace gives just
     * "1234".
     */
    private static String getProcessKey(int pid, String namespaceDesc) {
        StringBuffer clientKey = new StringBuffer();
        clientKey.append(pid);
        if (!TextUtils.isEmpty(namespaceDesc)) {
            clientKey.append("_").append(namespaceDesc);
        }

        return clientKey.toString();
    }

    /**
     * The server key comes first, so swapping the arguments yields a different key; binderDied
     * checks both orders.
     */
    private static String getConnectionKey(String clientKey, String serverKey) {
        StringBuffer connectionKey = new StringBuffer();
        connectionKey.append("S[").append(serverKey)
                .append("]_C[").append(clientKey).append("]");

        return connectionKey.toString();
    }

    /**
     * Both ends are SOCK_SEQPACKET Unix sockets, which keep message boundaries. The raw
     * descriptors are duplicated into ParcelFileDescriptors and then closed, so each returned
     * object owns its own descriptor. Returns null on ErrnoException.
     */
    public static ParcelFileDescriptor[] createSocketPair() throws IOException {
        try {
            FileDescriptor[] fds = {new FileDescriptor(), new FileDescriptor()};
            Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0, fds[0], fds[1]);
            ParcelFileDescriptor serverPfd = ParcelFileDescriptor.dup(fds[0]);
            ParcelFileDescriptor clientPfd = ParcelFileDescriptor.dup(fds[1]);
            Os.close (fds[0]);
            Os.close (fds[1]);
            return new ParcelFileDescriptor[] {serverPfd, clientPfd};
        } catch (ErrnoException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The row-based content operations are inert; all traffic goes through call().
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    private class MyHandlerThread extends HandlerThread implements Handler.Callback {

        MyHandlerThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            int message = msg.what;
            String serviceName = (String)msg.obj;

            // The record is read before any removal so that removal notices can still carry its
            // protocol, description and characteristics; a name already removed, e.g. posted by
            // both removeService and binderDied, finds nothing and is dropped.
            IpcServerInfo serviceInfo = mServiceInfos.get(serviceName);

            if (null == serviceInfo) {
                Log.e(TAG, "handleMessage Service: " + serviceName + " has broken info!");
                return false;
            }
            if (message == SERVICE_REMOVED) {
                mServiceInfos.remove(serviceName);
            }

            // Every registered notifier is called, including the process that added or removed the
            // service; a RemoteException from one does not stop the others.
            for (Map.Entry<String, IBinder> entry : mProcessNotifier.entrySet()) {
                String clientKey = entry.getKey();
                IBinder binder = entry.getValue();
                if (clientKey == null || binder == null) {
                    continue;
                }

                IIpc notifier = IIpc.Stub.asInterface(binder);

                switch (message) {
                    case SERVICE_ADDED:
                        try {
                            Log.i(TAG, "Notify Process:" + clientKey + " Service: " + serviceName + " added!");
                            notifier.onServiceChanged(serviceName, serviceInfo.mServiceProtocol, serviceInfo.mServiceDesc,
                                    serviceInfo.mCharacteristics, true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case SERVICE_REMOVED:
                        try {
                            Log.i(TAG, "Notify Process:" + clientKey + " Service: " + serviceName + " removed!");
                            notifier.onServiceChanged(serviceName, serviceInfo.mServiceProtocol, serviceInfo.mServiceDesc,
                                    serviceInfo.mCharacteristics, false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }


            return true;
        }
    }
}
