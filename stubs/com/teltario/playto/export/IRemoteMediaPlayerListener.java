/*
 * Stand-in (outside code): the AIDL interface of the PlayTo app (com.teltario.playto) that the
 * gallery's RemoteMediaPlayer binds. Every call is one doFunction(key, bundle) exchange; this is
 * the interface as the aidl tool would make it.
 */
package com.teltario.playto.export;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteMediaPlayerListener extends IInterface {
    Bundle doFunction(int funcKey, Bundle bIn) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteMediaPlayerListener {
        private static final String DESCRIPTOR = "com.teltario.playto.export.IRemoteMediaPlayerListener";
        static final int TRANSACTION_doFunction = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteMediaPlayerListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteMediaPlayerListener) return (IRemoteMediaPlayerListener) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_doFunction) {
                data.enforceInterface(DESCRIPTOR);
                int key = data.readInt();
                Bundle in = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                Bundle out = doFunction(key, in);
                reply.writeNoException();
                if (out != null) {
                    reply.writeInt(1);
                    out.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteMediaPlayerListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle doFunction(int funcKey, Bundle bIn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(funcKey);
                    if (bIn != null) {
                        data.writeInt(1);
                        bIn.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_doFunction, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
