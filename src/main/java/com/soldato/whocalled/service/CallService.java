/*
 * Runs as the in-call service for each call that is added or removed. onCallAdded records the call
 * in CallManager's static state (sCallService, sCall, callObjects). It then answers a ringing call
 * that the screener marked for pick-and-hang, or disconnects a blocked outgoing call, and also
 * schedules the Alarm in PASSIVE mode or posts a call notification in ACTIVE mode. onCallRemoved
 * drops the call and tears the session down once no calls remain. Both paths schedule a check 500
 * ms later that reads the two newest call log rows. If they match, the newer row is deleted.
 */
package com.soldato.whocalled.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.util.Log;

import com.soldato.whocalled.App;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.ui.fragment.RecentFragment;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.ContactUtils;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import timber.log.Timber;

public class CallService extends InCallService {
    public CallService() {
        Timber.e("CallService: In call service");
    }


    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        Timber.e("onCallAdded: ");
        // Scheduled first. The call log check itself runs 500 ms later.
        deleteDoubleNumber();

        CallManager.sCallService = this;
        CallManager.sCall = call;
        // The size of this map decides in onCallRemoved whether the shared session is cleared.
        CallManager.callObjects.put(call, this);
        CallManager.registerCallback();

        final int state = call.getState();

        if (call.getDetails().getAccountHandle() != null) {
            Utilities.setIncomingOrOutgoingSim(getApplicationContext(), call.getDetails());
        }

        Uri handle = CallManager.sCall.getDetails().getHandle();
        String number = handle == null ? "" : Uri.decode(handle.toString());

        // CallManager.isBlocked was set by CallScreener before this call was added. This method
        // only answers the call, the first half of pick-and-hang.
        if (state == Call.STATE_RINGING && CallManager.isBlocked) {
            final String blockType = App.getInstance().getPreferenceSettings().getBlockWay();
            if (blockType.equals("block_pick_hang")) {
                CallManager.sCall.answer(VideoProfile.STATE_AUDIO_ONLY);
            }

        } else {
            // A blocked outgoing number is dropped while still connecting.
            if (state == Call.STATE_CONNECTING && Utilities.isBlocked(this, number, "outgoing")) {
                CallManager.sCall.disconnect();
            }

            String protectionType = App.getInstance().getPreferenceSettings().getProtectionType();
            if (protectionType.equals("PASSIVE")) {
                Alarm alarm = new Alarm();
                // The alarm fires at the current time, and Alarm.onReceive opens the floating
                // window for this display number.
                alarm.setAlarm(this, CallManager.getDisplayNumber(this));
            }
            // Both branches post the same notification. Only the third argument differs: true for
            // a ringing call, false otherwise.
            if (state == Call.STATE_RINGING && protectionType.equals("ACTIVE")) {
                CallManager.createCallNotificationChannel(this);
                CallManager.callNotification(this, CallManager.getCallStateText(call.getState()), true, true, CallManager.sCall);
                Timber.e("onCallAdded:111");
            } else {
                Timber.e("onCallAdded:222");
                if (protectionType.equals("ACTIVE")) {
                    CallManager.createCallNotificationChannel(this);
                    CallManager.callNotification(this, CallManager.getCallStateText(call.getState()), false, true, CallManager.sCall);
                }
            }
        }
    }

    private void openFloatingWindow(Context context, SpamNumber contact, String phoneNumber) {
        if (contact != null) {
            Intent intent = new Intent(context, FloatingWindow.class);
            intent.putExtra(Alarm.EXTRA_PHONE_NUMBER, phoneNumber);
            intent.putExtra("contact", contact);
            // Stopping and then starting the service makes it start again with the new number and
            // contact. A null contact opens nothing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.stopService(intent);
            context.startService(intent);
        }
    }


    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        Log.d("CallRemoved", "CallRemoved");
        CallManager.callObjects.remove(call);
        // Resets the stored calling SIM to -1 once a call ends.
        new PreferenceSettings(getApplicationContext()).setCallingSim(-1);
        // The callback and session are cleared only when the last call is removed, so other calls
        // that are still active stay tracked.
        if (CallManager.callObjects.isEmpty()) {
            CallManager.unregisterCallback();
            CallManager.clearSession();
        }
        CallManager.cancelNotification(this);

        deleteDoubleNumber();
    }

    // removes a duplicated call log entry once the log has been written
    private void deleteDoubleNumber() {


        Handler handler = new Handler();
        handler.postDelayed(() -> {
            getLast2Calls();

        }, 500);


    }

    private void getLast2Calls() {
        // Sorting by _ID descending puts the newest rows first, so the first two rows read are the
        // latest entries.
        Cursor cur = getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                null,
                null, CallLog.Calls._ID + " DESC");

        ArrayList<RecentLog> allList = new ArrayList<>();

        if (cur != null && cur.getCount() > 0) {

            final int indName = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
            final int indNumber = cur.getColumnIndex(CallLog.Calls.NUMBER);
            final int indType = cur.getColumnIndex(CallLog.Calls.TYPE);
            final int indDate = cur.getColumnIndex(CallLog.Calls.DATE);
            final int indDuration = cur.getColumnIndex(CallLog.Calls.DURATION);
            final int indID = cur.getColumnIndex(CallLog.Calls._ID);

            while (cur.moveToNext()) {

                String number = cur.getString(indNumber);
                String parsedNumber = Utilities.getParsedNumber(getApplicationContext(), number);
                // Throws if the call log has no PHONE_ACCOUNT_ID column.
                int subscriptionIndex = cur.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID);


                String name = cur.getString(indName);
                Contact contact = ContactUtils.getContactByPhoneNumber(getApplicationContext(), parsedNumber, true);

                int type = cur.getInt(indType);

                // An empty number gets the UNKNOWN name and type 550. A number listed as voicemail
                // gets the VOICEMAIL name and type 551. Otherwise the contact's name replaces the
                // cached name when it exists.
                if (name == null || name.equals("")) {
                    if (number.isEmpty()) {
                        name = ContactUtils.UNKNOWN.getName();
                        type = 550;
                    } else {
                        if (contact.getName() != null) {
                            name = contact.getName();
                        } else {
                            if (RecentFragment.allVoiceMailList.contains(number)) {
                                name = ContactUtils.VOICEMAIL.getName();
                                type = 551;
                            }
                        }
                    }
                } else if (contact != null && contact.getName() != null) {
                    name = contact.getName();
                }


                // Rewrites an international "00" prefix, so "0049123" becomes "+49123". Both rows
                // are normalised the same way before they are compared.
                if (number.startsWith("00")) {
                    number = number.replaceFirst("00", "+");
                }


                RecentLog recentLog = new RecentLog(name, number, type, cur.getLong(indDuration),
                        cur.getLong(indDate), 0, cur.getString(subscriptionIndex), 0);
                recentLog.setId(cur.getInt(indID));
                recentLog.setContactId(contact.getId());
                recentLog.setOriginal_number(number);
                allList.add(recentLog);
                // Only the two newest rows are needed, so reading stops at two.
                if (allList.size() == 2) {
                    break;
                }
            }
            cur.close();
            Log.d("Delete", "OnCallSize-" + allList.size());
            // With fewer than two rows there is nothing to compare.
            if (allList.size() > 1) {
                compareNumberAndDeleteIt(allList);
            }

        } else {
            if (cur != null)
                cur.close();
            Log.d("Delete", "OnCursorNull");
        }


    }

    private void compareNumberAndDeleteIt(ArrayList<RecentLog> allList) {
        RecentLog mainRecentLog = allList.get(0);
        RecentLog oldRecentLog = allList.get(1);

        // The rows count as duplicates only if the number, date, duration, time, SIM and type all
        // match and the ids are adjacent. For example, rows 41 and 40 that match delete row 41,
        // the newer one given the descending order.
        if (mainRecentLog.getNumber().equals(oldRecentLog.getNumber()) && mainRecentLog.getDate() == oldRecentLog.getDate() && mainRecentLog.getDuration() == oldRecentLog.getDuration()
                && mainRecentLog.getTime().equals(oldRecentLog.getTime()) && mainRecentLog.getSimSRNo().equals(oldRecentLog.getSimSRNo())
                && mainRecentLog.getType() == oldRecentLog.getType() && (mainRecentLog.getId() == oldRecentLog.getId() + 1 || oldRecentLog.getId() == mainRecentLog.getId() + 1)) {
            String selection = " _id =" + mainRecentLog.getId();
            // Same as the standard CallLog.Calls content URI, and the selection limits the delete
            // to the single row id.
            Uri contentUri = Uri.parse("content://call_log/calls");

            getApplicationContext().getContentResolver().delete(contentUri, selection, null);
            Log.d("Delete", "Delete--" + mainRecentLog.getId() + " " + mainRecentLog.getTime());

        } else {
            Log.d("Delete", "DeleteElse--" + mainRecentLog.getId() + " " + mainRecentLog.getTime());
        }


    }
}
