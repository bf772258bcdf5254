/*
 * Checks the splash activity `launch`: on creation it shows a dark-blue full-screen view and
 * starts nothing, and after at least two seconds it starts `AppActivity` and finishes. Timing is
 * observed by polling with `Harness.waitFor` against the wall clock.
 */
package com.syritec.util;

import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashOpensGameAfterMinimumTime() {
        // Taken before setup, so the measured delay includes the activity's creation.
        long start = System.currentTimeMillis();
        launch activity = Robolectric.buildActivity(launch.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0xFF1E2A44, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // Nothing may be started before the minimum time has passed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Polls the main looper for up to ten seconds until the splash finishes itself.
        waitFor(activity::isFinishing);
        // The game must not be opened before 2000 ms of wall time have passed.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }
}
