/*
 * Robolectric tests of how SplashScreen hands over: once its ad load fails it finishes and starts
 * MainActivity within 1.4 seconds of looper time, and a pause finishes it at once with nothing
 * started afterwards.
 */
package com.evvivan.basedesignerforcoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void failedAdLoadLeadsToMainActivity() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // idleFor runs the main-looper tasks due within 1400 ms of fake time; the splash must have
        // moved on by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPauseClosesTheSplashAndNothingStartsAfterIt() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.pause();
        assertTrue(splash.get().isFinishing());
        // Waiting 4500 ms of fake time lets any queued start run, so null shows none was left
        // pending after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
