/*
 * Stand-in for the client of the model service app (com.teltario.mlmodel) that indexes the media
 * for semantic search. The service app is not on this machine: binding to it fails, so the search
 * job finds no service and indexes nothing; the data it would index is never reported done.
 */
package semantic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class SemanticSearchManager {
    private static final String TAG = "SemanticSearchManager";
    private static final String SERVICE_PACKAGE = "com.teltario.mlmodel";
    private static final String ACTION_SEMANTIC_SEARCH = "com.teltario.mlmodel.action.SEMANTIC_SEARCH";

    private static SemanticSearchManager sInstance;

    private ServiceConnection mConnection;

    public static synchronized SemanticSearchManager getInstance() {
        if (sInstance == null) {
            sInstance = new SemanticSearchManager();
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /**
     * Binds the model service; onBound runs once it is connected. False when the service is not
     * there.
     */
    public boolean bind(Context context, final Runnable onBound) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                onBound.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION_SEMANTIC_SEARCH).setPackage(SERVICE_PACKAGE);
        boolean bound = false;
        try {
            bound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bind: " + e);
        }
        if (!bound) {
            mConnection = null;
        }
        return bound;
    }

    public void unbind(Context context) {
        if (mConnection != null) {
            context.unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Asks the service to index the new media; without the service nothing is indexed.
     */
    public void processNewData(BooleanSupplier cancelled, Context context, BiConsumer<Integer, Integer> progress,
            Consumer<Boolean> done, Object filter, Object extras) throws RemoteException {
        if (mConnection == null) {
            throw new RemoteException("model service not bound");
        }
        done.accept(false);
    }

    public void reportProgress(Integer processed, Integer total) {
        Log.v(TAG, "progress " + processed + "/" + total);
    }
}
