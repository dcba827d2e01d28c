/*
 * A sleep timer. The user enters hours, minutes and seconds and starts a CountDownTimer that
 * counts them down once a second and mirrors the remaining time in a notification. In the last ten
 * seconds it lowers the music volume, and when the timer ends it locks the screen through device
 * admin rights and puts the volume back. The timer, its running flag and the three time fields are
 * static, so the quick settings tile and later instances of this activity share them. The start
 * button cycles through start, pause and resume by its label. onCreate and onResume keep the
 * stored light or dark theme applied.
 */
package com.galtedex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * The tile service starts and cancels this same timer; it is null until the first start and
     * again after a reset.
     */
    public static CountDownTimer counter = null;
    /**
     * True only while the counter is ticking; the tile and onResume read it to show running or
     * paused.
     */
    public static boolean counteractive = false;
    /**
     * Theme loaded by the last onCreate; onResume compares it with the stored preference to decide
     * whether to recreate the activity.
     */
    public static boolean designLight = false;
    public static int hours = 0;
    public static int minutes = 0;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName compName;
    /**
     * When true, onFinish only removes the notification and skips resetting the views, locking and
     * restoring the volume.
     */
    public boolean doStartStop = false;
    public static int seconds = 0;
    /**
     * -1 means the fade-out has not begun; any other value is the music volume to put back on
     * reset or finish.
     */
    public int originalVolume = -1;
    private final View.OnClickListener resetAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText secondsEditText = (EditText) MainActivity.this.findViewById(R.id.seconds);
            EditText minutesEditText = (EditText) MainActivity.this.findViewById(R.id.minutes);
            EditText hoursEditText = (EditText) MainActivity.this.findViewById(R.id.hours);
            Button resetButton = (Button) MainActivity.this.findViewById(R.id.resetbutton);
            Button willStart = (Button) MainActivity.this.findViewById(R.id.starttimerbutton);
            // Reset stays disabled until the next pause, because start and resume both disable it.
            resetButton.setEnabled(false);
            willStart.setText(R.string.start_text);
            secondsEditText.setText("0");
            minutesEditText.setText("0");
            hoursEditText.setText("0");
            secondsEditText.setEnabled(true);
            minutesEditText.setEnabled(true);
            hoursEditText.setEnabled(true);
            // Cancelling stops further onTick calls, which would otherwise keep writing into the
            // fields just cleared.
            MainActivity.counter.cancel();
            MainActivity.counter = null;
            MainActivity.counteractive = false;
            MainActivity.hours = 0;
            MainActivity.minutes = 0;
            MainActivity.seconds = 0;
            // 1212 is the id used at start and on every tick, so this removes the countdown
            // notification.
            NotificationManagerCompat.from(MainActivity.this.getApplicationContext()).cancel(1212);
            // Only a fade that has begun saved a volume, so only then is one restored.
            if (MainActivity.this.originalVolume != -1) {
                ((AudioManager)MainActivity.this.getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.this.originalVolume, AudioManager.FLAG_SHOW_UI);
                MainActivity.this.originalVolume = -1;
            }
        }
    };
    private final View.OnClickListener startSleepTimer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without admin rights the end of the timer could not lock the screen, so the timer is
            // not started at all.
            if (!MainActivity.this.devicePolicyManager.isAdminActive(MainActivity.this.compName)) {
                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.rechte3, Toast.LENGTH_LONG).show();
                return;
            }
            final Button willStart = (Button) MainActivity.this.findViewById(R.id.starttimerbutton);
            final Button resetBtn = (Button) MainActivity.this.findViewById(R.id.resetbutton);
            final String pauseText = MainActivity.this.getResources().getString(R.string.pause_text);
            final String resumeText = MainActivity.this.getResources().getString(R.string.resume_text);
            // The button label is the only thing that tells start, pause and resume apart;
            // comparing it with the resource strings keeps this working in any locale.
            if (willStart.getText().toString().equals(pauseText)) {
                // Pausing cancels the timer but leaves the static fields as they are, so resume
                // goes on from them.
                MainActivity.counter.cancel();
                MainActivity.counteractive = false;
                willStart.setText(R.string.resume_text);
                resetBtn.setEnabled(true);
            } else if (willStart.getText().toString().equals(resumeText)) {
                // Resume reuses the timer built at start; the tick handler keeps decrementing the
                // static fields from where the pause left them.
                MainActivity.counter.start();
                MainActivity.counteractive = true;
                willStart.setText(R.string.pause_text);
                resetBtn.setEnabled(false);
            } else {
                resetBtn.setEnabled(false);
                final EditText secondsET = (EditText) MainActivity.this.findViewById(R.id.seconds);
                final EditText minutesET = (EditText) MainActivity.this.findViewById(R.id.minutes);
                final EditText hoursET = (EditText) MainActivity.this.findViewById(R.id.hours);
                // The fields are kept in the static hours, minutes and seconds so the tile service
                // and onResume can read the timer state without this activity's views. A cleared
                // field counts as 0.
                MainActivity.seconds = Integer.parseInt("0" + secondsET.getText());
                MainActivity.minutes = Integer.parseInt("0" + minutesET.getText());
                MainActivity.hours = Integer.parseInt("0" + hoursET.getText());
                minutesET.clearFocus();
                secondsET.clearFocus();
                secondsET.setEnabled(false);
                minutesET.setEnabled(false);
                hoursET.setEnabled(false);
                willStart.setText(R.string.pause_text);
                // The channel id "1212" must match the channel made in createNotificationChannel.
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this.getApplicationContext(), "1212");
                mBuilder.setSmallIcon(R.mipmap.ic_notification);
                mBuilder.setColor(Color.MAGENTA);
                mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                mBuilder.setContentTitle(MainActivity.this.getString(R.string.notifikation));
                // The first text uses the fields as typed, so fields "1", "" and "5" show as
                // "1::5".
                mBuilder.setContentText(hoursET.getText() + ":" + minutesET.getText() + ":" + secondsET.getText());
                // Each tick posts again under the same id; this keeps those updates silent after
                // the first alert.
                mBuilder.setOnlyAlertOnce(true);
                // API 31 and up require FLAG_IMMUTABLE or FLAG_MUTABLE on every PendingIntent.
                mBuilder.setContentIntent(PendingIntent.getActivity(MainActivity.this, 0, MainActivity.this.getIntent(), PendingIntent.FLAG_IMMUTABLE));
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this.getApplicationContext());
                // From API 33 posting needs a runtime permission; the request does not block, so
                // the notify below runs without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        String[] requiredPermission = {"android.permission.POST_NOTIFICATIONS"};
                        ActivityCompat.requestPermissions(MainActivity.this, requiredPermission, 321);
                    }
                }
                notificationManager.notify(1212, mBuilder.build());
                hoursET.clearFocus();
                willStart.requestFocus();
                // Total duration in seconds; minutes are restored afterwards
                int time = MainActivity.seconds;
                // Example: for 1 h 2 min 5 s, minutes becomes 62 and time = 5 + 62 * 60 = 3725,
                // then minutes goes back to 2.
                if (MainActivity.hours > 0) {
                    MainActivity.minutes += MainActivity.hours * 60;
                }
                if (MainActivity.minutes > 0) {
                    time += MainActivity.minutes * 60;
                }
                // Minutes must be restored because onTick counts down the three fields on their
                // own, borrowing from hours only when minutes runs out.
                if (MainActivity.hours > 0) {
                    MainActivity.minutes -= MainActivity.hours * 60;
                }
                MainActivity.counteractive = true;
                // The ticks only update the fields, the notification and the volume; the locking
                // is left to onFinish.
                MainActivity.counter = new CountDownTimer(time * 1000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // When seconds is 0, a minute is borrowed: seconds becomes 59 and minutes
                        // drops by one, below 0 when the minute must come from the hours.
                        if ((MainActivity.seconds == 0) & ((MainActivity.minutes > 0) | (MainActivity.hours > 0))) {
                            MainActivity.seconds = 59;
                            MainActivity.minutes--;
                            minutesET.setText(String.valueOf(MainActivity.minutes));
                        } else if (MainActivity.seconds > 0) {
                            MainActivity.seconds--;
                        }
                        // Hours borrow the same way, setting minutes to 59 when minutes drops
                        // below 0.
                        if ((MainActivity.minutes < 0) & (MainActivity.hours > 0)) {
                            MainActivity.minutes = 59;
                            MainActivity.hours--;
                            hoursET.setText(String.valueOf(MainActivity.hours));
                            minutesET.setText(String.valueOf(MainActivity.minutes));
                        }
                        // The seconds field is written on every tick, the minutes and hours fields
                        // only when they change.
                        secondsET.setText(String.valueOf(MainActivity.seconds));
                        secondsET.clearFocus();
                        // The numbers are not padded, so the text reads like 0:5:9.
                        mBuilder.setContentText(MainActivity.hours + ":" + MainActivity.minutes + ":" + MainActivity.seconds);
                        if (Build.VERSION.SDK_INT >= 33) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                String[] requiredPermission2 = {"android.permission.POST_NOTIFICATIONS"};
                                ActivityCompat.requestPermissions(MainActivity.this, requiredPermission2, 321);
                            }
                        }
                        notificationManager.notify(1212, mBuilder.build());
                        // Fade out the music volume during the last ten seconds
                        if (MainActivity.hours == 0 && MainActivity.minutes == 0 && MainActivity.seconds <= 10) {
                            AudioManager audioManager = (AudioManager) MainActivity.this.getSystemService("audio");
                            // The volume is saved only on the first step; later ticks would
                            // otherwise save a value already lowered.
                            if (MainActivity.this.originalVolume == -1) {
                                MainActivity.this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                            // adjustVolume lowers whichever stream the system picks as active,
                            // while the value saved and restored is that of the music stream.
                            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (!MainActivity.this.doStartStop) {
                            secondsET.setText("0");
                            // Admin rights are checked again because they can be withdrawn in
                            // settings while the timer runs.
                            boolean active = MainActivity.this.devicePolicyManager.isAdminActive(MainActivity.this.compName);
                            MainActivity.counteractive = false;
                            willStart.setEnabled(true);
                            secondsET.setEnabled(true);
                            minutesET.setEnabled(true);
                            hoursET.setEnabled(true);
                            willStart.setText(R.string.start_text);
                            // The listener does nothing; asking for AUDIOFOCUS_GAIN is what asks
                            // other players to stop before the screen locks.
                            AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
                                @Override
                                public void onAudioFocusChange(int focusChange) {
                                }
                            };
                            AudioManager manager = (AudioManager) MainActivity.this.getSystemService("audio");
                            manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            if (active) {
                                // lockNow turns the screen off and locks the device; it works only
                                // with active admin rights.
                                MainActivity.this.devicePolicyManager.lockNow();
                            } else {
                                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.rechte3, Toast.LENGTH_LONG).show();
                            }
                            // The volume is restored after locking, once playback has been asked
                            // to stop by the focus request.
                            if (MainActivity.this.originalVolume != -1) {
                                manager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.this.originalVolume, AudioManager.FLAG_SHOW_UI);
                                MainActivity.this.originalVolume = -1;
                            }
                        }
                        // This runs whatever doStartStop holds, so the notification never outlives
                        // the timer.
                        notificationManager.cancel(1212);
                    }
                }.start();
            }
        }
    };

    /**
     * Must run before any notification is posted to channel "1212"; calling it again with the same
     * id does not make a second channel.
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = "NAmedeschannels";
            String description = "blabla";
            NotificationChannel channel = new NotificationChannel("1212", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Mode 0 is MODE_PRIVATE; settings writes the same "preferences" file.
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", 0);
        if (sharedPreferences.contains("designlight")) {
            designLight = sharedPreferences.getBoolean("designlight", false);
        }
        // The theme is set before setContentView so the views are inflated with it.
        if (designLight) {
            setTheme(R.style.ThemeOverlay_AppCompat_Light);
        } else {
            setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.devicePolicyManager = (DevicePolicyManager) getSystemService("device_policy");
        this.compName = new ComponentName(this, MyAdmin.class);
        createNotificationChannel();
        Button startTimerButton = (Button) findViewById(R.id.starttimerbutton);
        Button resetTimerButton = (Button) findViewById(R.id.resetbutton);
        startTimerButton.setOnClickListener(this.startSleepTimer);
        resetTimerButton.setOnClickListener(this.resetAction);
        // The system prompt for admin rights opens on every create while the rights are missing,
        // with rechte2 as the explanation.
        if (!this.devicePolicyManager.isAdminActive(this.compName)) {
            Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
            intent.putExtra("android.app.extra.DEVICE_ADMIN", this.compName);
            intent.putExtra("android.app.extra.ADD_EXPLANATION", getString(R.string.rechte2));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, settings.class));
            return true;
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, about.class));
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        // The task moves to the background instead of the activity finishing, so the views the
        // running timer writes to stay alive.
        moveTaskToBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", 0);
        Button willStart = (Button) findViewById(R.id.starttimerbutton);
        // The tile can pause or resume the counter while this activity is hidden. Example: paused
        // from the tile while the label read pause, it now reads resume.
        if (!counteractive && willStart.getText().toString().equals(getResources().getString(R.string.pause_text))) {
            willStart.setText(R.string.resume_text);
        } else if (counteractive && willStart.getText().toString().equals(getResources().getString(R.string.resume_text))) {
            willStart.setText(R.string.pause_text);
        }
        // The contains check means the default true is never used; a changed theme is applied by
        // restarting the activity with its own intent.
        if (sharedPreferences.contains("designlight") && sharedPreferences.getBoolean("designlight", true) != designLight) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
}
