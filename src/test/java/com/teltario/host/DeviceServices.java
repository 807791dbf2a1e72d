// The device's activity manager in what it does for the other programs' services: it creates one when it is bound
// or started (Robolectric only notes the bind or start, and hands a bind the binder a test registered). A
// Robolectric shadow of the contexts' ContextImpl that ProgramTestRunner registers (so also for ./start); the
// services of the program itself are left to Robolectric and the tests (./start adds them, OtherPrograms.addOwnServices).
package com.teltario.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        OtherPrograms.startService(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        OtherPrograms.bindService(service);
        return super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        OtherPrograms.bindService(service);
        return super.bindService(service, flags, executor, conn);
    }
}
