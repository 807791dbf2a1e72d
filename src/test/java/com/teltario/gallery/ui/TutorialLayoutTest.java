/*
 * Checks the multiple-select tutorial overlay on a bare Robolectric activity. At first the
 * tutorial is wanted. Once its views are added and it is shown, it sits in the window's root.
 * Tapping its button detaches it and clears the need to show it. The order matters: views are
 * added before showTutorialLayout, and the second needShowMultipleSelectTutorial call reads what
 * the click left behind.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.gallery.R;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The multiple-select tutorial: shown over the window until "Got it", then never again. */
@RunWith(ProgramTestRunner.class)
public class TutorialLayoutTest {

    @Test
    public void gotItRemovesTheTutorialForGood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TutorialLayout.needShowMultipleSelectTutorial(activity));
        TutorialLayout tutorial = TutorialLayout.getInstance(activity);
        tutorial.addMultipleSelectTutorialView(0, 0, 100, 4, 3);
        tutorial.showTutorialLayout();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // The overlay's parent is the decor view's root, so a null parent later proves it was
        // removed rather than only hidden.
        assertEquals(root, tutorial.getParent());
        // the press, five selected slots (rows 0-1 of three columns) and the text
        assertEquals(7, tutorial.getChildCount());

        View gotIt = tutorial.findViewById(R.id.multiple_select_tutorial_button);
        // performClick runs the button's listener synchronously, so the checks below need no
        // looper idle.
        gotIt.performClick();
        assertEquals(null, tutorial.getParent());
        assertFalse(TutorialLayout.needShowMultipleSelectTutorial(activity));
    }
}
