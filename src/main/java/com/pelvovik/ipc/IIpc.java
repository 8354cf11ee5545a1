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

/**
 * The descriptor, transaction codes and per-method write order form the wire contract. Both
 * processes must agree on all three.
 */
public interface IIpc extends IInterface {
    Bundle send(Bundle bundle) throws RemoteException;

    void onServiceChanged(String str, String str2, String str3, int i, boolean z) throws RemoteException;

    void onFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, ParcelFileDescriptor parcelFileDescriptor2, int i, int i2) throws RemoteException;

    Bundle serviceReply(Bundle bundle) throws RemoteException;

    Bundle serviceSend(Bundle bundle) throws RemoteException;

    void onServiceFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, int i, int i2, String str2) throws RemoteException;

    void onServiceSyncHandle(ParcelFileDescriptor parcelFileDescriptor, int i, int i2) throws RemoteException;

    public abstract static class Stub extends Binder implements IIpc {
        /**
         * The codes run 1 to 7. Renumbering one routes calls to a different method on an unchanged
         * peer.
         */
        static final int TRANSACTION_onFdCreated = 3;
        static final int TRANSACTION_onServiceChanged = 2;
        static final int TRANSACTION_onServiceFdCreated = 6;
        static final int TRANSACTION_onServiceSyncHandle = 7;
        static final int TRANSACTION_send = 1;
        static final int TRANSACTION_serviceReply = 4;
        static final int TRANSACTION_serviceSend = 5;
        private static final String DESCRIPTOR = "com.pelvovik.ipc.IIpc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a Proxy; a
         * null binder gives null.
         */
        public static IIpc asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IIpc)) ? new Proxy(iBinder) : (IIpc) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            Bundle bundle = null;
            // INTERFACE_TRANSACTION is answered with the descriptor and does not enforce the
            // interface token.
            if (i != INTERFACE_TRANSACTION) {
                ParcelFileDescriptor parcelFileDescriptor = null;
                boolean z = false;
                switch (i) {
                    case TRANSACTION_send /*1*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        // Every parcelable is preceded by an int flag, where 0 means null; the
                        // read order must match the Proxy's write order.
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        }
                        Bundle send = send(bundle);
                        parcel2.writeNoException();
                        if (send != null) {
                            parcel2.writeInt(1);
                            send.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        // The argument bundle is written back after the result, giving it in-out
                        // behaviour. Proxy reads result first, then this copy.
                        if (bundle != null) {
                            parcel2.writeInt(1);
                            bundle.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_onServiceChanged /*2*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        String readString = parcel.readString();
                        String readString2 = parcel.readString();
                        String readString3 = parcel.readString();
                        // The boolean arrives as an int; any non-zero value means true.
                        int readInt = parcel.readInt();
                        if (parcel.readInt() != 0) {
                            z = true;
                        }
                        onServiceChanged(readString, readString2, readString3, readInt, z);
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onFdCreated /*3*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        String readString4 = parcel.readString();
                        // Both descriptors are read before the two ints. Java evaluates call
                        // arguments left to right, so the ints that follow are read in order.
                        ParcelFileDescriptor parcelFileDescriptor2 = parcel.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null;
                        if (parcel.readInt() != 0) {
                            parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                        }
                        onFdCreated(readString4, parcelFileDescriptor2, parcelFileDescriptor, parcel.readInt(), parcel.readInt());
                        parcel2.writeNoException();
                        // Both descriptors are echoed back so the reply layout matches what
                        // Proxy.onFdCreated consumes.
                        if (parcelFileDescriptor2 != null) {
                            parcel2.writeInt(1);
                            parcelFileDescriptor2.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        if (parcelFileDescriptor != null) {
                            parcel2.writeInt(1);
                            parcelFileDescriptor.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_serviceReply /*4*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        }
                        Bundle serviceReply = serviceReply(bundle);
                        parcel2.writeNoException();
                        if (serviceReply != null) {
                            parcel2.writeInt(1);
                            serviceReply.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        if (bundle != null) {
                            parcel2.writeInt(1);
                            bundle.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_serviceSend /*5*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        }
                        Bundle serviceSend = serviceSend(bundle);
                        parcel2.writeNoException();
                        if (serviceSend != null) {
                            parcel2.writeInt(1);
                            serviceSend.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        if (bundle != null) {
                            parcel2.writeInt(1);
                            bundle.writeToParcel(parcel2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_onServiceFdCreated /*6*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        String readString5 = parcel.readString();
                        if (parcel.readInt() != 0) {
                            parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                        }
                        // Left-to-right evaluation reads the two ints and then the string, the
                        // same order Proxy writes them.
                        onServiceFdCreated(readString5, parcelFileDescriptor, parcel.readInt(), parcel.readInt(), parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onServiceSyncHandle /*7*/:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The descriptor flag and descriptor are read before the two ints;
                        // swapping the argument order would break decoding.
                        onServiceSyncHandle(parcel.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null, parcel.readInt(), parcel.readInt());
                        parcel2.writeNoException();
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            }
            parcel2.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Only one default may ever be set. Any later call throws, even with null. A null first
         * call returns false and sets nothing.
         */
        public static boolean setDefaultImpl(IIpc iIpc) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iIpc == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iIpc;
                return true;
            }
        }

        public static IIpc getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * This is the client side. Each call writes the token and arguments in the order the Stub
         * reads them, then blocks for the reply.
         */
        private static class Proxy implements IIpc {
            public static IIpc sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public Bundle send(Bundle bundle) throws RemoteException {
                // Both parcels are recycled in finally, so they return to the pool even when
                // transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle bundle2 = null;
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // transact returns false when the remote did not handle the code. Then the
                    // default implementation answers, if one is set. Otherwise the reply is still
                    // parsed.
                    if (!this.mRemote.transact(Stub.TRANSACTION_send, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().send(bundle);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        bundle2 = Bundle.CREATOR.createFromParcel(obtain2);
                    }
                    // The reply copy overwrites the caller's bundle in place. Stub writes flag 0
                    // for a null argument, so a null bundle is not dereferenced here.
                    if (obtain2.readInt() != 0) {
                        bundle.readFromParcel(obtain2);
                    }
                    return bundle2;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onServiceChanged(String str, String str2, String str3, int i, boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    obtain.writeString(str3);
                    obtain.writeInt(i);
                    // true is sent as 1 and false as 0.
                    obtain.writeInt(z ? 1 : 0);
                    // Flags 0 make this a synchronous call even though nothing is returned, so
                    // remote exceptions surface through readException.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceChanged, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceChanged(str, str2, str3, i, z);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, ParcelFileDescriptor parcelFileDescriptor2, int i, int i2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    if (parcelFileDescriptor != null) {
                        obtain.writeInt(1);
                        parcelFileDescriptor.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (parcelFileDescriptor2 != null) {
                        obtain.writeInt(1);
                        parcelFileDescriptor2.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFdCreated, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFdCreated(str, parcelFileDescriptor, parcelFileDescriptor2, i, i2);
                        return;
                    }
                    obtain2.readException();
                    // The echoed descriptors are parsed only to consume the reply, and closed; the
                    // caller's arguments are not updated.
                    if (obtain2.readInt() != 0) {
                        ParcelFileDescriptor.CREATOR.createFromParcel(obtain2).close();
                    }
                    if (obtain2.readInt() != 0) {
                        ParcelFileDescriptor.CREATOR.createFromParcel(obtain2).close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public Bundle serviceReply(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle bundle2 = null;
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.mRemote.transact(Stub.TRANSACTION_serviceReply, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().serviceReply(bundle);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        bundle2 = Bundle.CREATOR.createFromParcel(obtain2);
                    }
                    if (obtain2.readInt() != 0) {
                        bundle.readFromParcel(obtain2);
                    }
                    return bundle2;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public Bundle serviceSend(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    Bundle bundle2 = null;
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.mRemote.transact(Stub.TRANSACTION_serviceSend, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().serviceSend(bundle);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        bundle2 = Bundle.CREATOR.createFromParcel(obtain2);
                    }
                    if (obtain2.readInt() != 0) {
                        bundle.readFromParcel(obtain2);
                    }
                    return bundle2;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onServiceFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, int i, int i2, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    if (parcelFileDescriptor != null) {
                        obtain.writeInt(1);
                        parcelFileDescriptor.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    obtain.writeString(str2);
                    // On fallback the default implementation gets the original arguments, and the
                    // reply is not parsed.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceFdCreated, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceFdCreated(str, parcelFileDescriptor, i, i2, str2);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onServiceSyncHandle(ParcelFileDescriptor parcelFileDescriptor, int i, int i2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (parcelFileDescriptor != null) {
                        obtain.writeInt(1);
                        parcelFileDescriptor.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onServiceSyncHandle, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onServiceSyncHandle(parcelFileDescriptor, i, i2);
                    } else {
                        obtain2.readException();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation: calls do nothing or return null, and asBinder returns null. It can
     * serve as the default implementation.
     */
    class Default implements IIpc {
        public Bundle send(Bundle bundle) throws RemoteException {
            return null;
        }

        public void onServiceChanged(String str, String str2, String str3, int i, boolean z) throws RemoteException {
        }

        public void onFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, ParcelFileDescriptor parcelFileDescriptor2, int i, int i2) throws RemoteException {
        }

        public Bundle serviceReply(Bundle bundle) throws RemoteException {
            return null;
        }

        public Bundle serviceSend(Bundle bundle) throws RemoteException {
            return null;
        }

        public void onServiceFdCreated(String str, ParcelFileDescriptor parcelFileDescriptor, int i, int i2, String str2) throws RemoteException {
        }

        public void onServiceSyncHandle(ParcelFileDescriptor parcelFileDescriptor, int i, int i2) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
