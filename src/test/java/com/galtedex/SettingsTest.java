/*
 * Checks the settings screen opened from MainActivity's menu. Its two switches show the held admin
 * rights and the saved design; the rights switch removes the admin or asks for it again, the
 * design switch saves the choice and brings both screens back in the new theme, and OK closes the
 * screen. openFromMenu goes through the real menu item and builds settings from the intent it
 * starts, and light, which reads isLightTheme from an activity's theme, is also used by the about
 * test.
 */
package com.galtedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager devicePolicyManager;

    @Before
    public void setUp() {
        MainActivityTest.resetTimer();
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, MyAdmin.class);
        devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Opens settings from the main menu of a launched MainActivity, which has the rights. */
    private settings openFromMenu(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // It opens only when the manifest declares it.
        app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        return Robolectric.buildActivity(settings.class, intent).setup().get();
    }

    static boolean light(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // resolveAttribute puts the attribute's boolean into data, so nonzero means the applied
        // theme is light, whatever the preference says.
        return value.data != 0;
    }

    @Test
    public void opensFromTheMenuShowingRightsAndDesign() throws Exception {
        app.getSharedPreferences("preferences", 0).edit().putBoolean("designlight", true).commit();
        settings screen = openFromMenu(MainActivityTest.launchWithRights().get());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch1)).isChecked());
        // Showing rights that are already held asks for nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.theme)).isChecked());
        assertTrue(light(screen));
    }

    @Test
    public void adminSwitchAsksForRightsAndRemovesThem() throws Exception {
        settings screen = openFromMenu(MainActivityTest.launchWithRights().get());
        SwitchCompat rights = screen.findViewById(R.id.switch1);
        // Unchecking removes the admin at once with no prompt; checking cannot grant rights itself
        // and only starts the system's add-admin request with the rights explanation.
        rights.setChecked(false);
        assertFalse(devicePolicyManager.isAdminActive(admin));
        rights.setChecked(true);
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.rechte2), prompt.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    @Test
    public void designSwitchSavesAndReopensBothScreens() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.launchWithRights();
        assertFalse(light(main.get()));
        // Stopped as it would be behind settings, so restarting it later shows whether it picks up
        // the changed design.
        main.pause().stop();
        settings screen = openFromMenu(main.get());
        ((SwitchCompat) screen.findViewById(R.id.theme)).setChecked(true);
        // Checking the design switch saves designlight and finishes settings, which starts itself
        // again, and the new instance comes up light.
        assertTrue(app.getSharedPreferences("preferences", 0).getBoolean("designlight", false));
        assertTrue(screen.isFinishing());
        settings reopened = Robolectric.buildActivity(settings.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(light(reopened));
        // Back in front, MainActivity finishes and starts itself again, and that new instance is
        // light too.
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        assertTrue(light(Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get()));
        ((SwitchCompat) reopened.findViewById(R.id.theme)).setChecked(false);
        // Switching back off recreates settings once more, now dark, so the switch works both
        // ways.
        assertFalse(light(Robolectric.buildActivity(settings.class, shadowOf(reopened).getNextStartedActivity()).setup().get()));
    }

    @Test
    public void okClosesTheScreen() throws Exception {
        settings screen = openFromMenu(MainActivityTest.launchWithRights().get());
        ((Button) screen.findViewById(R.id.okb)).performClick();
        assertTrue(screen.isFinishing());
    }
}
