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
     * createnoseque, or the system does not show the notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.lorranex.android.olymposoft.notification";
    public static final String NOTIFICATION_CHANNEL_ID_NAME = "Notification";
    private static final String TAG = "OlympoSoftIIDService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().get("text"));

        String notTipoId;
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The "notification" value is the notify id (a gate call's is 1), so a later message with
        // the same id replaces the earlier notification. A missing or non-numeric value gives 0.
        int notificationId;
        try {
            notificationId = Integer.parseInt(remoteMessage.getData().get("notification"));
        } catch (NumberFormatException e) {
            notificationId = 0;
        }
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

        // A null or unrecognised tipo posts nothing.
        if(tipo != null)
        {
            switch (tipo)
            {
                case "T":
                    Intent intent =new Intent(this, NotificationActivity.class);
                    intent.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setContentTitle("notificacion de prueba")
                            .setContentText("Mi contenido de notificacion de prueba ")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(Color.GREEN)
                            .setSound(notificationSound)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(pendingIntent, true)
                            .setAutoCancel(true);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    notificationManager.notify(notificationId, builder.build());

                    break;
                case "L": // Llamada

                    // Agenda la llamada dos segundos despues de ahora
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Calendar is lenient, so seconds past 59 roll over. For example, 10:15:58
                    // plus 2 gives 10:16:00. Milliseconds are kept.
                    cal.set(Calendar.SECOND, cal.getTime().getSeconds() + 2);

                    // The alarm runs before the payload is split, so it is scheduled even if
                    // parsing below throws. When it fires, AlarmReceiver opens
                    // ConfirmEntryActivity independently of this notification.
                    setAlarm(this, notificationId, cal.getTimeInMillis(), remoteMessage.getData().get("text"));

                    String arGen[];
                    // This uses the same ten-field layout as AlarmReceiver. Fewer fields throw
                    // here, uncaught, and no notification is posted.
                    arGen = remoteMessage.getData().get("text").split(";");
                    String nombre = arGen[4];
                    String dni =  arGen[5];
                    String puestoDescripcion = arGen[8];
                    String puestoId = arGen[1];

                    Intent intent2 = new Intent( this, ConfirmEntryActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is needed to launch from a service context.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent2.putExtra("Cuenta", arGen[0]);
                    intent2.putExtra("Puesto", arGen[1]);
                    intent2.putExtra("Barrera", arGen[2]);
                    intent2.putExtra("Residente", arGen[3]);
                    intent2.putExtra("Nombre", arGen[4]);
                    intent2.putExtra("DNI", arGen[5]);
                    intent2.putExtra("Fecha", arGen[6]);
                    intent2.putExtra("Hora", arGen[7]);
                    intent2.putExtra("puestoDescrip", arGen[8]);
                    intent2.putExtra("tipoAut", arGen[9]);


                    isExecute();


                    PendingIntent contentFullIntent = PendingIntent.getActivity(this, notificationId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder2 = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_ID )
                            .setContentTitle( "Llamada de " + arGen[4] )
                            .setContentText( "Se requiere autorización de ingreso." )
                            .setSmallIcon(R.mipmap.launcher)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setContentIntent(contentFullIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(arGen[4] + " requiere permiso de ingreso por puesto de ingreso " + arGen[8]));

                    NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                    // Posted under 1, the id ConfirmEntryActivity cancels once the call is answered.
                    notificationManager2.notify( 1, builder2.build() );

                    break;

                case "I": // Informativo
                    Intent notificationIntent;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        notificationIntent = new Intent(this, NotificationActivity.class);
                        notificationIntent.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    } else {
                        notificationIntent = new Intent(this, NotificationsActivity.class);
                    }
                    // FLAG_ONE_SHOT makes the PendingIntent usable once. The full-screen launch
                    // and a later tap draw on that same single use.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(Color.GREEN)
                            .setSound(notificationSound)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(contentIntent, true)
                            .setContentIntent(contentIntent);

                    NotificationManagerCompat notificationManager1 = NotificationManagerCompat.from(this);

                    notificationManager1.notify(notificationId, mBuilder.build());
                    break;
                case "E": // ERROR
                    Intent notificationIntent3;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        notificationIntent3 = new Intent(this, NotificationActivity.class);
                        notificationIntent3.putExtra("notificationId", remoteMessage.getData().get("notification"));
                    } else {
                        notificationIntent3 = new Intent(this, NotificationsActivity.class);
                    }
                    PendingIntent contentIntent3 = PendingIntent.getActivity(this, notificationId, notificationIntent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.launcher)
                            .setColor(Color.GREEN)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("text"))
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setFullScreenIntent(contentIntent3, true)
                            .setContentIntent(contentIntent3);

                    NotificationManagerCompat notificationManager3 = NotificationManagerCompat.from(this);

                    notificationManager3.notify(notificationId, mBuilder3.build());
                    break;
                case "RA":  // RESERVA ACEPTADA
                    Intent notificationIntent4;
                    // RA, RN and RR add notTipoId only when both keys are present.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        notificationIntent4 = new Intent(this, ReservationDetailActivity.class);
                        notificationIntent4.putExtra("notTipoId", notTipoId);
                    } else {
                        notificationIntent4 = new Intent(this, ReservationDetailActivity.class);
                    }
                    PendingIntent contentIntent4 = PendingIntent.getActivity(this, notificationId, notificationIntent4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent4, true)
                            .setContentIntent(contentIntent4);

                    NotificationManagerCompat notificationManager4 = NotificationManagerCompat.from(this);

                    notificationManager4.notify(notificationId, mBuilder4.build());
                    break;
                case "RN":  // RESERVA ANULADA
                    Intent notificationIntent5;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        notificationIntent5 = new Intent(this, ReservationDetailActivity.class);
                        notificationIntent5.putExtra("notTipoId", notTipoId);
                    } else {
                        notificationIntent5 = new Intent(this, ReservationDetailActivity.class);
                    }
                    PendingIntent contentIntent5 = PendingIntent.getActivity(this, notificationId, notificationIntent5, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder5 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent5, true)
                            .setContentIntent(contentIntent5);

                    NotificationManagerCompat notificationManager5 = NotificationManagerCompat.from(this);

                    notificationManager5.notify(notificationId, mBuilder5.build());
                    break;
                case "RR":  // RESERVA RECHAZADA
                    Intent notificationIntent6;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null && remoteMessage.getData().get("notTipoId") != null) {
                        notificationIntent6 = new Intent(this, ReservationDetailActivity.class);
                        notificationIntent6.putExtra("notTipoId", notTipoId);
                    } else {
                        notificationIntent6 = new Intent(this, ReservationDetailActivity.class);
                    }
                    PendingIntent contentIntent6 = PendingIntent.getActivity(this, notificationId, notificationIntent6, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder6 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent6, true)
                            .setContentIntent(contentIntent6);

                    NotificationManagerCompat notificationManager6 = NotificationManagerCompat.from(this);

                    notificationManager6.notify(notificationId, mBuilder6.build());
                    break;
                case "RE":  // RESERVA EDITADA
                    Intent notificationIntent7;
                    // Both branches open ReservationActivity with no extras.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        notificationIntent7 = new Intent(this, ReservationActivity.class);
                    } else {
                        notificationIntent7 = new Intent(this, ReservationActivity.class);
                    }
                    PendingIntent contentIntent7 = PendingIntent.getActivity(this, notificationId, notificationIntent7, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder7 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent7, true)
                            .setContentIntent(contentIntent7);

                    NotificationManagerCompat notificationManager7 = NotificationManagerCompat.from(this);

                    notificationManager7.notify(notificationId, mBuilder7.build());
                    break;
                case "CO":  // COMUNICADO/EVENTOS
                    Intent notificationIntent8;
                    // The notTipoId extra may be null when the message lacks that key.
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        notificationIntent8 = new Intent(this, CommuniqueDetailActivity.class);
                        notificationIntent8.putExtra("notTipoId", notTipoId);
                    } else {
                        notificationIntent8 = new Intent(this, CommuniqueDetailActivity.class);
                    }
                    PendingIntent contentIntent8 = PendingIntent.getActivity(this, notificationId, notificationIntent8, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder8 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent8, true)
                            .setContentIntent(contentIntent8);

                    NotificationManagerCompat notificationManager8 = NotificationManagerCompat.from(this);

                    notificationManager8.notify(notificationId, mBuilder8.build());
                    break;
                case "RC":  // RECLAMO EDITADO
                    Intent notificationIntent9;
                    if (remoteMessage.getData() != null && remoteMessage.getData().get("notification") != null) {
                        notificationIntent9 = new Intent(this, ClaimsDetailActivity.class);
                        notificationIntent9.putExtra("notTipoId", notTipoId);
                    } else {
                        notificationIntent9 = new Intent(this, ClaimsDetailActivity.class);
                    }
                    PendingIntent contentIntent9 = PendingIntent.getActivity(this, notificationId, notificationIntent9, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder mBuilder9 = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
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
                            .setFullScreenIntent(contentIntent9, true)
                            .setContentIntent(contentIntent9);

                    NotificationManagerCompat notificationManager9 = NotificationManagerCompat.from(this);

                    notificationManager9.notify(notificationId, mBuilder9.build());
                    break;
            }
        }
    }
    /**
     * Returns true only when a process named exactly the package, ignoring case, is at foreground
     * importance. Processes with a suffixed name, like "pkg:remote", never match.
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
        super.onNewToken(token);
        Data.saveFCMToken(token);
        OlympoSoftInstanceIDService.sendRegistrationToServer(token);
    }


    /**
     * This is a no-op below API 26. Calling it again for an existing id does not change the
     * importance already set for the channel.
     */
    public void createnoseque() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("description");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * The notification id doubles as the broadcast request code, so alarms for different ids stay
     * separate. FLAG_ONE_SHOT allows the PendingIntent to fire once.
     */
    private void setAlarm(Context context, int notificationId, long timeInMillis, String msg) {

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("stringData",msg);
        PendingIntent alarmPendingIntent = android.app.PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        // RTC_WAKEUP wakes the device at that wall-clock time. From API 19 on, set() is inexact,
        // so delivery can come later than two seconds.
        alarms.set(android.app.AlarmManager.RTC_WAKEUP, timeInMillis, alarmPendingIntent);
    }



}
