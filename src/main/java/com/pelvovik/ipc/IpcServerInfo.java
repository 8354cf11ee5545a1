/*
 * Holds one registered service's name, protocol, description, namespace, server pid,
 * characteristics value and binder, all set in one step by init.
 */
package com.pelvovik.ipc;

import android.os.IBinder;

import java.io.Serializable;

public class IpcServerInfo implements Serializable {
    public String mServiceName = "";
    public String mServiceDesc = "";
    public String mServiceProtocol = "";
    public String mNamespaceDesc = "";
    public int mServerPid = -1;
    /**
     * IBinder is not Serializable; copies placed in bundles are built with null here.
     */
    public IBinder mBinder = null;
    public int mCharacteristics = 0;

    public void init(String name, String protocol, String desc, String namespace, int pid, int characteristics, IBinder binder) {
        this.mServiceName = name;
        this.mServiceProtocol = protocol;
        this.mServiceDesc = desc;
        this.mNamespaceDesc = namespace;
        this.mServerPid = pid;
        this.mCharacteristics = characteristics;
        this.mBinder = binder;
    }
}
