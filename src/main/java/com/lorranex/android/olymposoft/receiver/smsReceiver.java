/*
 * Passes the broadcast on only when its action is the SMS Retriever's SMS_RETRIEVED. The extras
 * are not read here, and other actions are ignored.
 */
package com.lorranex.android.olymposoft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorranex.android.olymposoft.activity.LoginActivity;

/**
 * Receives the SMS Retriever broadcast and hands the whole intent to LoginActivity, which reads
 * the message, fills the password and logs in.
 */
public class smsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            // A static instance carries the intent, so no activity reference is needed here.
            LoginActivity.ObservableObject.getInstance().updateValue(intent);
        }
    }
}
