package com.soldato.whocalled.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.soldato.whocalled.util.Utilities;

import java.util.Date;

/**
 * Turns the phone-state and outgoing-call broadcasts into the calls of one phone call: incoming
 * started and ended, outgoing started and ended, and missed (ringing that ends unanswered). Every
 * call of one phone call gets the same start Date.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        // Holding READ_CALL_LOG, the app gets each phone state twice, once without the number:
        // only the copy with the number is handled.
        if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                && Utilities.checkPermissionsGranted(context, Manifest.permission.READ_CALL_LOG)) {
            return;
        }
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, number);
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A new ringing call takes its number as given, an empty one too; its later states keep
        // it unless their copy carries a number.
        if (state == TelephonyManager.CALL_STATE_RINGING && lastState != state
                || number != null && !number.isEmpty()) {
            savedNumber = number;
        }
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                onIncomingCallStarted(context, savedNumber, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook after ringing is an answered incoming call; otherwise a call goes out.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
