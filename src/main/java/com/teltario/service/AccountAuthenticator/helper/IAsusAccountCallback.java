/*
 * Defines a one-method binder interface that carries a map of token results from one process to
 * another. A receiver subclasses Stub, whose onTransact unpacks an incoming call and runs
 * onTokenResult. A sender holds a Proxy, which packs the map into a Parcel and sends it through
 * the remote IBinder. asInterface chooses between the two, and both sides must write and read the
 * same descriptor and fields in the same order.
 */
package com.teltario.service.AccountAuthenticator.helper;

public interface IAsusAccountCallback extends android.os.IInterface
{
	public void onTokenResult(java.util.Map results) throws android.os.RemoteException;
	
  	public static abstract class Stub extends android.os.Binder implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback
    {
        /**
         * Interface token that the Proxy writes and enforceInterface checks in onTransact, so both
         * sides must use the identical string.
         */
        private static final java.lang.String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback";
        static final int TRANSACTION_onTokenResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub(){
        	// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
        	// find it when caller and receiver share a process.
        	this.attachInterface(this, DESCRIPTOR);
        }

        public static com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null))  {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls reach the object
            // directly without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback)))  {
                return ((com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback)iin);
            }
            return new com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.Proxy(obj);
        }

        
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, 
                int flags) throws android.os.RemoteException{
            switch (code){
            	case INTERFACE_TRANSACTION:{
                reply.writeString(DESCRIPTOR);
                return true;
            	}
	            case TRANSACTION_onTokenResult:{
	                data.enforceInterface(DESCRIPTOR);
	                java.util.Map _arg0;
	                // The map is read right after the interface token, in the same position the
	                // Proxy wrote it, using this class's loader for its values.
	                _arg0 = data.readHashMap(this.getClass().getClassLoader());
	                this.onTokenResult(_arg0);
	                reply.writeNoException();
	                return true;
	            }
            }
            return super.onTransact(code, data, reply, flags);
        }
        
        
        private static class Proxy implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback{
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote){
                mRemote = remote;
            }

            public android.os.IBinder asBinder(){
                return mRemote;
            }

            public void onTokenResult(java.util.Map results) throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(results);
                    // Flags 0 make this a two-way call: the thread waits for the reply, and
                    // readException then rethrows any exception the receiver reported.
                    mRemote.transact(Stub.TRANSACTION_onTokenResult, _data, _reply, 0);
                    _reply.readException();
                }finally{
                    // Both parcels come from the shared pool, so the finally block returns them
                    // even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

	
}
