/*
 * Defines a Binder interface for login state, auth-token requests and cloud listing, keyed by
 * account type, with Stub on the serving side and Proxy on the calling side. Callers get an
 * instance from Stub.asInterface; across processes each Proxy method writes the interface token
 * and its arguments into a Parcel and transacts with a fixed code, and Stub.onTransact reads them
 * back in the same order and calls the serving implementation. Only isLogin and getAvailableCloud
 * carry a result back; the token methods pass an IAsusAccountCallback binder along instead. Proxy
 * and onTransact must stay in step on codes and argument order.
 */
package com.teltario.service.AccountAuthenticator.helper;

/**
 * The token broker that TokenHelperService serves (the AIDL interface, written out as aidl would).
 */
public interface IAsusAccountHelper extends android.os.IInterface
{
	/**
	 * The boolean crosses the process boundary as an int, 1 for true and 0 for false.
	 */
	public boolean isLogin(String accountType) throws android.os.RemoteException;
	public void login(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException;
	public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException;
	public void getAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException;
	public void invalidateAuthToken(String accountType, String authToken) throws android.os.RemoteException;
	public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException;
	public void refreshAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException;
	public void removeCallback(IAsusAccountCallback callback) throws android.os.RemoteException;
	/**
	 * The list crosses as a Parcel string list; on the Proxy side it comes back as a new
	 * ArrayList.
	 */
	public java.util.List<String> getAvailableCloud() throws android.os.RemoteException;

  	/**
  	 * Subclassed in the serving process to implement the nine methods; as a Binder it receives the
  	 * transactions that Proxy sends.
  	 */
  	public static abstract class Stub extends android.os.Binder implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper
    {
        /**
         * Serves both as the key for queryLocalInterface and as the token written first in every
         * call and checked by enforceInterface, so it must be identical on both sides.
         */
        private static final java.lang.String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, 0 to 8; Proxy sends and onTransact
         * matches the same constants, so shifting one would dispatch a call to the wrong method.
         */
        static final int TRANSACTION_isLogin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getAuthTokenByName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_invalidateAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_refreshAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_refreshAuthTokenByName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_removeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getAvailableCloud = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub(){
        	// Registering this object under DESCRIPTOR is what lets asInterface return it directly
        	// when caller and service share a process.
        	this.attachInterface(this, DESCRIPTOR);
        }

        public static com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper asInterface(android.os.IBinder obj)
        {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if ((obj == null))  {
                return null;
            }
            // In the serving process this finds the Stub itself, so calls become plain Java calls
            // with no Parcel; from another process it returns null and the binder gets wrapped.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper)))  {
                return ((com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper)iin);
            }
            return new com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper.Stub.Proxy(obj);
        }

        /**
         * The Stub is itself the Binder, so it returns itself.
         */
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException{
            // Each case handles one method code; any code not listed falls through to Binder's own
            // handling at the end.
            switch (code){
            	// Answers an interface query with DESCRIPTOR without touching the implementation.
            	case INTERFACE_TRANSACTION:{
                reply.writeString(DESCRIPTOR);
                return true;
            	}
	            case TRANSACTION_isLogin:{
	                // Reads the token Proxy wrote first and throws SecurityException when it does
	                // not match DESCRIPTOR, before any argument is read.
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                boolean _result = this.isLogin(_arg0);
	                // The no-exception marker must precede the result because Proxy calls
	                // readException before reading the value.
	                reply.writeNoException();
	                reply.writeInt(((_result)?(1):(0)));
	                return true;
	            }
	            case TRANSACTION_login:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                // Proxy writes a null binder for a null callback, so the binder read here may
	                // be null.
	                IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.login(_arg0, _arg1, _arg2);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_getAuthToken:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.getAuthToken(_arg0, _arg1, _arg2);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_getAuthTokenByName:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                // Strings are read as accountType, account, authTokenType, the order Proxy
	                // writes them in getAuthTokenByName.
	                String _arg2 = data.readString();
	                IAsusAccountCallback _arg3 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.getAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_invalidateAuthToken:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                this.invalidateAuthToken(_arg0, _arg1);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_refreshAuthToken:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                IAsusAccountCallback _arg2 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.refreshAuthToken(_arg0, _arg1, _arg2);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_refreshAuthTokenByName:{
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0 = data.readString();
	                String _arg1 = data.readString();
	                String _arg2 = data.readString();
	                IAsusAccountCallback _arg3 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.refreshAuthTokenByName(_arg0, _arg1, _arg2, _arg3);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_removeCallback:{
	                data.enforceInterface(DESCRIPTOR);
	                // The callback binder is the only argument; no account strings are sent.
	                IAsusAccountCallback _arg0 = IAsusAccountCallback.Stub.asInterface(data.readStrongBinder());
	                this.removeCallback(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_getAvailableCloud:{
	                data.enforceInterface(DESCRIPTOR);
	                java.util.List<String> _result = this.getAvailableCloud();
	                reply.writeNoException();
	                // A null list is written with length -1 and comes back as null from
	                // createStringArrayList on the Proxy side.
	                reply.writeStringList(_result);
	                return true;
	            }
            }
            // Unknown codes go to Binder.onTransact, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used in the calling process; every method obtains two Parcels, writes token then
         * arguments, makes a blocking call, checks for a remote exception, reads any result, and
         * recycles both Parcels in finally even when transact throws.
         */
        private static class Proxy implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper{
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote){
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder, so this interface can itself be written into
             * another Parcel.
             */
            public android.os.IBinder asBinder(){
                return mRemote;
            }

            public boolean isLogin(String accountType) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    // Flags 0 makes a two-way call that waits until the remote onTransact has
                    // returned.
                    mRemote.transact(Stub.TRANSACTION_isLogin, _data, _reply, 0);
                    // Rethrows any exception the serving side recorded in the reply; it must come
                    // before readInt, which would otherwise read the exception header.
                    _reply.readException();
                    // Any nonzero int counts as true.
                    _result = (0!=_reply.readInt());
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void login(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(authTokenType);
                    // A null callback is sent as a null binder; otherwise its own binder is sent,
                    // so the service can call back into this process.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(authTokenType);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_getAuthToken, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    // The account name goes between accountType and authTokenType, matching the
                    // read order in onTransact.
                    _data.writeString(account);
                    _data.writeString(authTokenType);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_getAuthTokenByName, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void invalidateAuthToken(String accountType, String authToken) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(authToken);
                    // No callback is sent; the call returns once the service has finished handling
                    // it.
                    mRemote.transact(Stub.TRANSACTION_invalidateAuthToken, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(authTokenType);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_refreshAuthToken, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void refreshAuthTokenByName(String accountType, String account, String authTokenType, IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountType);
                    _data.writeString(account);
                    _data.writeString(authTokenType);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_refreshAuthTokenByName, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeCallback(IAsusAccountCallback callback) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public java.util.List<String> getAvailableCloud() throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is written, as the method takes no arguments.
                    mRemote.transact(Stub.TRANSACTION_getAvailableCloud, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
