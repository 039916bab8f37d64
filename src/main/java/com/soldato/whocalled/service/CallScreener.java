/*
 * Screens each incoming call and tells the system whether to let it ring, using the block check in
 * Utilities and the block way chosen in preferences. "block_pick_hang" lets the call through but
 * sets the static CallManager.isBlocked flag. CallService reads that flag to answer the ringing
 * call. Other block ways disallow the call, and may also reject or silence it. A blocked number
 * also schedules a type "4" report one second later through CallReceiver.sendCallDetail.
 */
package com.soldato.whocalled.service;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

import com.soldato.whocalled.App;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.Utilities;

public class CallScreener extends CallScreeningService {
    /**
     * Read by the runnable when it runs, so the report uses the latest screened number, not the
     * one at posting time.
     */
    String number;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.e("onScreenCall", "Called:");
            CallReceiver.sendCallDetail(getApplicationContext(), number, "4", 0 + "");
        }
    };
    /**
     * With no Looper given, the Handler posts to the thread that creates the service.
     */
    Handler handler = new Handler();

    private void respondAllow(final Call.Details callDetails) {
        CallResponse.Builder response = new CallResponse.Builder();

        // Neither flag is set, so the call rings normally.
        response.setRejectCall(false);
        response.setDisallowCall(false);

        if (callDetails.getAccountHandle() != null) {
            Utilities.setIncomingOrOutgoingSim(getApplicationContext(), callDetails);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            response.setSilenceCall(false);
        }
        // The call log entry is skipped only for a call flagged for answer-and-hang-up, and only
        // when the user wants blocked calls removed from the log. From API 29 an allowed call may
        // not skip the log, and building such a response throws.
        if (CallManager.isBlocked && App.getInstance().getPreferenceSettings().isRemoveBlockedCallLog()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            response.setSkipCallLog(true);
        }
        response.setSkipNotification(false);
        respondToCall(callDetails, response.build());
    }

    private void respondDisallow(final Call.Details callDetails, String type) {
        CallResponse.Builder response = new CallResponse.Builder();

        // Any block way other than the two checked below only disallows the call. "block_disallow"
        // also silences it on API 29 and up, and "block_reject" also rejects it.
        response.setDisallowCall(true);

        if (type.equals("block_disallow")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                response.setSilenceCall(true);
            }
        }
        if (type.equals("block_reject")) {
            response.setRejectCall(true);
        }

        if (App.getInstance().getPreferenceSettings().isRemoveBlockedCallLog()) {
            response.setSkipCallLog(true);
        }
        // Blocked calls raise no missed-call notification.
        response.setSkipNotification(true);
        respondToCall(callDetails, response.build());
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {
        if (callDetails != null) {

            if (callDetails.getHandle() == null) {
                // A call without a handle is checked as an empty number.
                number = "";
            } else {
                number = Uri.decode(callDetails.getHandle().toString());
            }

            boolean isBlocked = Utilities.isBlocked(this, number, "incoming");

            Log.e("onScreenCall", "isBlocked:" + isBlocked);

            if (isBlocked) {
                // Removing the pending runnable first means blocked calls less than a second apart
                // send one report, for the last number.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 1000);
            }
            if (isBlocked) {
                String type = App.getInstance().getPreferenceSettings().getBlockWay();
                if (type.equals("block_pick_hang")) {
                    // the call is let through, to be answered and hung up by CallService
                    CallManager.isBlocked = true;
                    respondAllow(callDetails);
                } else
                    respondDisallow(callDetails, type);
            } else {
                // Clears any flag left by an earlier pick-and-hang call, so CallService does not
                // answer this call.
                CallManager.isBlocked = false;
                respondAllow(callDetails);
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
