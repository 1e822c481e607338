/*
 * Shows a portrait, full-screen splash with the app's version name and registers the notification
 * channel. After one second it starts LoginActivity and finishes itself, so Back never returns to
 * the splash screen.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorranex.android.olymposoft.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before moving to the login screen.
     */
    private final int DURATION_SPLASH = 1000;
    private TextView textVersionApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //will allow the activity to be full screen – i.e. it will allow the application to hide the system status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        textVersionApp = findViewById(R.id.textVersionApp);

        // Notifications channels
        createNotificationChannel();

        //get version app
        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks for no extra package data; only versionName is read. If the lookup
            // fails, the version text stays at the layout default and the splash still proceeds.
            info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            textVersionApp.setText("Versión " + version);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The Handler is created on the main thread, so the delayed runnable runs there and can
        // start activities.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start the login activity
                Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, DURATION_SPLASH);
    }

    /**
     * Registers a high-importance channel with lights and vibration. Its contents are hidden on a
     * secure lock screen. Creating it again with the same id on a later launch does not duplicate
     * it.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.lorranex.android.olymposoft.notification";

            CharSequence name = "Notification";
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            channel.setImportance(importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
