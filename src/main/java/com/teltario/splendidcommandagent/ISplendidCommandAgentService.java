/*
 * Declares a Binder interface with a single call, doCommand, which carries one string to another
 * process. Stub.asInterface turns an IBinder into this interface. It returns the object living in
 * the same process when the binder has one, and otherwise wraps the binder in Proxy. Proxy writes
 * the call into a Parcel and blocks until the reply comes back.
 */
package com.teltario.splendidcommandagent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISplendidCommandAgentService extends IInterface {

    public static abstract class Stub extends Binder implements ISplendidCommandAgentService {
        private static class Proxy implements ISplendidCommandAgentService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void doCommand(String command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first so the receiving Binder can check which
                    // interface the parcel is for. The command string follows, in the order the
                    // receiver must read it.
                    data.writeInterfaceToken("com.teltario.splendidcommandagent.ISplendidCommandAgentService");
                    data.writeString(command);
                    // Flags 0 make the transaction synchronous, so this blocks until the reply
                    // arrives. readException then rethrows any exception that the remote side
                    // wrote into the reply.
                    this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    // Because this runs in finally, both parcels go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static ISplendidCommandAgentService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.teltario.splendidcommandagent.ISplendidCommandAgentService");
            // The local object is returned only when queryLocalInterface finds one that implements
            // this interface. In every other case, including a local object of another type, the
            // caller gets a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ISplendidCommandAgentService)) ? new Proxy(iBinder) : (ISplendidCommandAgentService) queryLocalInterface;
        }
    }
    void doCommand(String command) throws RemoteException;
}
