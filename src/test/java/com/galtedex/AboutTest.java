/*
 * Checks that the about screen opens from MainActivity's menu in the saved light design. The
 * preference is written before launch, the intent from the menu click is captured and resolved
 * against the manifest, and the about activity is then built from that intent and checked for its
 * text and theme.
 */
package com.galtedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void opensFromTheMenuInTheSavedDesign() throws Exception {
        MainActivityTest.resetTimer();
        // Written before MainActivity launches, so both activities find the light design already
        // saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putBoolean("designlight", true).commit();
        MainActivity main = MainActivityTest.launchWithRights().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // It opens only when the manifest declares it.
        main.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        about screen = Robolectric.buildActivity(about.class, intent).setup().get();
        assertEquals(screen.getString(R.string.about_text), ((TextView) screen.findViewById(R.id.about_text)).getText().toString());
        // light reads the applied theme's isLightTheme attribute, so this checks the theme set in
        // onCreate, not just the stored flag.
        assertTrue(SettingsTest.light(screen));
    }
}
