/*
 * Robolectric tests for the screen shown when a visitor calls from the gate. A push and then the
 * alarm receiver start ConfirmEntryActivity, which reports the call as received and then sends the
 * resident's swipe to confirm or reject. answers reads back what the stub recorded and asserts
 * that every record has the same key, date and time, so each test only compares the order of the
 * values. The tests also cover a phone with no ringtone, HTTP errors, an expired session, and a
 * server that keeps refusing a report.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.ebanx.swipebtn.SwipeButton;
import com.lorranex.android.olymposoft.activity.ConfirmEntryActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.notification.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J71 accept or reject a visitor calling from the gate (screen started by the call's alarm, J70). */
public class ConfirmEntryTest extends AppTestBase {

    private static ConfirmEntryActivity openCall() {
        signIn(1, "30111222", "clave123", "A-12");
        // Waiting for the received report makes sure later swipes are sent after it, so the
        // answers list always starts with it.
        ConfirmEntryActivity screen = ring(true);
        await(() -> answers().contains("Recibido en cliente"));
        return screen;
    }

    /** The call's push and alarm start the screen, on a phone with or without a default ringtone. */
    private static ConfirmEntryActivity ring(boolean withRingtone) {
        Application app = RuntimeEnvironment.getApplication();
        if (withRingtone) {
            // The phone's default ringtone, which the screen plays (Robolectric's player needs its length).
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The ringtone is registered with a length of 60000 ms and no preparation delay, so
            // the shadow player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The push arrives first and the alarm second, carrying the same call payload. The alarm's
        // intent is the one that starts the screen, read back through getNextStartedActivity.
        PushMessageTest.receive("tipo", "L", "notification", "7", "text", PushMessageTest.CALL);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("stringData", PushMessageTest.CALL));
        Intent call = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ConfirmEntryActivity.class, call).setup().get();
    }

    /** Runs the main looper for that long, for replies that leave nothing to wait for. */
    private static void idle(long millis) {
        // The wait is measured by the wall clock, so the looper runs for real time rather than for
        // simulated time.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** The answers the server recorded for this call (key = cuenta + puesto + barrera + residente). */
    private static List<String> answers() {
        List<String> valores = new ArrayList<>();
        for (Map<String, String> a : StubServer.entryAnswers()) {
            // Every record must carry the same key, date and time; a mismatch fails the test
            // rather than being filtered out. The key ends with the signed-in document, 30111222.
            assertEquals("12130111222", a.get("key"));
            assertEquals("15/03/2024", a.get("fecha"));
            assertEquals("10:30", a.get("hora"));
            valores.add(a.get("valor"));
        }
        return valores;
    }

    private static void swipe(ConfirmEntryActivity screen, int id) {
        SwipeButton button = screen.findViewById(id);
        Bundle b = new Bundle();
        // Setting the progress to getMax through the accessibility action completes the swipe in
        // one step, without touch events.
        b.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, button.getMax());
        button.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), b);
    }

    @Test
    public void callShowsVisitorAndConfirmSwipeIsRecorded() {
        ConfirmEntryActivity screen = openCall();

        assertEquals("Portería principal (2)", ((TextView) screen.findViewById(R.id.entrydetail)).getText().toString());
        assertEquals("CARLOS DIAZ", ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("D.N.I: 23555666", ((TextView) screen.findViewById(R.id.profile_dni)).getText().toString());
        assertEquals("Visita", ((TextView) screen.findViewById(R.id.textViewTipoAutorizacion)).getText().toString());
        await(() -> new File(Environment.getExternalStorageDirectory(), "AppResidentes/imageContact/23555666.png").length() > 0);

        swipe(screen, R.id.swipeButton);

        assertTrue(screen.isFinishing());
        // Confirming must also clear the call's notification, leaving none.
        assertEquals(0, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Order matters: the received report comes first and the answer second.
        await(() -> answers().equals(List.of("Recibido en cliente", "CONFIRMADO")));
    }

    @Test
    public void rejectSwipeOrBackIsRecordedAsRejected() {
        ConfirmEntryActivity screen = openCall();
        swipe(screen, R.id.swipeButtonsRecha);
        assertTrue(screen.isFinishing());
        await(() -> answers().equals(List.of("Recibido en cliente", "RECHAZADO")));

        // The reset clears the recorded answers, so the second call starts empty. Back must then
        // be reported as a rejection, just like the reject swipe.
        StubServer.reset();
        ConfirmEntryActivity other = openCall();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        await(() -> answers().equals(List.of("Recibido en cliente", "RECHAZADO")));
    }

    @Test
    public void answerAfterExpiredSessionIsSentAgainAfterLogin() {
        ConfirmEntryActivity screen = openCall();
        // The token is expired only after the received report, so only the answer meets it. The
        // answer must be sent again after a new login.
        StubServer.expireTokens();

        swipe(screen, R.id.swipeButton);

        await(() -> answers().equals(List.of("Recibido en cliente", "CONFIRMADO")));
    }

    @Test
    public void callOnPhoneWithoutRingtoneIsStillAnswered() {
        signIn(1, "30111222", "clave123", "A-12");
        // With no media info registered, there is no ringtone for the screen to play. The call
        // must still be reported and answered.
        ConfirmEntryActivity screen = ring(false);
        await(() -> answers().contains("Recibido en cliente"));

        swipe(screen, R.id.swipeButton);

        await(() -> answers().equals(List.of("Recibido en cliente", "CONFIRMADO")));
    }

    @Test
    public void httpErrorOfTheLoginOrTheReportIsNoCrash() {
        signIn(1, "30111222", "clave123", "A-12");
        // The token endpoint answers 500, so the login before the first report fails.
        StubServer.answering("token", 500, null);
        ConfirmEntryActivity screen = ring(true);
        idle(1500); // the first report's login answers 500
        // The report endpoint then also answers 500. The swipe must still close the screen without
        // a crash.
        StubServer.answering("entrada", 500, null);

        swipe(screen, R.id.swipeButton);
        idle(1500); // the report answers 500

        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportTheServerKeepsRefusingIsSentAgainOnlyOnce() {
        ConfirmEntryActivity screen = openCall();
        idle(500); // the screen takes the server's ok to its first report
        // The first report has been accepted, so only the swipe meets this answer: HTTP 200 with
        // estado "error".
        StubServer.answering("entrada", 200, "{\"estado\":\"error\",\"log\":\"Ingreso no encontrado\",\"retorno\":\"\"}");
        String token = Data.getToken();

        swipe(screen, R.id.swipeButton);
        // A changed token marks the new login made to send the refused report again.
        await(() -> !Data.getToken().equals(token)); // logged in again to send it again
        String again = Data.getToken();
        idle(1500);

        // After 1.5 s more, the token is unchanged, so there was no second login and no second
        // resend.
        assertEquals(again, Data.getToken());
    }
}
