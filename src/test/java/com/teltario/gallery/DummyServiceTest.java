package com.teltario.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class DummyServiceTest {

    @Test
    public void runningFlagFollowsTheServiceLife() {
        ServiceController<DummyService> controller = Robolectric.buildService(DummyService.class).create();
        assertTrue(DummyService.IsServiceRunning);
        controller.destroy();
        assertFalse(DummyService.IsServiceRunning);
    }
}
