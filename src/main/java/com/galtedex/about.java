/*
 * Shows the about screen under a toolbar, first choosing the light or dark overlay theme from the
 * saved designlight preference, dark when it was never saved.
 */
package com.galtedex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class about extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved design is applied as in settings, before setContentView.
        if (getSharedPreferences("preferences", 0).getBoolean("designlight", false)) {
            setTheme(R.style.ThemeOverlay_AppCompat_Light);
        } else {
            setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        }
        setContentView(R.layout.activity_about);
        // The toolbar comes from the layout just set, so this must follow setContentView.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
