/*
 * Acts on the call notification's buttons by intent action: answering or rejecting through
 * CallManager, or opening the reviews or add-review screen with the caller's "details" extra
 * passed on. It then cancels the notification whose id the intent carries.
 */
package com.soldato.whocalled.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldato.whocalled.ui.activity.BlockUserActivity;
import com.soldato.whocalled.ui.activity.ReportedUserActivity;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.Utilities;

/**
 * The call notification's buttons: answer, hang up, see the number's reviews or add one. The
 * notification goes afterwards.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into "null", so the switch never sees null and such
        // an intent only cancels the notification.
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case "ANSWER":
                CallManager.answer();
                break;
            case "HANGUP":
                CallManager.reject(null);
                break;
            case "REVIEW_CLICK":
            case "ADD_YOUR_REVIEW_CLICK":
                Class<?> screen = action.equals("REVIEW_CLICK") ? ReportedUserActivity.class : BlockUserActivity.class;
                // NEW_TASK is required because a receiver's context is not an activity.
                context.startActivity(new Intent(context, screen)
                        .putExtra("details", intent.getSerializableExtra("details"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }
        // Runs for every action, unknown ones included; without the id extra it falls back to the
        // call notification's id.
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, Utilities.CALL_NOTIFICATION_ID));
    }
}
