/*
 * Settings screen with two switches. One grants or withdraws the app's device admin rights. The
 * other stores the light or dark theme under "designlight" and restarts the screen to apply it.
 * MainActivity reads the same preferences file and restarts itself in onResume when the stored
 * theme differs from the one it loaded.
 */
package com.galtedex;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class settings extends AppCompatActivity {
    private DevicePolicyManager devicePolicyManager;
    private ComponentName compName;
    /**
     * Unchecking withdraws the rights at once with removeActiveAdmin; checking only opens the
     * system prompt, so the rights exist only once the user accepts there.
     */
    private final CompoundButton.OnCheckedChangeListener change = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                intent.putExtra("android.app.extra.DEVICE_ADMIN", settings.this.compName);
                intent.putExtra("android.app.extra.ADD_EXPLANATION", settings.this.getString(R.string.rechte2));
                settings.this.startActivity(intent);
                return;
            }
            settings.this.devicePolicyManager.removeActiveAdmin(settings.this.compName);
        }
    };
    private final CompoundButton.OnCheckedChangeListener designChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            settings.this.onDesignChanged(compoundButton, isChecked);
        }
    };

    /**
     * apply writes to disk in the background but updates the shared in-memory copy at once, so the
     * restarted screen and MainActivity's onResume read the new value; finishing and starting the
     * same intent makes onCreate run again with the new theme.
     */
    void onDesignChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("preferences", 0).edit();
        preferencesEditor.putBoolean("designlight", isChecked);
        preferencesEditor.apply();
        Intent recreateIntent = getIntent();
        finish();
        startActivity(recreateIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("preferences", 0);
        // A missing key means the dark theme.
        boolean is_light_design = false;
        if (preferences.contains("designlight")) {
            is_light_design = preferences.getBoolean("designlight", false);
        }
        if (is_light_design) {
            setTheme(R.style.ThemeOverlay_AppCompat_Light);
        } else {
            setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        }
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.devicePolicyManager = (DevicePolicyManager) getSystemService("device_policy");
        this.compName = new ComponentName(this, MyAdmin.class);
        SwitchCompat devSwitch = (SwitchCompat) findViewById(R.id.switch1);
        // The switch shows the real admin state, because the rights can be changed outside this
        // screen. It is set before the listener is attached, so showing rights already held does
        // not open the admin prompt.
        devSwitch.setChecked(this.devicePolicyManager.isAdminActive(this.compName));
        devSwitch.setOnCheckedChangeListener(this.change);
        SwitchCompat theme = (SwitchCompat) findViewById(R.id.theme);
        // Set before the listener is attached; otherwise showing the stored value would save it
        // again and restart the screen.
        theme.setChecked(is_light_design);
        theme.setOnCheckedChangeListener(this.designChange);
        Button okb = (Button) findViewById(R.id.okb);
        okb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing returns to MainActivity, whose onResume applies a changed theme.
                settings.this.finish();
            }
        });
    }
}
