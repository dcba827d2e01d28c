/*
 * Drives MainActivity through Robolectric to check the countdown that ends in a screen lock: the
 * rights prompt, start, pause, resume, reset, the back key, borrowing between fields, the volume
 * fade and the lock or toast at the end. Each test starts from resetTimer, because the timer state
 * sits in statics that every test class shares. Time passes only when a test idles the main looper
 * by a given span, so each assertion sees the fields after a known number of seconds. The static
 * helpers are reused by the about, settings and tile tests.
 */
package com.galtedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager devicePolicyManager;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        resetTimer();
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, MyAdmin.class);
        devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Granted up front so the countdown's notification can be posted and read back through
        // notification() without a permission prompt.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /** The timer lives in MainActivity's statics, which outlast one test. */
    static void resetTimer() {
        // counter null is the no-timer state that the rights and reset tests assert after refusing
        // or clearing a countdown.
        MainActivity.counter = null;
        MainActivity.counteractive = false;
        MainActivity.designLight = false;
        MainActivity.hours = 0;
        MainActivity.minutes = 0;
        MainActivity.seconds = 0;
    }

    /** Launches MainActivity as the launcher does, with the device-admin rights. */
    static ActivityController<MainActivity> launchWithRights() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marking MyAdmin active makes the policy manager report the rights as held, so
        // MainActivity skips the prompt that launchWithoutRightsAsksForThem expects.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, so its views exist when text
        // and button look them up.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void start(MainActivity activity, String hours, String minutes, String seconds) {
        text(activity, R.id.hours).setText(hours);
        text(activity, R.id.minutes).setText(minutes);
        text(activity, R.id.seconds).setText(seconds);
        button(activity, R.id.starttimerbutton).performClick();
        // Runs what the click posted without moving the clock; the tests show one second already
        // taken off afterwards, as 0:1:2 reads 0:1:1.
        ShadowLooper.idleMainLooper();
    }

    static EditText text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    static Button button(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Joins the three fields as h:m:s without zero padding, the same form the notification text is
     * checked in.
     */
    static String fields(MainActivity activity) {
        return text(activity, R.id.hours).getText() + ":" + text(activity, R.id.minutes).getText() + ":"
                + text(activity, R.id.seconds).getText();
    }

    private Notification notification() {
        // 1212 is the id the countdown's notification is read under; null means it was never
        // posted or has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1212);
    }

    private boolean screenLocked() {
        // isDeviceLocked turning true is how these tests see the lock at the end of the countdown.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
    }

    @Test
    public void launchWithoutRightsAsksForThem() throws Exception {
        // Built without launchWithRights, so no admin is active and the launch itself starts the
        // add-admin request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.rechte2), prompt.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // Android accepts an admin only as a receiver declared with this permission.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, app.getPackageManager().getReceiverInfo(admin, 0).permission);
    }

    @Test
    public void startWithoutRightsShowsToastAndStartsNothing() {
        // Without rights the start is refused before any timer exists: a toast appears, the label
        // stays Start and counter stays null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        start(activity, "0", "0", "5");
        assertEquals(app.getString(R.string.rechte3), ShadowToast.getTextOfLatestToast());
        assertEquals("Start", button(activity, R.id.starttimerbutton).getText().toString());
        assertNull(MainActivity.counter);
    }

    @Test
    public void countdownRunsToTheLock() {
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "1", "2");
        // The entry fields are disabled while the countdown runs and enabled again at its end.
        assertFalse(text(activity, R.id.seconds).isEnabled());
        assertEquals("Pause", button(activity, R.id.starttimerbutton).getText().toString());
        assertEquals(app.getString(R.string.notifikation), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("0:1:1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Two seconds from 0:1:1 give 0:0:59, the seconds borrowing from the minute, and the
        // notification text follows.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:0:59", fields(activity));
        assertEquals("0:0:59", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 59 seconds remain, so 60 more run past zero and every end action can be checked.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(text(activity, R.id.seconds).isEnabled());
        assertEquals("Start", button(activity, R.id.starttimerbutton).getText().toString());
        // Only that some audio focus request was made is checked, not what kind.
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        assertTrue(screenLocked());
        assertNull(notification());
    }

    @Test
    public void pauseStopsAndResumeGoesOn() {
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "0", "30");
        // A second click on the same button pauses; the label then reads Resume and reset becomes
        // enabled.
        button(activity, R.id.starttimerbutton).performClick();
        assertEquals("Resume", button(activity, R.id.starttimerbutton).getText().toString());
        assertTrue(button(activity, R.id.resetbutton).isEnabled());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Paused at 0:0:29 right after start, five idle seconds leave the fields unchanged.
        assertEquals("0:0:29", fields(activity));
        button(activity, R.id.starttimerbutton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Pause", button(activity, R.id.starttimerbutton).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Resuming takes a second off at once, as starting does, so 29 becomes 28 and two idle
        // seconds give 26.
        assertEquals("0:0:26", fields(activity));
    }

    @Test
    public void resetWhilePausedClearsTheTimer() {
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "2", "0");
        button(activity, R.id.starttimerbutton).performClick();
        // Reset is pressed while paused, the state in which it is enabled; it zeroes the fields,
        // restores Start, cancels the notification and drops counter.
        button(activity, R.id.resetbutton).performClick();
        assertEquals("0:0:0", fields(activity));
        assertEquals("Start", button(activity, R.id.starttimerbutton).getText().toString());
        assertNull(notification());
        assertNull(MainActivity.counter);
    }

    @Test
    public void backKeepsTheCountdownRunning() {
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "0", "30");
        activity.onBackPressed();
        // Back must not finish the activity, since finishing would leave no screen for the
        // countdown.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // 30 reads 29 after start and three more seconds give 26, so the countdown kept going
        // after back.
        assertEquals("0:0:26", fields(activity));
    }

    @Test
    public void anHourIsBorrowedIntoMinutes() {
        MainActivity activity = launchWithRights().get();
        start(activity, "1", "0", "0");
        // With no seconds or minutes to take from, one hour becomes 59 minutes and 60 seconds, and
        // the first second gives 0:59:59.
        assertEquals("0:59:59", fields(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:59:58", fields(activity));
    }

    @Test
    public void aClearedFieldCountsAsZero() {
        MainActivity activity = launchWithRights().get();
        // An empty minutes field reads as 0 instead of blocking the start, so this counts like
        // 0:0:5 and shows 0:0:4.
        start(activity, "0", "", "5");
        assertEquals("Pause", button(activity, R.id.starttimerbutton).getText().toString());
        assertEquals("0:0:4", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void fadeSavesTheVolumeOnceAndTheEndPutsItBack() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "0", "12");
        // -1 while nothing is saved: with 11 seconds left the fade has not begun.
        assertEquals(-1, activity.originalVolume);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds later, with 9 left, the fade has begun and saved the volume of 7 it found.
        assertEquals(7, activity.originalVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The stream lowered to 3 by hand is not saved over the first value, which is kept once
        // taken.
        assertEquals(7, activity.originalVolume);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After the end the stream is set back to the saved 7, not the 3 it was last at.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void resetPutsTheFadedVolumeBack() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "0", "5");
        button(activity, R.id.starttimerbutton).performClick();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        button(activity, R.id.resetbutton).performClick();
        // Reset, like the end, puts the stream back to 7, overriding the 2 set while paused.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rightsWithdrawnDuringTheCountdownGiveTheToastInsteadOfTheLock() {
        MainActivity activity = launchWithRights().get();
        start(activity, "0", "0", "3");
        // Rights are removed after the start, so the end itself must check them again.
        devicePolicyManager.removeActiveAdmin(admin);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds pass the 3-second countdown, and the toast appears in place of the lock.
        assertEquals(app.getString(R.string.rechte3), ShadowToast.getTextOfLatestToast());
        assertFalse(screenLocked());
    }
}
