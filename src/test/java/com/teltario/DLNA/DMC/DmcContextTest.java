package com.teltario.DLNA.DMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.gallery.util.DMCUtils;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.stubs.dlna.DlnaMediaServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The nearby DLNA servers as the gallery finds them: bind the DLNA app, refresh, list them. */
@RunWith(ProgramTestRunner.class)
public class DmcContextTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final ArrayList<String> mNames = new ArrayList<String>();
    private final ArrayList<String> mUuids = new ArrayList<String>();
    private boolean mRefreshing;

    private final DmcContext.EventListener mListener = new DmcContext.EventListener() {
        @Override
        public void onDeviceListChanged(ArrayList<String> friendlyNameList, ArrayList<String> uuidList) {
            mNames.clear();
            mUuids.clear();
            if (friendlyNameList != null) {
                mNames.addAll(friendlyNameList);
                mUuids.addAll(uuidList);
            }
        }

        @Override
        public void isDeviceListRefreshing(boolean isRefreshing) {
            mRefreshing = isRefreshing;
        }

        @Override
        public void onWifiAvailable(boolean isWifiAvailable) {
        }

        @Override
        public void broadcastIntent(Intent intent) {
        }
    };

    @Before
    public void installDlnaApp() {
        Host.installDlnaApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void forgetFolder() {
        System.clearProperty(DlnaMediaServerService.KEY_FOLDER);
    }

    @Test
    public void refreshListsTheServedFolderAndBuildsPlayFromExtras() throws Exception {
        File served = mTemp.newFolder("Living room");
        System.setProperty(DlnaMediaServerService.KEY_FOLDER, served.getPath());
        Application app = RuntimeEnvironment.getApplication();

        DmcContext dmc = new DmcContext(mListener);
        dmc.remoteRefreshDevices(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(DMCUtils.getDMCService());
        assertTrue(mRefreshing);
        assertEquals(1, mNames.size());
        assertEquals("Living room", mNames.get(0));

        NearbyDeviceListAdapter adapter = new NearbyDeviceListAdapter(app);
        adapter.setData(mNames, mUuids);
        Bundle extras = adapter.getData(null, 0);
        assertEquals(mNames, extras.getStringArrayList("dms-friendly-name-list"));
        assertEquals(mUuids, extras.getStringArrayList("dms-uuid-list"));
        assertEquals(0, extras.getInt("dms-device-order"));

        dmc.unbindService(app);
        assertNull(DMCUtils.getDMCService());
        assertTrue(mNames.isEmpty());
    }

    @Test
    public void noServerInReachLeavesTheListEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        DmcContext dmc = new DmcContext(mListener);
        dmc.remoteRefreshDevices(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mNames.isEmpty());
        assertTrue(dmc.isRefreshing());
        dmc.unbindService(app);
    }
}
