/*
 * Reacts to call start, end and missed-call events from PhonecallReceiver. In PASSIVE protection
 * mode, an incoming call opens the floating window unless Utilities.checkDialerRole returns true.
 * Ended and missed calls are posted to a remote endpoint through sendCallDetail, which does
 * nothing when the need-send-data preference is off. In ACTIVE mode, a missed call's display name
 * is also stored in preferences. The whole stored list of names is then summarised in a single
 * notification. The static lastDate is kept across receiver instances to drop repeated missed-call
 * reports.
 */
package com.soldato.whocalled.service;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class CallReceiver extends PhonecallReceiver {
    /**
     * Compared by reference in onMissedCall, so it holds the exact Date object from the last
     * missed call handled.
     */
    public static Date lastDate;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        // Only PASSIVE mode opens the window here. In ACTIVE mode, incoming calls get a call
        // notification from CallService instead.
        if (!App.getInstance().getPreferenceSettings().getProtectionType().equals("PASSIVE"))
            return;

        if (Utilities.checkDialerRole(ctx))
            return;

        Timber.e("onIncomingCallStarted: number-> " + number);
        Utilities.openFloatingWindow(ctx, number);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Timber.e("onOutgoingCallStarted: " + number);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Timber.e("onIncomingCallEnded: " + number);

        // Stays 0 if a date is missing. Whole seconds are sent: a 75000 ms call gives 75.
        int diffSeconds = 0;
        try {
            // A null start or end date throws a NullPointerException here. The catch below logs it
            // and leaves the duration at 0.
            long diff = end.getTime() - start.getTime();
            diffSeconds = (int) (diff / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("onIncomingCallEnded", diffSeconds + "");
        sendCallDetail(ctx, number, "1", diffSeconds + "");
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Timber.e("onOutgoingCallEnded: " + number);

        int diffSeconds = 0;
        try {
            long diff = end.getTime() - start.getTime();
            diffSeconds = (int) (diff / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("onOutgoingCallEnded", diffSeconds + "");
        // Outgoing calls are sent with the same type code "1" as incoming calls.
        sendCallDetail(ctx, number, "1", diffSeconds + "");

    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {

        // the same missed call can be reported more than once
        if (CallReceiver.lastDate == start) return;


        // Only the same Date instance counts as a repeat. A different Date object with the same
        // time is reported again.
        CallReceiver.lastDate = start;

        Timber.e("onMissedCall: " + number);

        // Missed calls are always sent as type "2" with a duration of "0", before the mode is
        // checked.
        sendCallDetail(ctx, number, "2", "0");
        if (App.getInstance().getPreferenceSettings().getProtectionType().equals("ACTIVE")) {

            Contact contact = CallManager.getDisplayContactForNotification(ctx, number);
            // Adds the caller's display name to the stored list that
            // getAllMissedCalledAndShowNotifications reads right after.
            App.getInstance().getPreferenceSettings().setMissedCallNotification(contact.getName(), false);
            getAllMissedCalledAndShowNotifications(ctx);
        }
    }

    private boolean isBlocked(Context context, String number, String from) {
        return new DatabaseHandler(context).isBlockByPhone(number, from);
    }

    public static void sendCallDetail(Context context, String number, String type, String duration_second) {
        boolean needSentData = new PreferenceSettings(context).getNeedSendData();
        // When the user has turned sending off, no request is built or queued.
        if (!needSentData) return;

        Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(context, number);
        // A number that cannot be parsed gives -1, which is still passed on for the country
        // lookup.
        int countryCode = phoneNumber == null ? -1 : phoneNumber.getCountryCode();
        String country = Utilities.getCountryIsoForCode(context, countryCode);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.callerlookup.example/Call",
                new com.android.volley.Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        Timber.e("SetReview: Response->" + response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only checks that the reply is JSON with a "status" field. Any
                            // failure is just printed, and the value is not used.
                            jsonObject.getString("status");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e("Error Response: " + error.getMessage());
                    }
                }
        ) {

            // form parameters posted to the server
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the parameters captured from
                // sendCallDetail are read then.
                Map<String, String> params = new HashMap<String, String>();
                params.put("caller", number);
                params.put("type", type);
                params.put("duration_second", duration_second);
                params.put("country", country);
                params.put("database_version", "121");
                params.put("id_user", "");
                params.put("device_id", Utilities.getHardwareId());
                Timber.e("Posting params: " + params.toString());
                return params;
            }
        };

        App.getInstance().addToRequestQueue(stringRequest, "Call");
    }

    /**
     * Counts stored missed calls per name and builds the notification text. It relies on the list
     * holding at least one name. For example, names [A, B, A] map to A→[A, A] and B→[B], so the
     * title starts "A (2)". A is then removed, the remaining list sizes add up to 1, and the
     * result is "A (2) + (1) missed calls".
     */
    private void getAllMissedCalledAndShowNotifications(Context ctx) {

        List<String> names = App.getInstance().getPreferenceSettings().getMissedCallNotifications();
        HashMap<String, List<String>> missedCallMap = new HashMap<>();

        for (String name : names) {
            if (!missedCallMap.containsKey(name)) {
                List<String> aux = new ArrayList<>();
                aux.add(name);
                missedCallMap.put(name, aux);
            } else {
                // Each list holds copies of its name, so the list's size is that caller's
                // missed-call count.
                missedCallMap.get(name).add(name);
            }
        }

        // The title is keyed on the first stored name, not on the caller whose call was just
        // missed.
        List<String> aux = missedCallMap.get(names.get(0));
        String bigTextTitle = names.get(0) + " ("+ aux.size() +")";
        if(missedCallMap.size() > 1){
            missedCallMap.remove(names.get(0));

            int count = 0;
            for(String e: missedCallMap.keySet()){
                count += missedCallMap.get(e).size();
            }

            bigTextTitle += " + ("+ count +") missed calls";
        }
        // The same id 1012 is passed on every call, together with the freshly rebuilt summary
        // text.
        CommonFunctions.showMissedCallNotification(ctx, 1012, ctx.getString(R.string.missed_call_title), bigTextTitle);
    }
}
