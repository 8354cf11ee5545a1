/*
 * Plain holder for one IPC connection's server and client pids and descriptors, namespace, server
 * protocol and description, and characteristics; -1 and empty strings are the defaults until init
 * sets them.
 */
package com.pelvovik.ipc;

public class IpcClientInfo {
    public int mCharacteristics = 0;
    public int mClientFd = -1;
    public int mClientPid = -1;
    public String mNamespaceDesc = "";
    public String mServerDesc = "";
    public int mServerFd = -1;
    public int mServerPid = -1;
    public String mServerProtocol = "";

    /**
     * The parameters put both pids before both fds, unlike the field order, so callers must pass
     * serverPid, clientPid, serverFd, clientFd in that order.
     */
    public void init(int serverPid, int clientPid, int serverFd, int clientFd, String namespaceDesc, String serverProtocol, String serverDesc, int characteristics) {
        this.mServerPid = serverPid;
        this.mServerFd = serverFd;
        this.mClientPid = clientPid;
        this.mClientFd = clientFd;
        this.mNamespaceDesc = namespaceDesc;
        this.mServerProtocol = serverProtocol;
        this.mServerDesc = serverDesc;
        this.mCharacteristics = characteristics;
    }
}
