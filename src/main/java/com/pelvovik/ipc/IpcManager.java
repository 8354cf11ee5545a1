/*
 * Connects this process to an IPC broker reached through a content provider, and hands it a binder
 * that the broker and peer processes call back into. init must run first: it acquires the
 * ContentProviderClient that call uses for every provider request, and until then each request
 * returns null. addService and removeService publish or withdraw services under a name.
 * getService, getServiceList, checkService and sendServiceData find peers and cache their binders
 * and raw descriptors in static concurrent maps. Incoming binder calls go either to listeners
 * registered per service name or straight to native handlers.
 */
package com.pelvovik.ipc;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvovik.component.XRNativeHandler;
import com.pelvovik.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 处理IPC数据传输
 */

public class IpcManager {
    /**
     * Per-service callbacks, registered through registerListener and looked up by service name
     * when send or onFdCreated arrives on the binder.
     */
    public interface DatahandlerListener{
        Bundle handleData(String serviceName, Bundle data);
        void onFdCreate(String serviceName, int clientReadFd, int clientWriteFd, int clientPid, int clientTid);
        void onServiceChanged(String serviceName, boolean add);
    }

    private static final String TAG = "IpcManager";

    private static Context mContext;
    /**
     * Set by init. While it is null, call skips the request and returns null.
     */
    private static ContentProviderClient mContentProviderClient;
    /**
     * Remote binders keyed by service name. checkService fills it, and onServiceChanged drops an
     * entry when its service is removed.
     */
    private static ConcurrentMap<String, IBinder> mTargets
            = new ConcurrentHashMap<>();
    /**
     * Listeners keyed by service name. Registering the same name again replaces the previous
     * listener.
     */
    private static ConcurrentMap<String, DatahandlerListener> mListener
            = new ConcurrentHashMap<>();
    /**
     * Client side: raw descriptors detached from server descriptors, keyed as
     * "serverPid_serverNamespace". getService reuses one when the broker reports that the
     * connection is not the first.
     */
    private static ConcurrentMap<String, Integer> mServerFdMap
            = new ConcurrentHashMap<>();
    /**
     * Server side: raw client descriptors keyed as "clientPid_clientNamespace". onServiceFdCreated
     * reuses one when a notification arrives without a descriptor.
     */
    private static ConcurrentMap<String, Integer> mClientFdMap
            = new ConcurrentHashMap<>();
    
    private static String authorities = "com.pelvovik.ipc";
    /**
     * Sent with registration, service and lookup requests. It stays empty until init runs.
     */
    private static String mNamespaceDesc = "";

    /**
     * Forwards everything to native code. send calls it when FlagKey is 1, whether or not a
     * listener is registered for the name.
     */
    private static DatahandlerListener mDefaultHandler = new DatahandlerListener() {
        @Override
        public Bundle handleData(String serviceName, Bundle data) {
            return XRNativeHandler.nativeIpcRecv(serviceName, data);
        }

        @Override
        public void  onServiceChanged(String serviceName, boolean add) {
            XRNativeHandler.nativeIpcServiceChanged(serviceName, add);
        }

        @Override
        public void onFdCreate(String serviceName, int clientReadFd, int clientWriteFd, int clientPid, int clientTid) {
            // A read descriptor of zero or below is treated as absent, so native code is not told.
            if (clientReadFd <= 0) {
                return;
            }

            XRNativeHandler.nativeIpcFdCreated(serviceName, clientReadFd, clientWriteFd, clientPid, clientTid);
        }
    };

    /**
     * Passed to the broker by init and addService. Its methods run on incoming binder threads,
     * which is why the shared maps are concurrent.
     */
    private static IBinder myBinder = new IIpc.Stub() {
        @Override
        public Bundle send(Bundle data) throws RemoteException {
            final String sn = data.getString("target");
            if (TextUtils.isEmpty(sn)){
                return null;
            }

            // With FlagKey 1 the native handler also sees the data, but its result is discarded.
            // For example, FlagKey 1 with no registered listener means native code receives the
            // bundle while the caller still gets null.
            int data_send_flag = data.getInt("FlagKey", 0);
            if (data_send_flag == 1) {
                if (mDefaultHandler != null) {
                    mDefaultHandler.handleData(sn, data);
                }
            }

            DatahandlerListener l = mListener.get(sn);
            if (l == null){
                return null;
            }

            return l.handleData(sn, data);
        }

        @Override
        public void onServiceChanged(String serviceName, String protocol, String desc, int characteristics, boolean added) throws RemoteException {
            LogUtil.i(TAG, "onServiceChanged :" + serviceName
                    + (added ? "is added!!" : "is removed!!"));
            // Only a removal touches the cache. An added service is not cached here because
            // checkService asks the provider lazily.
            if (!added) {
                mTargets.remove(serviceName);
            }
            XRNativeHandler.nativeServiceChanged(serviceName, protocol, desc, characteristics, added);
        }

        @Override
        public void onFdCreated(String serviceName, ParcelFileDescriptor serviceReadFd, ParcelFileDescriptor serviceWriteFd, int clientPid, int clientTid) throws RemoteException {
            if (serviceReadFd == null || TextUtils.isEmpty(serviceName)) {
                return;
            }

            DatahandlerListener l = mListener.get(serviceName);
            if (l == null) {
                return;
            }

            // Native gets copies it owns; these two stay with the binder call, which closes them.
            try {
                l.onFdCreate(serviceName, ParcelFileDescriptor.dup(serviceReadFd.getFileDescriptor()).detachFd(),
                        ParcelFileDescriptor.dup(serviceWriteFd.getFileDescriptor()).detachFd(), clientPid, clientTid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Bundle serviceSend(Bundle data) throws RemoteException {
            LogUtil.i(TAG, "serviceSend ");
            // sendServiceData in the sending process sets this key.
            final String serviceName = data.getString("service");
            LogUtil.i(TAG, "serviceSend Service:" + serviceName);
            if (TextUtils.isEmpty(serviceName)){
                return null;
            }
            return XRNativeHandler.nativeServiceRecv(serviceName, data);
        }

        @Override
        public Bundle serviceReply(Bundle data) throws RemoteException {
            return null;
        }

        @Override
        public void onServiceFdCreated(String serviceName, ParcelFileDescriptor clientFd, int clientPid, int clientTid, String clientNamespace) throws RemoteException {
            if (TextUtils.isEmpty(serviceName)) {
                return;
            }

            // The key pairs pid and namespace. For example, pid 1234 with namespace "vr" gives
            // "1234_vr", and a null namespace is appended as the text "null".
            StringBuffer b = new StringBuffer();
            b.append(clientPid).append("_").append(clientNamespace);
            String client_key = b.toString();
            LogUtil.i(TAG, "onServiceFdCreated Service: " + serviceName + " NameSpace: " + mNamespaceDesc + " client: " + client_key);
            // detachFd hands the raw descriptor to this code, so the wrapper will not close it. It
            // is cached under the client key and passed to native code with connection id 0. A
            // later notification without a descriptor reuses the cached one.
            if (clientFd != null) {
                int clientNativeFd = clientFd.detachFd();
                mClientFdMap.put(client_key, clientNativeFd);
                XRNativeHandler.nativeServiceConnected(serviceName, 0, clientNativeFd, clientPid, clientTid, clientNamespace);
            } else {
                if (mClientFdMap.containsKey(client_key)) {
                    XRNativeHandler.nativeServiceConnected(serviceName, 0, mClientFdMap.get(client_key), clientPid, clientTid, clientNamespace);

                } else {
                    LogUtil.e(TAG, "onServiceFdCreated not found clientFd, Service:" + serviceName
                            + " clientPid:" + clientPid + " clientNamespace:" + clientNamespace);
                }
            }
        }

        @Override
        public void onServiceSyncHandle(ParcelFileDescriptor serverSyncHandle, int clientPid, int clientTid) throws RemoteException {
            XRNativeHandler.onServiceSyncHandle(serverSyncHandle.detachFd(), clientPid, clientTid);
        }
    };

    /**
     * Stores the namespace, acquires the provider client, then registers this process's binder and
     * pid with "reg_notify". The reply to that registration is ignored.
     */
    public static void init(Context context, String namespaceDesc) {
        mContext = context;
        mNamespaceDesc = namespaceDesc;

        ContentResolver resolver = context.getContentResolver();
        Uri ipcUri = Uri.parse("content://" + authorities);
        mContentProviderClient = resolver.acquireContentProviderClient(ipcUri);
        Bundle args = new Bundle();
        args.putBinder("binder", myBinder);
        args.putInt("clientPid", Process.myPid());
        args.putString("namespaceDesc", mNamespaceDesc);
        call("reg_notify", args);
    }

    /**
     * ConcurrentHashMap rejects nulls, so a null name or listener throws.
     */
    public static void registerListener(String serviceName, DatahandlerListener listener) {
        mListener.put(serviceName, listener);
    }

    /**
     * Returns the broker's controllerPtr, or -1 when there is no reply. A reply without that key
     * yields 0. Like the other synchronized methods, it holds the class lock during the provider
     * round trip.
     */
    public static synchronized long syncIpcControllerPtr(int pid, long nativePtr) {
        Bundle data = new Bundle();
        data.putInt("pid", pid);
        data.putLong("controllerPtr", nativePtr);
        data.putLong("processStartTime", Process.getStartElapsedRealtime());
        Bundle r = call("syncIpcControllerPtr", data);
        if (r == null) {
            LogUtil.e(TAG, "syncIpcControllerPtr result bundle is null pid:" + pid);
            return -1;
        }

        return r.getLong("controllerPtr");
    }

    /**
     * Success means only that the provider returned some bundle; its contents are not examined.
     */
    public static synchronized boolean addService(String serviceName, String protocol, String desc, int characteristics) {
        LogUtil.i(TAG, "addService: " + serviceName + " " + protocol + " " + desc + " " + characteristics);
        Bundle data = new Bundle();
        data.putBinder("binder", myBinder);
        data.putString("name", serviceName);
        data.putString("protocol", protocol);
        data.putString("desc", desc);
        data.putInt("characteristics", characteristics);
        data.putInt("servicePid", Process.myPid());
        data.putString("namespaceDesc", mNamespaceDesc);
        return call("addService", data) != null;
    }

    /**
     * As with addService, any non-null reply counts as success.
     */
    public static synchronized boolean removeService(String serviceName) {
        LogUtil.i(TAG, "removeService: " + serviceName + " " + mNamespaceDesc);
        Bundle data = new Bundle();
        data.putString("name", serviceName);
        data.putInt("servicePid", Process.myPid());
        data.putString("namespaceDesc", mNamespaceDesc);
        return call("removeService", data) != null;
    }

    /**
     * The caller owns the returned raw descriptor. The result is -1 when there is no reply and -2
     * when the reply carries no descriptor.
     */
    public static synchronized int getServiceSyncHandle(String serviceName) {
        Bundle bundle = new Bundle();
        bundle.putString("serviceName", serviceName);
        bundle.putInt("clientPid", Process.myPid());
        bundle.putInt("clientTid", Process.myTid());
        Bundle data = call("getServiceSyncHandle", bundle);
        if (data == null) {
            LogUtil.e(TAG, "getServiceSyncHandle result bundle is null :" + serviceName);
            return -1;
        }

        ParcelFileDescriptor fd = data.getParcelable("syncHandle");
        if (fd == null) {
            LogUtil.e(TAG,"IpcManager getServiceSyncHandle fd is null, serviceName:" + serviceName);
            return -2;
        }

        return fd.detachFd();
    }

    /**
     * Returns null, not an empty list, when there is no reply or the count is zero. Entries are
     * read from "Service0" to "Service" plus count minus one, and absent ones are skipped. For
     * example, with count 3 and "Service1" missing, the list has 2 items.
     */
    public static synchronized List<IpcServerInfo> getServiceList(String protocol) {
        LogUtil.i(TAG, "getServiceList: " + protocol);
        Bundle args = new Bundle();
        args.putString("protocol", protocol);
        Bundle ret = call("getServiceList", args);
        if (ret == null) {
            return null;
        }

        int serviceCnt = ret.getInt("count");
        if (serviceCnt == 0) {
            return null;
        }

        List<IpcServerInfo> serviceList = new ArrayList<>(serviceCnt);
        for (int i = 0; i < serviceCnt; ++i) {
            IpcServerInfo service = (IpcServerInfo) ret.getSerializable("Service" + i);
            if (service != null) {
                serviceList.add(service);
            }
        }

        return serviceList;
    }

    public static synchronized IpcClientInfo getService(String serviceName) {
        Bundle args = new Bundle();
        args.putString("name", serviceName);
        int pid = Process.myPid();
        args.putInt("pid", pid);
        args.putInt("uid", Process.myUid());
        args.putString("namespaceDesc", mNamespaceDesc);
        Bundle ret = call("getService", args);

        if (ret == null) {
            LogUtil.e(TAG, "getService result bundle is null, service :" + serviceName);
            return null;
        }

        // A reply without "isExist" reads as false, so the lookup fails.
        boolean is_exist = ret.getBoolean("isExist");
        if (!is_exist) {
            LogUtil.d(TAG, "getService " + serviceName + " failure, service not found");
            return null;
        }

        int serverPid = ret.getInt("serverPid");
        String serverNamespace = ret.getString("serverNamespaceDesc");
        int serverNativeFd = 0;
        boolean isFirstConn = ret.getBoolean("isFirst");
        String protocol = ret.getString("protocol");
        String desc = ret.getString("desc");
        int characteristics = ret.getInt("characteristics");

        // Same "pid_namespace" form as the server-side key, for example "1234_vr".
        StringBuffer b = new StringBuffer();
        b.append(serverPid).append("_").append(serverNamespace);
        String server_key = b.toString();

        LogUtil.i(TAG, "getService: " + serviceName + " from server: " + server_key);
        // On a repeat connection, the descriptor must already be cached from an earlier first
        // connection, or the lookup fails. On a first connection, the delivered descriptor is
        // detached and cached, replacing any earlier value for that key.
        if (!isFirstConn) {
            Integer nativeFd = mServerFdMap.get(server_key);
            if (nativeFd == null) {
                LogUtil.e(TAG, "getService doesn't find server: " + server_key + " in local");
                return null;
            } else {
                serverNativeFd = nativeFd;
            }
        } else {
            ParcelFileDescriptor serverFd = ret.getParcelable("serverFd");
            if (serverFd == null) {
                LogUtil.e(TAG,"getService serverFd is null, service :" + serviceName);
                return null;
            }

            serverNativeFd = serverFd.detachFd();
            mServerFdMap.put(server_key, serverNativeFd);
        }

        IpcClientInfo clientInfo = new IpcClientInfo();
        clientInfo.init(serverPid, pid, serverNativeFd, 0, mNamespaceDesc, protocol, desc, characteristics);
        return clientInfo;
    }

    public static Bundle sendServiceData(String serviceName, Bundle data) {
        LogUtil.i(TAG,"sendServiceData " + serviceName);
        if (data == null) {
            LogUtil.e(TAG, "sendServiceData has null data");
            return null;
        }
        // Writes "clientpid" and "service" into the caller's own bundle, so the caller sees these
        // keys added.
        data.putInt("clientpid", Process.myPid());
        data.putString("service", serviceName);
        // On a first lookup, checkService fills mTargets, so the get that follows finds the
        // binder.
        boolean is_exist = checkService(serviceName);
        IBinder remote = mTargets.get(serviceName);
        if (is_exist && remote != null) {
            try {
                // A RemoteException is printed, and the method falls through to return null.
                return IIpc.Stub.asInterface(remote).serviceSend(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(TAG,"sendServiceData has null Service:" + serviceName);
        }

        return null;
    }

    /**
     * Binders found through the provider are cached in mTargets, so only the first check for a
     * name asks the provider. A cached entry answers true without asking again, until the provider
     * tells this process that the service was removed.
     */
    public static synchronized boolean checkService(String serviceName) {
        LogUtil.i(TAG,"queryService " + serviceName);
        // A cached binder is returned as present without asking the provider, even if its process
        // has died.
        IBinder remote = mTargets.get(serviceName);
        if (remote != null) {
            return true;
        }

        Bundle request = new Bundle();
        request.putString("name", serviceName);
        Bundle response = call("query", request);
        if (response != null) {
            IBinder target = response.getBinder("binder");
            if (target != null) {
                mTargets.put(serviceName, target);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the method name with a null argument string and the params. Any exception is printed
     * and swallowed, so callers see null for every failure.
     */
    private static Bundle call(String server, Bundle params) {
        Bundle result = null;
        try {
            if (mContentProviderClient != null){
                result = mContentProviderClient.call(server, null, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
