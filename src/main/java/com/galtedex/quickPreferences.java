/*
 * Shows and toggles the sleep timer kept in MainActivity's static fields. The tile shows active
 * while that shared counter runs, and a tap opens the app when no time is set, or else pauses or
 * resumes the same counter.
 */
package com.galtedex;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class quickPreferences extends TileService {
    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (MainActivity.counteractive) {
            // The tile state matches whether the shared counter is running.
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        Tile tile = getQsTile();
        tile.setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_notification));
        // No timer set: open the app instead
        if (MainActivity.hours == 0 && MainActivity.minutes == 0 && MainActivity.seconds == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // From API 34 startActivityAndCollapse takes a PendingIntent; older versions take the
            // plain intent.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(pendingIntent);
                return;
            }
            startActivityAndCollapse(intent);
            return;
        }
        // Resuming reuses the timer MainActivity built; MainActivity's onResume later fixes its
        // button label to match.
        if (!MainActivity.counteractive) {
            MainActivity.counter.start();
            MainActivity.counteractive = true;
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
            return;
        }
        MainActivity.counter.cancel();
        MainActivity.counteractive = false;
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
