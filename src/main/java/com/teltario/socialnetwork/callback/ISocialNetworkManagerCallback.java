/*
 * Carries result callbacks across Binder. A caller in another process uses Proxy, which writes
 * each call's arguments into a Parcel and transacts. The Stub subclass in the receiving process
 * reads them back in onTransact and calls the matching method. Each code is FIRST_CALL_TRANSACTION
 * plus the number in the method name, and both sides must agree on that code and on the order of
 * every field. Calls are two-way: the caller blocks until the reply is written, and readException
 * rethrows an exception reported in it. Parcelables travel behind a 0/1 presence marker, and
 * booleans travel as ints.
 */
package com.teltario.socialnetwork.callback;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import java.util.List;

/**
 * Binder interface of the social network manager (ISocialNetworkManagerCallback), written out the way the aidl tool
 * generates it. Transaction codes follow the method numbers.
 */
public interface ISocialNetworkManagerCallback extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback {
        /**
         * Written first into every call's parcel and checked by enforceInterface, which throws on
         * a mismatch. It must be identical in both processes.
         */
        private static final java.lang.String DESCRIPTOR = "com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback";

        public Stub() {
            // Attaching this lets queryLocalInterface return the object itself to callers in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback) {
                return (com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback) iin;
            }
            return new com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Codes not listed below go to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a query for the interface descriptor without calling any method.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSocialCB00000001: {
                    // Rejects the parcel unless it starts with this interface's token. The reads
                    // that follow must match the proxy's writes field for field.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.onSocialCB00000001(_arg0, _arg1, _arg2);
                    // Writes the empty exception header that the proxy's readException reads back.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000002: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.onSocialCB00000002(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000003: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // A 0 marker stands for a null response. Otherwise the parcelable's fields
                    // follow directly after the marker.
                    UpdateResponse _arg3 = (0 != data.readInt()) ? UpdateResponse.CREATOR.createFromParcel(data) : null;
                    this.onSocialCB00000003(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000004: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    PostResponse _arg4 = (0 != data.readInt()) ? PostResponse.CREATOR.createFromParcel(data) : null;
                    this.onSocialCB00000004(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000005: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    // Booleans arrive as ints, and any nonzero value reads as true.
                    boolean _arg5 = (0 != data.readInt());
                    this.onSocialCB00000005(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000006: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    double _arg2 = data.readDouble();
                    double _arg3 = data.readDouble();
                    // Reads what writeTypedList wrote: a count, then each element. A null list
                    // comes back as null.
                    List<SocialNetworkLocation> _arg4 = data.createTypedArrayList(SocialNetworkLocation.CREATOR);
                    this.onSocialCB00000006(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000008: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.onSocialCB00000008(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000009: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.onSocialCB00000009(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSocialCB00000011: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the boolean comes first, ahead of the image type and the path.
                    boolean _arg0 = (0 != data.readInt());
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.onSocialCB00000011(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Binder's default returns false for codes it doesn't handle.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side: every method builds a fresh request parcel, transacts, and reads the reply
         * before returning.
         */
        private static class Proxy implements com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback {
            /**
             * Every call from this proxy goes through this remote binder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSocialCB00000001(int source, String account, int error) throws android.os.RemoteException {
                // Both parcels come from the shared pool and go back in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Checked on the receiving side by enforceInterface before any argument is
                    // read.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(account);
                    _data.writeInt(error);
                    // Flags 0 makes the call two-way, so this blocks until the receiver has run
                    // the method and replied.
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000001, _data, _reply, 0);
                    // Rethrows an exception that the receiver wrote into the reply; after
                    // writeNoException it returns without effect.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000002(int source, String account, int error) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(account);
                    _data.writeInt(error);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000002, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000003(int source, int type, int error, UpdateResponse response) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(type);
                    _data.writeInt(error);
                    // Writes the presence marker that the stub reads before the parcelable. A null
                    // response writes only the 0.
                    if (response != null) {
                    _data.writeInt(1);
                    // The fields go right after the marker, and the stub reads them back with
                    // UpdateResponse.CREATOR.
                    response.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000003, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000004(int source, int flag, String id, int error, PostResponse response) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(flag);
                    _data.writeString(id);
                    _data.writeInt(error);
                    if (response != null) {
                    _data.writeInt(1);
                    response.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000004, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000005(int source, int idType, String id, int flag, int error, boolean response) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(idType);
                    _data.writeString(id);
                    _data.writeInt(flag);
                    _data.writeInt(error);
                    // The boolean goes last as 1 or 0, matching the stub's final readInt.
                    _data.writeInt(response ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000005, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000006(int source, int error, double latitude, double longitude, List<SocialNetworkLocation> response) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(error);
                    _data.writeDouble(latitude);
                    _data.writeDouble(longitude);
                    // Writes the size and then each element, or -1 for a null list, which the
                    // stub's createTypedArrayList turns back into null.
                    _data.writeTypedList(response);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000006, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000008(int source, int error, String postId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(error);
                    _data.writeString(postId);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000008, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The three ints go in this order. SocialNetworkManager reads the second as the
             * request kind and the third as the result.
             */
            @Override
            public void onSocialCB00000009(int source, int error, int errorExtra) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(error);
                    _data.writeInt(errorExtra);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000009, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSocialCB00000011(boolean status, int imageType, String path) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status ? 1 : 0);
                    _data.writeInt(imageType);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onSocialCB00000011, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the number in the method name. Changing one
         * breaks the link with any process that still uses the old value.
         */
        static final int TRANSACTION_onSocialCB00000001 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSocialCB00000002 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onSocialCB00000003 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onSocialCB00000004 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onSocialCB00000005 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onSocialCB00000006 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        /**
         * Numbers 7 and 10 are skipped, so no method answers those codes and the stub passes them
         * to Binder's default.
         */
        static final int TRANSACTION_onSocialCB00000008 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onSocialCB00000009 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_onSocialCB00000011 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    }

    /**
     * SocialNetworkManager takes an error of 1 as a successful login for that source and account.
     */
    public void onSocialCB00000001(int source, String account, int error) throws android.os.RemoteException;

    public void onSocialCB00000002(int source, String account, int error) throws android.os.RemoteException;

    /**
     * SocialNetworkManager matches type against the request kind; response may be null.
     */
    public void onSocialCB00000003(int source, int type, int error, UpdateResponse response) throws android.os.RemoteException;

    public void onSocialCB00000004(int source, int flag, String id, int error, PostResponse response) throws android.os.RemoteException;

    /**
     * SocialNetworkManager uses flag first, then idType, to pick which like request this answers.
     */
    public void onSocialCB00000005(int source, int idType, String id, int flag, int error, boolean response) throws android.os.RemoteException;

    /**
     * The list may arrive null when the sender passed null.
     */
    public void onSocialCB00000006(int source, int error, double latitude, double longitude, List<SocialNetworkLocation> response) throws android.os.RemoteException;

    public void onSocialCB00000008(int source, int error, String postId) throws android.os.RemoteException;

    public void onSocialCB00000009(int source, int error, int errorExtra) throws android.os.RemoteException;

    public void onSocialCB00000011(boolean status, int imageType, String path) throws android.os.RemoteException;
}
