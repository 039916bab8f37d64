package com.soldato.whocalled.listener;

import android.telecom.Call;

/**
 * What CallManager tells the call screen about the current call.
 */
public interface CallListener {
    void onStateChanged(Call call, int state);

    void onDetailsChanged(Call call, Call.Details details);
}
