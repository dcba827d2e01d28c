/*
 * Checks the quick settings tile against the countdown held in MainActivity's statics. setUp
 * resolves the tile as the system would, from the manifest's QS_TILE service guarded by the bind
 * permission, then creates it with Robolectric. One test clicks with no timer and captures what
 * the tile starts; the other pauses and resumes a running countdown from the tile while
 * MainActivity is in the background, checking the tile state, counteractive and the button label
 * once the activity resumes.
 */
package com.galtedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuickPreferencesTest {
    private quickPreferences tile;

    @Before
    public void setUp() {
        MainActivityTest.resetTimer();
        // The system binds the tile that the manifest declares for the QS_TILE action.
        Context app = RuntimeEnvironment.getApplication();
        ServiceInfo declared = app.getPackageManager().resolveService(
                new Intent(TileService.ACTION_QS_TILE).setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(Manifest.permission.BIND_QUICK_SETTINGS_TILE, declared.permission);
        assertEquals(quickPreferences.class.getName(), declared.name);
        tile = Robolectric.setupService(quickPreferences.class);
    }

    @Test
    public void clickWithNoTimerOpensTheApp() throws Exception {
        // The system's IQSService, which Robolectric does not bind, records what the tile starts.
        List<Object> started = new ArrayList<>();
        // IQSService is a hidden interface, so it is loaded by name and proxied; every call
        // returns null and only startActivity's second argument, the PendingIntent, is kept for
        // the check below.
        Class<?> service = Class.forName("android.service.quicksettings.IQSService");
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) {
                        started.add(args[1]);
                    }
                    return null;
                }));
        tile.onClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf((PendingIntent) started.get(0)).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clickPausesAndResumesTheCountdown() {
        ActivityController<MainActivity> main = MainActivityTest.launchWithRights();
        MainActivityTest.start(main.get(), "0", "0", "30");
        // Paused so the tile acts while the activity is in the background, and the label is read
        // only after it resumes.
        main.pause();
        // onStartListening makes the tile show the running countdown as active before any click.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertFalse(MainActivity.counteractive);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Paused from the tile at 0:0:29, three idle seconds change nothing.
        assertEquals("0:0:29", MainActivityTest.fields(main.get()));
        main.resume();
        assertEquals("Resume", MainActivityTest.button(main.get(), R.id.starttimerbutton).getText().toString());
        main.pause();
        tile.onClick();
        // A second click resumes, so counteractive and the active tile state return and the label
        // reads Pause again.
        assertTrue(MainActivity.counteractive);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        main.resume();
        assertEquals("Pause", MainActivityTest.button(main.get(), R.id.starttimerbutton).getText().toString());
    }
}
