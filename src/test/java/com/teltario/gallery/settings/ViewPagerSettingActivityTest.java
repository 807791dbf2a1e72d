/*
 * Opens the phone settings pager on its general page and turns fast delete off by clicking its
 * row. The activity is then torn down and a fresh instance is started without extras. That
 * instance must still show the switch off, so the choice outlives the first activity and its
 * views.
 */
package com.teltario.gallery.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.phonesettings.ViewPagerSettingActivity;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class ViewPagerSettingActivityTest {


    @Test
    public void fastDeleteTurnedOffOnTheGeneralPageStaysOffAfterARestart() {
        ActivityController<ViewPagerSettingActivity> controller = Robolectric.buildActivity(
                ViewPagerSettingActivity.class, new Intent().putExtra("start-page", 0)).setup();
        View row = controller.get().findViewById(R.id.fastDelete);
        // The switch sits inside the row; the click goes to the row, and the switch must follow
        // it.
        Switch fastDelete = (Switch) row.findViewById(R.id.fastDelete_switch);
        assertEquals(true, fastDelete.isChecked());
        row.performClick();
        assertEquals(false, fastDelete.isChecked());
        // A full pause, stop and destroy, so nothing from this instance's views can carry over to
        // the next one.
        controller.pause().stop().destroy();

        // Started without a start-page extra; the switch is looked up by id in the new activity's
        // views.
        ViewPagerSettingActivity again = Robolectric.buildActivity(ViewPagerSettingActivity.class).setup().get();
        assertEquals(false, ((Switch) again.findViewById(R.id.fastDelete_switch)).isChecked());
    }
}
