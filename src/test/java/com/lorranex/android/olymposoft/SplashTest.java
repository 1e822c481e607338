/*
 * Robolectric test of the launch screen. It drives SplashActivity through its lifecycle, then
 * checks the version label and that the notification channel exists. It then advances the main
 * looper by one second and checks that the next started activity is LoginActivity. Finally it
 * starts LoginActivity from that same intent and waits until its neighborhood view can be found.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SplashTest extends AppTestBase {

    @Test
    public void splashShowsVersionCreatesChannelAndOpensLogin() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        assertEquals("Versión 2021.1.1", ((TextView) splash.findViewById(R.id.textVersionApp)).getText().toString());
        NotificationManager manager = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("com.lorranex.android.olymposoft.notification"));

        // idleFor runs every main-looper task due within that second, so a start posted with a
        // delay of up to one second has happened before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        await(() -> login.findViewById(R.id.neighborhood) != null);
    }
}
