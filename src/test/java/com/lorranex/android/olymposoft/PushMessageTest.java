/*
 * Robolectric tests of the messaging service's onMessageReceived, where the data key "tipo"
 * chooses whether a notification is posted, its title and text, and what tapping it opens. The
 * gate-call tipo also schedules an alarm whose receiver starts the entry confirmation screen.
 * receive builds a RemoteMessage from alternating key and value strings and hands it to a freshly
 * set-up service, so calls share no service state. posted fetches a notification by id from the
 * shadow NotificationManager and checks its channel, and target reads back the intent saved in a
 * PendingIntent. CALL and CALL_KEYS are package-visible so other tests can reuse the call text and
 * the extra names its fields map to.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lorranex.android.olymposoft.activity.ClaimsDetailActivity;
import com.lorranex.android.olymposoft.activity.CommuniqueDetailActivity;
import com.lorranex.android.olymposoft.activity.ConfirmEntryActivity;
import com.lorranex.android.olymposoft.activity.NotificationActivity;
import com.lorranex.android.olymposoft.activity.NotificationsActivity;
import com.lorranex.android.olymposoft.activity.ReservationActivity;
import com.lorranex.android.olymposoft.activity.ReservationDetailActivity;
import com.lorranex.android.olymposoft.notification.AlarmReceiver;
import com.lorranex.android.olymposoft.notification.OlympoSoftMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J68 push messages by tipo, J70 the gate call's alarm. Firebase's part: onMessageReceived with a built RemoteMessage. */
public class PushMessageTest extends AppTestBase {

    /**
     * Ten semicolon-separated fields matched by position with CALL_KEYS; the gate-call test splits
     * it and compares field i with the extra named CALL_KEYS[i].
     */
    static final String CALL = "1;2;1;30111222;CARLOS DIAZ;23555666;15/03/2024;10:30;Portería principal;Visita";
    static final String[] CALL_KEYS = {"Cuenta", "Puesto", "Barrera", "Residente", "Nombre", "DNI", "Fecha", "Hora", "puestoDescrip", "tipoAut"};
    /**
     * Every notification the service posts is expected on this channel id; posted asserts it for
     * each one it returns.
     */
    private static final String CHANNEL = "com.lorranex.android.olymposoft.notification";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * keyValues must have an even length, index i being a key and i + 1 its value; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key. Example: receive("tipo", "I",
     * "notification", "11") adds two data entries.
     */
    static void receive(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        // setupService creates the service before the message is delivered, so onMessageReceived
        // runs on an initialized instance, as it would when started by the system.
        Robolectric.setupService(OlympoSoftMessagingService.class).onMessageReceived(message.build());
    }

    /**
     * Callers read title, text and intents from the returned notification, so every check goes
     * through the channel assertion first.
     */
    private Notification posted(int id) {
        Notification n = shadowOf(manager).getNotification(id);
        assertEquals(CHANNEL, n.getChannelId());
        return n;
    }

    private static Intent target(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void eachTipoPostsItsNotificationWithTapTarget() {
        // Each row holds a tipo, the activity its tap opens, the extra name it carries or null for
        // none, and that extra's value; the value column follows notTipoId = id + 40, e.g. RA at
        // id 13 expects 53.
        Object[][] cases = {
                {"I", NotificationActivity.class, "notificationId", "11"},
                {"E", NotificationActivity.class, "notificationId", "12"},
                {"RA", ReservationDetailActivity.class, "notTipoId", "53"},
                {"RN", ReservationDetailActivity.class, "notTipoId", "54"},
                {"RR", ReservationDetailActivity.class, "notTipoId", "55"},
                {"RE", ReservationActivity.class, null, null},
                {"CO", CommuniqueDetailActivity.class, "notTipoId", "57"},
                {"RC", ClaimsDetailActivity.class, "notTipoId", "58"}};
        int id = 11;
        for (Object[] c : cases) {
            // The notification id comes from the "notification" key, so the eight pushes are
            // posted under ids 11 to 18 and posted(id) finds each under its own.
            receive("tipo", (String) c[0], "notification", String.valueOf(id), "notTipoId", String.valueOf(id + 40),
                    "title", "Aviso " + c[0], "text", "Detalle " + c[0]);
            Notification n = posted(id);
            assertEquals("Aviso " + c[0], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Detalle " + c[0], n.extras.getString(Notification.EXTRA_TEXT));
            id++;
        }
        // Read once all are posted: pushes that open the same screen each keep their own item.
        id = 11;
        for (Object[] c : cases) {
            Intent tap = target(posted(id).contentIntent);
            assertEquals(((Class<?>) c[1]).getName(), tap.getComponent().getClassName());
            // For a target with no extra, both a missing bundle and an empty one are accepted.
            if (c[2] == null) assertTrue(tap.getExtras() == null || tap.getExtras().isEmpty());
            else assertEquals(c[3], tap.getStringExtra((String) c[2]));
            id++;
        }
    }

    @Test
    public void messageWithoutKnownTipoPostsNothing() {
        // One message lacks "tipo" and the other has a tipo with no handler; neither posts, so the
        // manager holds no notification at all.
        receive("notification", "20", "title", "Sin tipo", "text", "x");
        receive("tipo", "ZZ", "notification", "21", "title", "Tipo raro", "text", "x");

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void messageWithoutNumericNotificationIsPostedUnderZero() {
        receive("tipo", "I", "title", "Aviso sin número", "text", "x");
        Notification n = posted(0);
        assertEquals("Aviso sin número", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationsActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());

        // Posting again under id 0 replaces the first notification, so posted(0) now returns the
        // RA one with its own notTipoId.
        receive("tipo", "RA", "notification", "A7", "notTipoId", "53", "title", "Reserva aceptada", "text", "x");
        n = posted(0);
        assertEquals("Reserva aceptada", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("53", target(n.contentIntent).getStringExtra("notTipoId"));
    }

    @Test
    public void testMessageOpensNotificationWithItsId() {
        // Tipo T carries no title or text, so the title checked below is one the service supplies,
        // and the screen is opened through the full-screen intent rather than the content intent.
        receive("tipo", "T", "notification", "31");

        Notification n = posted(31);
        assertEquals("notificacion de prueba", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = target(n.fullScreenIntent);
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("31", open.getStringExtra("notificationId"));
    }

    @Test
    public void gateCallNotificationOpensConfirmEntryAndItsAlarmStartsIt() {
        // The gate call is posted under id 1 whatever the "notification" value (7 here), and its
        // title includes the name field of the call text.
        receive("tipo", "L", "notification", "7", "text", CALL);

        Notification n = posted(1);
        assertEquals("Llamada de CARLOS DIAZ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Se requiere autorización de ingreso.", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = target(n.contentIntent);
        assertEquals(ConfirmEntryActivity.class.getName(), tap.getComponent().getClassName());
        String[] fields = CALL.split(";");
        for (int i = 0; i < CALL_KEYS.length; i++) assertEquals(fields[i], tap.getStringExtra(CALL_KEYS[i]));

        // The same push schedules an RTC_WAKEUP alarm in the future whose PendingIntent carries
        // the whole call text under stringData; firing it and idling the looper runs the receiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(CALL, target(alarm.operation).getStringExtra("stringData"));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmEntryActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from the application context, where Android requires NEW_TASK;
        // CLEAR_TASK makes the confirmation screen the only activity in its task.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, started.getFlags() & task);
        for (int i = 0; i < CALL_KEYS.length; i++) assertEquals(fields[i], started.getStringExtra(CALL_KEYS[i]));
    }

    @Test
    public void alarmWithShorterTextStartsNothing() {
        // This text has nine fields, one fewer than CALL_KEYS, and the receiver must start nothing
        // for it.
        Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("stringData", "1;2;1;30111222;CARLOS DIAZ;23555666;15/03/2024;10:30;Portería");

        new AlarmReceiver().onReceive(app, alarm);

        // getNextStartedActivity returns null when nothing was started, which is the passing case.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
