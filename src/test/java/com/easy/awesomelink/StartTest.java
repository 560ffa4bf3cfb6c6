/*
 * Checks the loading splash. It hides the action bar. Without is_pro it starts home and finishes
 * as soon as the main looper is idled. With is_pro it waits until five seconds have passed, and
 * destroying it before then leaves nothing started.
 */
package com.easy.awesomelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutProTheAdIsShownThenHomeOpens() {
        loading splash = Robolectric.buildActivity(loading.class).setup().get();
        assertFalse(splash.getSupportActionBar().isShowing());

        // Without pro, idling alone is enough for the hand-off to home; no clock time is advanced.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(home.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aProUserGetsNoAdAndGoesHomeAfterFiveSeconds() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("is_pro", true).commit();
        loading splash = Robolectric.buildActivity(loading.class).setup().get();

        // At 4900 ms nothing has started yet; the next 100 ms reaches the five-second mark and
        // home starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(home.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothingLater() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("is_pro", true).commit();
        // The splash is torn down right after setup, before any time passes, so its delayed start
        // of home never fires.
        loading splash = Robolectric.buildActivity(loading.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
