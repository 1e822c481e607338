/*
 * Turns each incoming push data message into a system notification, choosing the layout and target
 * screen from the "tipo" value; a missing or unlisted tipo posts nothing. Every branch wraps an
 * Intent for its target activity in a PendingIntent whose request code is the numeric
 * "notification" id, then posts on the shared channel. A call message ("L") also schedules an
 * alarm that makes AlarmReceiver open ConfirmEntryActivity about two seconds later from the same
 * semicolon-separated text, and it posts its own notification under id 1. New push tokens are
 * saved in Data and registered through OlympoSoftInstanceIDService.
 */
package com.lorranex.android.olymposoft.notification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.activity.ClaimsDetailActivity;
import com.lorranex.android.olymposoft.activity.CommuniqueDetailActivity;
import com.lorranex.android.olymposoft.activity.ConfirmEntryActivity;
import com.lorranex.android.olymposoft.activity.NotificationActivity;
import com.lorranex.android.olymposoft.activity.NotificationsActivity;
import com.lorranex.android.olymposoft.activity.ReservationActivity;
import com.lorranex.android.olymposoft.activity.ReservationDetailActivity;
import com.lorranex.android.olymposoft.data.Data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manejador de la notificacion push. Cada vez que recibe un mensaje intenta mostrarlo en la barra de notificaciones.
 */
public class OlympoSoftMessagingService extends FirebaseMessagingService {
    /**
     * Every builder below posts to this channel. On API 26+ it must already exist, created by
     * createNotificationChannel, or the system does not show the notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.lorranex.android.olymposoft.notification";
    /**
     * Name passed with the channel id when createNotificationChannel registers the channel; on API
     * 26+ the user sees it in the app's notification settings.
     */
    public static final String NOTIFICATION_CHANNEL_ID_NAME = "Notification";
    /**
     * Tag for the debug log lines written when a message arrives.
     */
    private static final String TAG = "OlympoSoftIIDService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getFrom is the sender id or topic the message arrived through.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // For a call message this logs the whole semicolon-separated record.
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().get("text"));

        String notTipoId;
        // The device's default notification sound, set explicitly on the T, I, E, reservation,
        // communiqué and claim builders; the call builder gets its sound from DEFAULT_ALL instead.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The "notification" value is the notify id (a gate call's is 1), so a later message with
        // the same id replaces the earlier notification. A missing or non-numeric value gives 0.
        int notificationId;
        try {
            // The same id is the request code of every PendingIntent below, so with
            // FLAG_UPDATE_CURRENT a later message of the same type and id rewrites the extras of
            // the earlier pending intent instead of creating a second one.
            notificationId = Integer.parseInt(remoteMessage.getData().get("notification"));
        } catch (NumberFormatException e) {
            notificationId = 0;
        }
        // Null when the key is absent; only the RA, RN, RR, CO and RC branches forward it.
        notTipoId = remoteMessage.getData().get("notTipoId");

        //TIPOS
        // T: TEST
        // L: LLAMADA
        // I: INFORMATIVO
        // E: ERROR
        // RA, RN, RR, RE: RESERVAS
        // CO: COMUNICADO
        // RC: RECLAMO
        String tipo = remoteMessage.getData().get("tipo");

        // A null tipo skips the switch, and a tipo not listed in the cases matches nothing because
        // there is no default branch; either way no notification is posted.
        if(tipo != null)
        {
            switch (tipo)
            {
                case "T":
                    Intent testIntent =new Intent(this, NotificationActivity.class);
                    // Passes the raw id string rather than the parsed int, so NotificationActivity
                    // receives exactly what the sender put in the message.
                    testIntent.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // With flags 0, if a matching PendingIntent already exists for this id, it is
                    // reused with its old extras rather than updated.
                    final PendingIntent testPendingIntent = PendingIntent.getActivity(this, notificationId, testIntent, 0);

                    // Fixed title and text; it has a full-screen intent but no content intent, and
                    // auto-cancel is on.
                    NotificationCompat.Builder testBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setContentTitle("notificacion de prueba")
                            .setContentText("Mi contenido de notificacion de prueba ")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(Color.GREEN)
                            .setSound(notificationSound)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(testPendingIntent, true)
                            .setAutoCancel(true);

                    NotificationManagerCompat testNotificationManager = NotificationManagerCompat.from(this);
                    // Posted under notificationId, so another test message with the same id
                    // replaces this notification rather than adding one.
                    testNotificationManager.notify(notificationId, testBuilder.build());

                    break;
                case "L": // Llamada

                    // Agenda la llamada dos segundos despues de ahora
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Date.getSeconds gives the current second. At 10:15:58 this sets SECOND to
                    // 60, which the lenient Calendar rolls over to 10:16:00, still two seconds
                    // ahead of the moment read.
                    cal.set(Calendar.SECOND, cal.getTime().getSeconds() + 2);

                    // The alarm is scheduled before the text is split, so it is already set even
                    // when the field reads below throw on a record with fewer than ten fields.
                    setAlarm(this, notificationId, cal.getTimeInMillis(), remoteMessage.getData().get("text"));

                    String fields[];
                    // Same ten-field layout that AlarmReceiver reads. Index 4 (Nombre) fills the
                    // title and, with index 8 (puestoDescrip), the expanded text; a record whose
                    // index 4 is "X" gives the title "Llamada de X".
                    fields = remoteMessage.getData().get("text").split(";");
                    String nombre = fields[4];
                    String dni =  fields[5];
                    String puestoDescripcion = fields[8];
                    String puestoId = fields[1];

                    Intent callIntent = new Intent( this, ConfirmEntryActivity.class);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the intent is launched from outside
                    // an Activity context.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    callIntent.putExtra("Cuenta", fields[0]);
                    callIntent.putExtra("Puesto", fields[1]);
                    callIntent.putExtra("Barrera", fields[2]);
                    callIntent.putExtra("Residente", fields[3]);
                    callIntent.putExtra("Nombre", fields[4]);
                    callIntent.putExtra("DNI", fields[5]);
                    callIntent.putExtra("Fecha", fields[6]);
                    callIntent.putExtra("Hora", fields[7]);
                    callIntent.putExtra("puestoDescrip", fields[8]);
                    // These ten extras match the ones AlarmReceiver attaches, so
                    // ConfirmEntryActivity gets the same data whether the alarm opens it or a tap
                    // on the notification does.
                    callIntent.putExtra("tipoAut", fields[9]);


                    isExecute();


                    // The request code is notificationId even though the notification itself is
                    // posted under 1; FLAG_UPDATE_CURRENT makes a later call with the same id
                    // replace the extras of this pending intent.
                    PendingIntent contentFullIntent = PendingIntent.getActivity(this, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // There is no setAutoCancel here, so tapping does not remove the notification;
                    // DEFAULT_ALL supplies the system default sound, vibration and lights.
                    NotificationCompat.Builder callBuilder = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_ID )
                            .setContentTitle( "Llamada de " + fields[4] )
                            .setContentText( "Se requiere autorización de ingreso." )
                            .setSmallIcon(R.mipmap.launcher)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setContentIntent(contentFullIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(fields[4] + " requiere permiso de ingreso por puesto de ingreso " + fields[8]));

                    NotificationManagerCompat callNotificationManager = NotificationManagerCompat.from(this);
                    // Posted under 1, the id ConfirmEntryActivity cancels once the call is answered.
                    callNotificationManager.notify( 1, callBuilder.build() );

                    break;

                case "I": // Informativo
                    Intent infoIntent;
                    // With a notification id, the tap opens that single notification in
                    // NotificationActivity; without one, it opens the NotificationsActivity list.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        infoIntent = new Intent(this, NotificationActivity.class);
                        infoIntent.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    } else {
                        infoIntent = new Intent(this, NotificationsActivity.class);
                    }
                    // FLAG_ONE_SHOT lets the pending intent fire once; FLAG_UPDATE_CURRENT
                    // refreshes the extras if one with this id already exists.
                    PendingIntent infoContentIntent = PendingIntent.getActivity(this, notificationId, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    // Unlike E and the reservation, communiqué and claim builders, this one has no
                    // setAutoCancel, so the notification stays after it is tapped; its priority is
                    // HIGH rather than MAX.
                    NotificationCompat.Builder infoBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(Color.GREEN)
                            .setSound(notificationSound)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(infoContentIntent, true)
                            .setContentIntent(infoContentIntent);

                    NotificationManagerCompat infoNotificationManager = NotificationManagerCompat.from(this);

                    // Posted under the message's own id, unlike the call, so messages with
                    // distinct ids stack and messages with equal ids replace each other.
                    infoNotificationManager.notify(notificationId, infoBuilder.build());
                    break;
                // Routes like I, but the builder adds auto-cancel, DEFAULT_ALL and PRIORITY_MAX.
                case "E": // ERROR
                    Intent errorIntent;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        errorIntent = new Intent(this, NotificationActivity.class);
                        errorIntent.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    } else {
                        errorIntent = new Intent(this, NotificationsActivity.class);
                    }
                    PendingIntent errorContentIntent = PendingIntent.getActivity(this, notificationId, errorIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    NotificationCompat.Builder errorBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(errorContentIntent, true)
                            .setContentIntent(errorContentIntent);

                    NotificationManagerCompat errorNotificationManager = NotificationManagerCompat.from(this);

                    errorNotificationManager.notify(notificationId, errorBuilder.build());
                    break;
                case "RA":  // RESERVA ACEPTADA
                    Intent acceptedIntent;
                    // RA, RN and RR add notTipoId only when both keys are present.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        // Both branches open ReservationDetailActivity; they differ only in
                        // whether the notTipoId extra is attached.
                        acceptedIntent = new Intent(this, ReservationDetailActivity.class);
                        acceptedIntent.putExtra("notTipoId", notTipoId);
                    } else {
                        acceptedIntent = new Intent(this, ReservationDetailActivity.class);
                    }
                    // Every case except T and L combines FLAG_UPDATE_CURRENT and FLAG_ONE_SHOT, so
                    // the tap target works once and carries the newest extras for this id.
                    PendingIntent acceptedContentIntent = PendingIntent.getActivity(this, notificationId, acceptedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    // BigTextStyle shows the full text when the notification is expanded, while
                    // the collapsed view shows the content text on one line.
                    NotificationCompat.Builder acceptedBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(acceptedContentIntent, true)
                            .setContentIntent(acceptedContentIntent);

                    NotificationManagerCompat acceptedNotificationManager = NotificationManagerCompat.from(this);

                    // Each reservation, communiqué and claim case posts under notificationId; a
                    // message without a numeric id lands on 0 and replaces any earlier one that
                    // also fell back to 0.
                    acceptedNotificationManager.notify(notificationId, acceptedBuilder.build());
                    break;
                // Handled exactly as RA, with the same target, checks and builder settings.
                case "RN":  // RESERVA ANULADA
                    Intent cancelledIntent;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        cancelledIntent = new Intent(this, ReservationDetailActivity.class);
                        cancelledIntent.putExtra("notTipoId", notTipoId);
                    } else {
                        cancelledIntent = new Intent(this, ReservationDetailActivity.class);
                    }
                    PendingIntent cancelledContentIntent = PendingIntent.getActivity(this, notificationId, cancelledIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder cancelledBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(cancelledContentIntent, true)
                            .setContentIntent(cancelledContentIntent);

                    NotificationManagerCompat cancelledNotificationManager = NotificationManagerCompat.from(this);

                    cancelledNotificationManager.notify(notificationId, cancelledBuilder.build());
                    break;
                // Also identical to RA apart from variable names.
                case "RR":  // RESERVA RECHAZADA
                    Intent rejectedIntent;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        rejectedIntent = new Intent(this, ReservationDetailActivity.class);
                        rejectedIntent.putExtra("notTipoId", notTipoId);
                    } else {
                        rejectedIntent = new Intent(this, ReservationDetailActivity.class);
                    }
                    PendingIntent rejectedContentIntent = PendingIntent.getActivity(this, notificationId, rejectedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder rejectedBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(rejectedContentIntent, true)
                            .setContentIntent(rejectedContentIntent);

                    NotificationManagerCompat rejectedNotificationManager = NotificationManagerCompat.from(this);

                    rejectedNotificationManager.notify(notificationId, rejectedBuilder.build());
                    break;
                case "RE":  // RESERVA EDITADA
                    Intent editedIntent;
                    // Both branches open ReservationActivity with no extras, so the message's ids
                    // do not reach that screen.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        editedIntent = new Intent(this, ReservationActivity.class);
                    } else {
                        editedIntent = new Intent(this, ReservationActivity.class);
                    }
                    PendingIntent editedContentIntent = PendingIntent.getActivity(this, notificationId, editedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder editedBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(editedContentIntent, true)
                            .setContentIntent(editedContentIntent);

                    NotificationManagerCompat editedNotificationManager = NotificationManagerCompat.from(this);

                    editedNotificationManager.notify(notificationId, editedBuilder.build());
                    break;
                case "CO":  // COMUNICADO/EVENTOS
                    Intent communiqueIntent;
                    // Only "notification" is checked here, unlike RA, RN and RR, so when
                    // notification is present and notTipoId is absent, the extra is still added,
                    // holding null.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        communiqueIntent = new Intent(this, CommuniqueDetailActivity.class);
                        communiqueIntent.putExtra("notTipoId", notTipoId);
                    } else {
                        communiqueIntent = new Intent(this, CommuniqueDetailActivity.class);
                    }
                    PendingIntent communiqueContentIntent = PendingIntent.getActivity(this, notificationId, communiqueIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder communiqueBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(communiqueContentIntent, true)
                            .setContentIntent(communiqueContentIntent);

                    NotificationManagerCompat communiqueNotificationManager = NotificationManagerCompat.from(this);

                    communiqueNotificationManager.notify(notificationId, communiqueBuilder.build());
                    break;
                // Same routing rule as CO, targeting ClaimsDetailActivity.
                case "RC":  // RECLAMO EDITADO
                    Intent claimIntent;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        claimIntent = new Intent(this, ClaimsDetailActivity.class);
                        claimIntent.putExtra("notTipoId", notTipoId);
                    } else {
                        claimIntent = new Intent(this, ClaimsDetailActivity.class);
                    }
                    PendingIntent claimContentIntent = PendingIntent.getActivity(this, notificationId, claimIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder claimBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("text")))
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(claimContentIntent, true)
                            .setContentIntent(claimContentIntent);

                    NotificationManagerCompat claimNotificationManager = NotificationManagerCompat.from(this);

                    claimNotificationManager.notify(notificationId, claimBuilder.build());
                    break;
            }
        }
    }
    /**
     * True only when a running process whose name matches the package, compared ignoring case, is
     * at foreground importance; any other process or importance gives false.
     */
    private boolean isExecute() {
        ActivityManager am = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo > runningAppProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningAppProcesses) {
            if ("com.lorranex.android.olymposoft".equalsIgnoreCase(runningProcess.processName)){
                if(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningProcess.importance){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This override and the two that follow only call the base class and add no handling of their
     * own.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }


    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    /**
     * This is the service the system hands new tokens to, so it stores and registers the token as
     * OlympoSoftInstanceIDService.onNewToken does.
     */
    @Override
    public void onNewToken(String token) {
        // Saved before registering so that later resends reading Data.getFCMToken() use this
        // token.
        super.onNewToken(token);
        Data.saveFCMToken(token);
        OlympoSoftInstanceIDService.sendRegistrationToServer(token);
    }


    /**
     * Below API 26 nothing happens because channels do not exist there. Calling it again with the
     * same id does not create a duplicate; the system updates the name and description of the
     * existing channel.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets notifications on this channel make sound and show as heads-up;
            // recreating the channel later cannot raise its importance.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("description");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Schedules a one-time broadcast to AlarmReceiver that carries msg as "stringData" at
     * timeInMillis, with notificationId as the broadcast's request code.
     */
    private void setAlarm(Context context, int notificationId, long timeInMillis, String msg) {

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit component means only AlarmReceiver in this app receives the broadcast.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("stringData",msg);
        // FLAG_ONE_SHOT means the pending intent can be sent once. It shares notificationId as
        // request code with the call's activity PendingIntent, but a broadcast PendingIntent and
        // an activity PendingIntent never match each other.
        PendingIntent alarmPendingIntent = android.app.PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; since API 19 set() is
        // inexact, so the system may deliver the alarm later than two seconds.
        alarms.set(android.app.AlarmManager.RTC_WAKEUP, timeInMillis, alarmPendingIntent);
    }



}
