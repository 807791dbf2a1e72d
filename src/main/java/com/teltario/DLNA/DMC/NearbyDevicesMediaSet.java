package com.teltario.DLNA.DMC;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The nearby DLNA servers (the drawer's "Nearby devices"), found through the DLNA app's DMC
 * service (DmcContext). Set with no items of its own; reload always reports version 0, and a
 * change of the server list is told to the content listeners.
 */
public class NearbyDevicesMediaSet extends MediaSet implements DmcContext.EventListener {

    private final WeakReference<EPhotoApp> mRefApp;
    private final DmcContext mDmcContext;
    private final NearbyDeviceListAdapter mDevices;


    public NearbyDevicesMediaSet(EPhotoApp app, Path path) {
        super(path, MediaObject.nextVersionNumber());

        mRefApp = new WeakReference<>(app);
        mDmcContext = new DmcContext(this);
        mDevices = new NearbyDeviceListAdapter(app.getAndroidContext());
    }

    @Override
    public String getName() {
        EPhotoApp app = mRefApp.get();
        // Gives an empty name once the app has been collected.
        return app==null? "" : app.getAndroidContext().getString(R.string.drawer_nearby_source);
    }

    @Override
    public int getAlbumType() {
        return 67108868;
    }

    @Override
    public long reload() {
        return 0;
    }

    /** Binds the DMC service (once) and asks it for the servers in reach. */
    public void refreshDevices(Context context) {
        mDmcContext.remoteRefreshDevices(context);
    }

    /**
     * The one process-wide set: the DMC service stays bound while a screen still listens to it
     * (PlayFromActivity and the walls it opens send through the same connection).
     */
    public void releaseDevices(Context context) {
        if (!hasContentListeners()) {
            mDmcContext.unbindService(context);
        }
    }

    public int getDeviceCount() {
        return mDevices.getCount();
    }

    public String getDeviceName(int index) {
        return mDevices.getItem(index).getName();
    }

    /** PlayFromActivity's extras for the server at the index. */
    public Bundle getPlayFromData(int index) {
        return mDevices.getData(null, index);
    }

    @Override
    public void onDeviceListChanged(ArrayList<String> friendlyNameList, ArrayList<String> uuidList) {
        mDevices.setData(friendlyNameList, uuidList);
        notifyContentChanged();
    }

    @Override
    public void isDeviceListRefreshing(boolean isRefreshing) {
    }

    @Override
    public void onWifiAvailable(boolean isWifiAvailable) {
    }

    @Override
    public void broadcastIntent(Intent intent) {
        EPhotoApp app = mRefApp.get();
        if (app != null) {
            app.getAndroidContext().sendBroadcast(intent);
        }
    }
}
