/*
 * Stand-in for the Omlet app's service interface (mobisocial.osm.IOsmService, an AIDL of the
 * outside app mobisocial.omlet, which is not on this machine). Only the members the gallery calls;
 * Stub.asInterface wraps a binder the way an AIDL stub does, so a service that answers these
 * transactions could be bound. Without the app nothing is bound and the gallery's Omlet albums
 * stay empty.
 */
package mobisocial.osm;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOsmService extends IInterface {

    boolean[] isBlobAvailableMulti(Uri[] blobUris) throws RemoteException;

    void requestBlobs(Uri[] blobUris, Messenger replyTo, Bundle[] datas) throws RemoteException;

    void requestBlob(Uri blobUri, Messenger replyTo, Bundle data) throws RemoteException;

    void requestSyncLimit(Uri feedUri, int limit) throws RemoteException;

    Uri createFeed(String name, Uri thumbnail, long[] identities) throws RemoteException;

    boolean isLoggedIn() throws RemoteException;

    /**
     * Stub has no onTransact, so a service built on this stub answers none of the six transaction
     * codes when they arrive through the binder. Binder's default handling covers only system
     * codes, such as the interface and dump transactions, and returns false for the rest. An
     * AIDL-generated stub instead reads each call's arguments from the parcel, calls the method
     * and writes the result into the reply. In-process callers are not affected, because
     * asInterface returns the local object itself and they call its methods directly.
     */
    abstract class Stub extends Binder implements IOsmService {
        static final String DESCRIPTOR = "mobisocial.osm.IOsmService";
        static final int TRANSACTION_isBlobAvailableMulti = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestBlobs = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestSyncLimit = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_createFeed = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestBlob = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOsmService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOsmService) return (IOsmService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements IOsmService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean[] isBlobAvailableMulti(Uri[] blobUris) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeTypedArray(blobUris, 0);
                Parcel reply = call(TRANSACTION_isBlobAvailableMulti, data);
                try {
                    return reply.createBooleanArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void requestBlobs(Uri[] blobUris, Messenger replyTo, Bundle[] datas) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeTypedArray(blobUris, 0);
                data.writeStrongBinder(replyTo != null ? replyTo.getBinder() : null);
                data.writeTypedArray(datas, 0);
                call(TRANSACTION_requestBlobs, data).recycle();
            }

            @Override
            public void requestBlob(Uri blobUri, Messenger replyTo, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                Uri.writeToParcel(data, blobUri);
                data.writeStrongBinder(replyTo != null ? replyTo.getBinder() : null);
                data.writeBundle(bundle);
                call(TRANSACTION_requestBlob, data).recycle();
            }

            @Override
            public void requestSyncLimit(Uri feedUri, int limit) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                Uri.writeToParcel(data, feedUri);
                data.writeInt(limit);
                call(TRANSACTION_requestSyncLimit, data).recycle();
            }

            @Override
            public Uri createFeed(String name, Uri thumbnail, long[] identities) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(name);
                Uri.writeToParcel(data, thumbnail);
                data.writeLongArray(identities);
                Parcel reply = call(TRANSACTION_createFeed, data);
                try {
                    return Uri.CREATOR.createFromParcel(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isLoggedIn() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                Parcel reply = call(TRANSACTION_isLoggedIn, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
