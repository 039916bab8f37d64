/*
 * Receives a broadcast that opens the floating caller window for the phone number in its extras,
 * and schedules or cancels that broadcast through AlarmManager. setAlarm sets an exact RTC_WAKEUP
 * alarm at the current time, targeted back at this class with request code 0. onReceive then runs
 * almost at once, even in idle mode, while holding a partial wake lock. cancelAlarm builds a
 * matching PendingIntent for the same class and request code so that a pending alarm can be
 * cancelled.
 */
package com.soldato.whocalled.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.soldato.whocalled.util.Utilities;

public class Alarm extends BroadcastReceiver {

    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while the window is opened. It is released at the end of this
        // method.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarm:alertpopupalarm");
        wakeLock.acquire();

        Bundle bundle = intent.getExtras();
        String phoneNumber = bundle.getString(EXTRA_PHONE_NUMBER);
        Log.e(TAG, "onReceive: Alarm : " + phoneNumber);

        // show the floating caller window
        Utilities.openFloatingWindow(context, phoneNumber);

        wakeLock.release();
    }

    private static final String TAG = "Alarm";

    public void setAlarm(Context context, String number) {
        Log.e(TAG, "setAlarm: " + number);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        i.putExtra(EXTRA_PHONE_NUMBER, number);
        // Request code 0 gives every alarm from this class the same slot. FLAG_UPDATE_CURRENT
        // swaps in the newest number's extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
