/*
 * Defines a Binder interface of seven calls that exchange Bundles and announce service changes,
 * file descriptors and sync handles between processes. The receiving side subclasses Stub, whose
 * onTransact checks the interface token and maps each transaction code to the matching method.
 * Proxy wraps a remote IBinder and turns each call into a Parcel carrying the token, the arguments
 * and a 1/0 flag before each nullable Parcelable, then reads the reply in the same order.
 * asInterface chooses between a local Stub and a Proxy. A single default implementation, set once,
 * takes over when transact reports a code as unhandled.
 */
package com.pelvovik.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.IOException;

public interface IIpc extends IInterface {
    Bundle send(Bundle bundle) throws RemoteException;

    void onServiceChanged(String serviceName, String protocol, String desc, int characteristics, boolean added) throws RemoteException;

    void onFdCreated(String serviceName, ParcelFileDescriptor serviceReadFd, ParcelFileDescriptor serviceWriteFd, int clientPid, int clientTid) throws RemoteException;

    Bundle serviceReply(Bundle bundle) throws RemoteException;

    Bundle serviceSend(Bundle bundle) throws RemoteException;

    void onServiceFdCreated(String serviceName, ParcelFileDescriptor clientFd, int clientPid, int clientTid, String clientNamespace) throws RemoteException;

    void onServiceSyncHandle(ParcelFileDescriptor serverSyncHandle, int clientPid, int clientTid) throws RemoteException;

    /**
     * Abstract base for the receiving side: a subclass implements the seven methods and is handed
     * out as the IBinder, and onTransact calls those methods for incoming transactions.
     */
    public abstract static class Stub extends Binder implements IIpc {
        /**
         * Transaction codes shared by Stub and Proxy; both sides must use the same value for each
         * method, so renumbering one breaks any peer built with other values.
         */
        static final int TRANSACTION_onFdCreated = 3;
        static final int TRANSACTION_onServiceChanged = 2;
        static final int TRANSACTION_onServiceFdCreated = 6;
        static final int TRANSACTION_onServiceSyncHandle = 7;
        static final int TRANSACTION_send = 1;
        static final int TRANSACTION_serviceReply = 4;
        static final int TRANSACTION_serviceSend = 5;
        /**
         * Written by Proxy as the interface token, checked by enforceInterface in each case of
         * onTransact, and attached in the constructor so queryLocalInterface can find this object
         * within its own process.
         */
        private static final String DESCRIPTOR = "com.pelvovik.ipc.IIpc";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface return it
            // directly, without parceling, to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself when the binder lives in this process
         * and implements IIpc, and otherwise a new Proxy that sends every call through transact.
         */
        public static IIpc asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IIpc)) ? new Proxy(binder) : (IIpc) localInterface;
        }

        /**
         * A Stub is its own Binder, whereas Proxy returns the remote binder it wraps.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order Proxy writes them, and a mismatch in
         * order or in a 1/0 flag misaligns every later read. Unknown codes go to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle = null;
            // INTERFACE_TRANSACTION is answered with the descriptor and does not enforce the
            // interface token.
            if (code != INTERFACE_TRANSACTION) {
                ParcelFileDescriptor fd = null;
                boolean added = false;
                switch (code) {
                    // The Bundle is treated as in-out: after the result, the possibly modified
                    // input is written back, so a reply looks like [no
                    // exception][1][result][1][input], with 0 in place of any null Bundle.
                    case TRANSACTION_send /*1*/:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        // The implementation may change the input bundle, since that same object
                        // is written back into the reply after the result.
                        Bundle send = send(bundle);
                        reply.writeNoException();
                        if (send != null) {
                            reply.writeInt(1);
                            send.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        if (bundle != null) {
                            reply.writeInt(1);
                            bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_onServiceChanged /*2*/:
                        data.enforceInterface(DESCRIPTOR);
                        String changedServiceName = data.readString();
                        String protocol = data.readString();
                        String desc = data.readString();
                        int characteristics = data.readInt();
                        // Any nonzero int reads as true, matching the 1 or 0 that Proxy writes for
                        // added.
                        if (data.readInt() != 0) {
                            added = true;
                        }
                        onServiceChanged(changedServiceName, protocol, desc, characteristics, added);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onFdCreated /*3*/:
                        data.enforceInterface(DESCRIPTOR);
                        String fdServiceName = data.readString();
                        // The read descriptor comes before the write descriptor, each behind its
                        // own presence flag.
                        ParcelFileDescriptor readFd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                        if (data.readInt() != 0) {
                            fd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                        }
                        // Java evaluates arguments left to right, so the first readInt yields
                        // clientPid and the second clientTid, the order in which Proxy writes
                        // them.
                        onFdCreated(fdServiceName, readFd, fd, data.readInt(), data.readInt());
                        reply.writeNoException();
                        // Both descriptors are echoed back after the exception header, each behind
                        // a 1/0 flag.
                        if (readFd != null) {
                            reply.writeInt(1);
                            readFd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        if (fd != null) {
                            reply.writeInt(1);
                            fd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    // Same wire layout as send: the result Bundle, then the input Bundle echoed
                    // back.
                    case TRANSACTION_serviceReply /*4*/:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        Bundle serviceReply = serviceReply(bundle);
                        reply.writeNoException();
                        if (serviceReply != null) {
                            reply.writeInt(1);
                            serviceReply.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        if (bundle != null) {
                            reply.writeInt(1);
                            bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    // This case also echoes the input Bundle after the result, like send and
                    // serviceReply.
                    case TRANSACTION_serviceSend /*5*/:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        Bundle serviceSend = serviceSend(bundle);
                        reply.writeNoException();
                        if (serviceSend != null) {
                            reply.writeInt(1);
                            serviceSend.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        if (bundle != null) {
                            reply.writeInt(1);
                            bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_onServiceFdCreated /*6*/:
                        data.enforceInterface(DESCRIPTOR);
                        String connectedServiceName = data.readString();
                        if (data.readInt() != 0) {
                            fd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                        }
                        // The two ints are read left to right as clientPid then clientTid, and the
                        // namespace string comes last; nothing beyond the exception header is
                        // written back.
                        onServiceFdCreated(connectedServiceName, fd, data.readInt(), data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onServiceSyncHandle /*7*/:
                        data.enforceInterface(DESCRIPTOR);
                        // All three arguments are read in place, left to right: the flagged
                        // descriptor, then clientPid, then clientTid.
                        onServiceSyncHandle(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null, data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Allows one default implementation per process. Once one is set, any further call throws,
         * even with null, while null with none set returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IIpc impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Null until setDefaultImpl succeeds.
         */
        public static IIpc getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IIpc {
            /**
             * Shared by all Proxy instances; Proxy methods use it only when transact returns
             * false.
             */
            public static IIpc sDefaultImpl;
            /**
             * The remote Stub's binder; each call passes flags 0 to its transact, so the call
             * waits for the reply.
             */
            private IBinder mRemote;

            /**
             * Stores the binder as given; asInterface never passes null here, because it returns
             * null first.
             */
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token string that the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public Bundle send(Bundle bundle) throws RemoteException {
                // Parcels come from Parcel.obtain and are recycled in the finally block on every
                // path, including the early return to the default implementation.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle result = null;
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // If the remote side reports the code unhandled and a default implementation
                    // exists, the call is redirected to it with the original bundle and the reply
                    // is ignored.
                    if (!this.mRemote.transact(Stub.TRANSACTION_send, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().send(bundle);
                    }
                    // readException rethrows any exception recorded in the reply, so the Bundles
                    // are read only after a successful call.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    }
                    // The echoed input is copied back into the caller's bundle; the Stub writes 0
                    // here when the caller passed null, so readFromParcel is not reached on a null
                    // bundle.
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onServiceChanged(String serviceName, String protocol, String desc, int characteristics, boolean added) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(serviceName);
                    data.writeString(protocol);
                    data.writeString(desc);
                    data.writeInt(characteristics);
                    data.writeInt(added ? 1 : 0);
                    // The default implementation's void result needs no reply, so readException
                    // runs only on the normal path.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceChanged, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceChanged(serviceName, protocol, desc, characteristics, added);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFdCreated(String serviceName, ParcelFileDescriptor serviceReadFd, ParcelFileDescriptor serviceWriteFd, int clientPid, int clientTid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(serviceName);
                    // Each descriptor is preceded by 1 when present and 0 when null, so the Stub
                    // can pass null through.
                    if (serviceReadFd != null) {
                        data.writeInt(1);
                        serviceReadFd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (serviceWriteFd != null) {
                        data.writeInt(1);
                        serviceWriteFd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // clientPid is written before clientTid, and the Stub relies on this order
                    // when reading.
                    data.writeInt(clientPid);
                    data.writeInt(clientTid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFdCreated, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFdCreated(serviceName, serviceReadFd, serviceWriteFd, clientPid, clientTid);
                        return;
                    }
                    reply.readException();
                    // The echoed descriptors are parsed only to consume the reply, and closed; the
                    // caller's arguments are not updated.
                    if (reply.readInt() != 0) {
                        ParcelFileDescriptor.CREATOR.createFromParcel(reply).close();
                    }
                    if (reply.readInt() != 0) {
                        ParcelFileDescriptor.CREATOR.createFromParcel(reply).close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Bundle serviceReply(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle result = null;
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Mirrors send: fallback to the default on an unhandled code, then the result
                    // Bundle and the echoed input.
                    if (!this.mRemote.transact(Stub.TRANSACTION_serviceReply, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().serviceReply(bundle);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    }
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout, fallback and copy-back as send, under code 5.
             */
            public Bundle serviceSend(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle result = null;
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(Stub.TRANSACTION_serviceSend, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().serviceSend(bundle);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    }
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the client descriptor behind a 1/0 flag and expects nothing beyond the
             * exception header back.
             */
            public void onServiceFdCreated(String serviceName, ParcelFileDescriptor clientFd, int clientPid, int clientTid, String clientNamespace) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(serviceName);
                    if (clientFd != null) {
                        data.writeInt(1);
                        clientFd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(clientPid);
                    data.writeInt(clientTid);
                    // The namespace string is written last, after both ints, matching the Stub's
                    // read order.
                    data.writeString(clientNamespace);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceFdCreated, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceFdCreated(serviceName, clientFd, clientPid, clientTid, clientNamespace);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onServiceSyncHandle(ParcelFileDescriptor serverSyncHandle, int clientPid, int clientTid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null handle is sent as a 0 flag and arrives at the Stub as null.
                    if (serverSyncHandle != null) {
                        data.writeInt(1);
                        serverSyncHandle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(clientPid);
                    data.writeInt(clientTid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceSyncHandle, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceSyncHandle(serverSyncHandle, clientPid, clientTid);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every call returns null or does nothing, and asBinder returns null. As
     * a member of an interface it is implicitly public and static.
     */
    class Default implements IIpc {
        public Bundle send(Bundle bundle) throws RemoteException {
            return null;
        }

        public void onServiceChanged(String serviceName, String protocol, String desc, int characteristics, boolean added) throws RemoteException {
        }

        public void onFdCreated(String serviceName, ParcelFileDescriptor serviceReadFd, ParcelFileDescriptor serviceWriteFd, int clientPid, int clientTid) throws RemoteException {
        }

        public Bundle serviceReply(Bundle bundle) throws RemoteException {
            return null;
        }

        public Bundle serviceSend(Bundle bundle) throws RemoteException {
            return null;
        }

        public void onServiceFdCreated(String serviceName, ParcelFileDescriptor clientFd, int clientPid, int clientTid, String clientNamespace) throws RemoteException {
        }

        public void onServiceSyncHandle(ParcelFileDescriptor serverSyncHandle, int clientPid, int clientTid) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
