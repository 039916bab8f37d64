/*
 * Keeps the app's in-call state in static fields and drives the Android telecom API from it: it
 * places outgoing calls through an ACTION_CALL intent with SIM slot extras, acts on the current
 * Call (answer, reject, hold, DTMF), sets audio routing through CallService, resolves a display
 * Contact for a call, and builds the ongoing-call notification with review data. Most call-control
 * methods act on sCall, and reject and hold first overwrite it with the call they are given. The
 * callback forwards state and detail changes to callListener, but only after registerCallback has
 * attached it to a non-null sCall. The notification channel should exist before callNotification
 * posts on channel "call_notification", and updateNotification needs the mBuilder that
 * callNotification creates. clearSession drops the per-call references, so those steps must run
 * again for the next call.
 */
package com.soldato.whocalled.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.listener.CallListener;
import com.soldato.whocalled.listener.NotificationActionReceiver;
import com.soldato.whocalled.service.CallService;
import com.soldato.whocalled.ui.activity.OngoingCallActivity;
import com.soldato.whocalled.ui.fragment.RecentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Every member is static, so one process holds a single set of call state that callers share and
 * must keep consistent between calls.
 */
public class CallManager {
    private static List<Contact> sAutoCallingContactsList = null;

    /**
     * While true, each reject or hang-up through reject() moves sAutoCallPosition on by one.
     */
    private static boolean sIsAutoCalling = false;
    private static int sAutoCallPosition = 0;
    /**
     * The call that answer, keypad, getState, getDisplayNumber and the callback registration act
     * on; a null value turns those methods into no-ops or fallbacks.
     */
    public static Call sCall;
    /**
     * Needed for the speaker, Bluetooth and mute controls; while it is null those setters return
     * without doing anything.
     */
    public static CallService sCallService;
    /**
     * Its size is checked in callNotification to pick launch flags when more than one call is
     * being tracked.
     */
    public static HashMap<Call, CallService> callObjects = new HashMap<>();
    public static List<Call> holdCalls = new ArrayList<>();
    public static int lastCallCount = 0;
    public static CallListener callListener;

    private static SubscriptionManager mSubscriptionManager;
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager mNotificationManager;
    public static Context mContext;
    public static Stopwatch mCallTimer;
    static RemoteViews notificationView;
    /**
     * When true, the next transition of a call to STATE_ACTIVE disconnects that call at once and
     * clears the flag.
     */
    public static boolean isBlocked = false;

    /**
     * Starts an outgoing call by building an ACTION_CALL intent and steering it to a SIM and a
     * dialer app; it records the chosen slot for the notification and marks the recents list for
     * refresh. The context must be a FragmentActivity whenever READ_PHONE_STATE is missing,
     * because the permission request casts it. In that case no call is placed, and the caller has
     * to try again after the grant.
     */
    public static void call(Context context, String mobNo, int slotNumber, Uri intentData) {
        // Stored so that addCall and callNotification can reuse the last calling context later.
        mContext = context;
        TelecomManager tm = (TelecomManager) context
                .getSystemService(Context.TELECOM_SERVICE);
        // getCallCapablePhoneAccounts below needs READ_PHONE_STATE, so the method stops here
        // rather than calling it without the permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Utilities.askForPermissions((FragmentActivity) context, new String[]{Manifest.permission.READ_PHONE_STATE});
            return;
        }
        List<PhoneAccountHandle> phoneAccountHandleList = tm.getCallCapablePhoneAccounts();
        Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        if (intentData == null) {
            // A raw '#' would start a URI fragment and cut off the rest of the dial string, so
            // numbers holding it are encoded. For example, "*123#" keeps its final '#' only in
            // encoded form.
            if (mobNo.contains("#")) {
                uri = Uri.parse("tel: " + Uri.encode(mobNo));
            } else {
                uri = Uri.parse("tel: " + mobNo);
            }
        } else {
            // A caller-supplied URI is used as is, and mobNo is then ignored.
            uri = intentData;
        }

        intent.setData(uri);
        // Slot extras are added only when more than one call-capable account exists, so single-SIM
        // devices get a plain intent.
        if (phoneAccountHandleList.size() > 1) {
            intent.putExtra("com.android.phone.force.slot", true);
            intent.putExtra("Cdma_Supp", true);
            //Add all slots here, according to device
            if (slotNumber == 0) {
                //0 for sim1
                for (String s : simSlotName)
                    intent.putExtra(s, 0);
                if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 0)
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(0));
            } else {
                //1 for sim2
                for (String s : simSlotName)
                    intent.putExtra(s, 1);
                if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 1)
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(1));
            }
        }

        // The saved slot is what callNotification later reads to show the SIM1 or SIM2 label and
        // icon.
        if (Utilities.isDualSimReady()) {
            //save callin sim in preference...
            PreferenceSettings preferenceSettings = new PreferenceSettings(mContext);
            preferenceSettings.setCallingSim(slotNumber);
        }

        // Route the intent to the phone app or another app handling calls
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each matching entry overwrites the target package set by the ones before it, so the last
        // matching entry in the list decides. An entry is parsed on the assumption that the second
        // space-separated token of its string form begins with the package name followed by a
        // slash.
        for (int n = 0; n < list.size(); n++) {
            if (list.get(n).toString().toLowerCase().contains("com.android.phone".toLowerCase())) {
                intent.setPackage("com.android.phone");
            } else if(list.get(n).toString().toLowerCase().contains("call".toLowerCase())) {
                String[] callService = list.get(n).toString().split("[ ]");
                String packageName = callService[1].split("[/]")[0];
                intent.setPackage(packageName);
            }
        }

        // Set before the activity starts so that the recents screen reloads when the user comes
        // back to it.
        RecentFragment.needRefresh = true;
        context.startActivity(intent);
    }

    /**
     * Intent extra keys under which the chosen slot index is put. Each one is set, and receivers
     * that do not read a key ignore it.
     */
    static String simSlotName[] = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot", "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };


    /**
     * Dials voicemail through the "voicemail:" scheme and returns true once the activity has
     * started. A SecurityException, as when call permission is denied, shows a toast and returns
     * false. Other exceptions from startActivity are not caught here.
     */
    public static boolean callVoicemail(Context context) {
        try {
            Uri uri = Uri.parse("voicemail:1");
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Toast.makeText(context, "Couldn't start Voicemail", Toast.LENGTH_LONG).show();
            Timber.e(e);
            return false;
        }
    }

    /**
     * Answers sCall as audio only; nothing happens when no call is stored.
     */
    public static void answer() {
        if (sCall != null) {
            sCall.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    /**
     * Set by reject() and cleared when the callback sees STATE_ACTIVE; the callback only logs its
     * value.
     */
    static boolean isDiscunnected=false;
    /**
     * Ends the given call, or sCall when the argument is null, and stores the given call as sCall.
     * A ringing call is rejected without a text message, and a call in any other state is
     * disconnected.
     */
    public static void reject(Call call) {
        if (call != null) {
            sCall = call;
        }
        if (sCall != null) {
            isDiscunnected = true;
            if (sCall.getState() == Call.STATE_RINGING) {
                sCall.reject(false, null);
            } else {
                sCall.disconnect();
            }
            if (sIsAutoCalling) {
                sAutoCallPosition++;
            }
        }
    }

    /**
     * Puts the given call, or sCall when the argument is null, on hold or takes it off hold, and
     * stores the given call as sCall the same way reject does.
     */
    public static void hold(boolean bHold, Call call) {
        if (call != null) {
            sCall = call;
        }
        if (sCall != null) {
            if (bHold) {
                sCall.hold();
            } else {
                sCall.unhold();
            }
        }
    }

    /**
     * Plays the DTMF tone for c and stops it straight away, so each key press gives one short tone
     * on sCall.
     */
    public static void keypad(char c) {
        if (sCall != null) {
            Log.e("Keypad", "execute");
            sCall.playDtmfTone(c);
            sCall.stopDtmfTone();
        } else {
            Log.e("Keypad", "null");
        }
    }

    public static void addCall() {
        if (sCall != null) {
            call(mContext, "mobNo", 0, null);
            sCall.conference(sCall);
        }
    }

    /**
     * Must be called after sCall is set, since a null call is skipped and the callback then never
     * fires. unregisterCallback has to be given the same call to detach it.
     */
    public static void registerCallback() {
        if (sCall == null) {
            return;
        }
        sCall.registerCallback(callback);
    }

    public static void unregisterCallback() {
        if (sCall == null) {
            return;
        }
        sCall.unregisterCallback(callback);
    }

    /**
     * Shared callback instance, so registering it on several calls sends all of their events to
     * the one callListener.
     */
    public static Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            Timber.e("CallManager onStateChanged: State changed= %s", state);
            // A call marked as blocked is cut off as soon as it connects, and the flag is reset so
            // the next active call is left alone.
            if (state == Call.STATE_ACTIVE) {
                if (isBlocked) {
                    call.disconnect();
                    isBlocked = false;
                }
                isDiscunnected=false;
            } else {
                if (!isBlocked) {
                    Log.e("updateNotification", "isDiscunnected:"+ isDiscunnected);
                }
            }

            // The listener is notified after the blocked-call handling, so it may see STATE_ACTIVE
            // for a call that has just been sent a disconnect.
            if (callListener != null) {
                callListener.onStateChanged(call, state);
            }
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            super.onDetailsChanged(call, details);
            Timber.e("CallManager onDetailsChanged: Details changed= %s", details.toString());
            if (callListener != null) {
                callListener.onDetailsChanged(call, details);
            }
        }
    };

    /**
     * Switches on auto-calling from startPosition in contacts. An empty list is only logged, and
     * nextCall still runs.
     */
    public static void startAutoCalling(List<Contact> contacts, AppCompatActivity context, int startPosition) {
        sIsAutoCalling = true;
        sAutoCallPosition = startPosition;
        sAutoCallingContactsList = contacts;
        if (sAutoCallingContactsList.isEmpty()) {
            Timber.e("No contacts in auto calling list");
        }
        nextCall(context);
    }

    public static void nextCall(Context context) {
    }

    /**
     * Resets the position to 0 but leaves the contact list as it was.
     */
    public static void finishAutoCall() {
        sIsAutoCalling = false;
        sAutoCallPosition = 0;
    }

    public static boolean isAutoCalling() {
        return sIsAutoCalling;
    }

    /**
     * Builds the Contact shown for a call, falling back to sCall when call is null. The handle is
     * URI-decoded, "tel:" is stripped and spaces are removed. For example, "tel:+1%20555%200100"
     * becomes "+15550100", which is then looked up in the phone's contacts. Any exception,
     * including one from a null call or a handle without a number, gives ContactUtils.UNKNOWN.
     */
    public static Contact getDisplayContact(Context context, Call call) {
        Uri handle;
        if (call == null) {
            call = sCall;
        }
        try {

            handle = call.getDetails().getHandle();

            String phone = null;
            if (handle != null) {
                phone = Uri.decode(call.getDetails().getHandle().toString());
                Timber.i("Display Contact: %s", phone);
            }

            if (phone != null && phone.isEmpty()) {

                return ContactUtils.UNKNOWN;

            }

            String displayNumber = null;
            // Handles without "tel:" leave displayNumber null, so they end as UNKNOWN below unless
            // they match voicemail.
            if (phone.contains("tel:")) {
                displayNumber = phone.replace("tel:", "");
            }
            if (displayNumber != null) {
                displayNumber = displayNumber.replace(" ", "");
            }

            // A call counts as voicemail when the scheme says so or the cleaned number is in the
            // voicemail list held by RecentFragment.
            if (phone.contains("voicemail") || RecentFragment.allVoiceMailList.contains(displayNumber)) {

                return ContactUtils.VOICEMAIL;

            } else {

                Timber.i("Display Contact 1: %s", displayNumber);
                if (displayNumber == null || displayNumber.isEmpty()) {
                    return ContactUtils.UNKNOWN;
                }

                if (displayNumber.contains(" ")) {
                    displayNumber = displayNumber.replace(" ", "");
                }

                Contact contact = ContactUtils.getContactByPhoneNumber(context, displayNumber, false);

                // Unknown numbers and contacts without a name both become a Contact whose name and
                // number are the raw number, so callers always have a non-null name to show.
                if (contact == null) {
                    return new Contact(displayNumber, null, displayNumber);
                } else {
                    if (contact.getName() == null) {
                        return new Contact(displayNumber, null, displayNumber);
                    } else {
                        return contact;
                    }
                }
            }
        } catch (Exception e) {
            return ContactUtils.UNKNOWN;
        }
    }

    /**
     * Same lookup and fallback as getDisplayContact, but it starts from a plain number string and
     * has no voicemail check. Null or blank input gives UNKNOWN.
     */
    public static Contact getDisplayContactForNotification(Context context, String number) {
        String phone = number;
        try {


            if (phone != null) {
                phone = phone.replace(" ", "");
            }


            Timber.i("Display Contact 1: %s", phone);

            if (phone == null || phone.isEmpty()) {

                return ContactUtils.UNKNOWN;

            }


            if (phone.contains(" ")) {
                phone = phone.replace(" ", "");
            }

            Contact contact = ContactUtils.getContactByPhoneNumber(context, phone, false);

            if (contact == null) {
                return new Contact(phone, null, phone);
            } else {
                if (contact.getName() == null) {
                    return new Contact(phone, null, phone);
                } else {
                    return contact;
                }
            }

        } catch (Exception e) {
            return ContactUtils.UNKNOWN;
        }
    }


    /**
     * Returns the cleaned number of sCall, or one of the fixed strings "Voicemail" and "Unknown".
     * A handle whose scheme is not "tel", a null sCall and any other exception all give "Unknown".
     */
    public static String getDisplayNumber(Context context) {
        Uri handle;
        try {

            handle = sCall.getDetails().getHandle();

            String phone = null;
            if (handle != null) {
                phone = Uri.decode(sCall.getDetails().getHandle().toString());
                Timber.i("Display Contact: %s", phone);
            }

            if (phone != null && phone.isEmpty()) {

                return "Unknown";

            }

            if (phone.contains("voicemail")) {

                return "Voicemail";

            } else {
                if (phone.contains("tel:")) {
                    phone = phone.replace("tel:", "");
                } else {
                    phone = null;
                }

                if (phone == null || phone.isEmpty()) {
                    return "Unknown";
                }

                if (phone.contains(" ")) {
                    phone = phone.replace(" ", "");
                }

            }
            return phone;

        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Reports STATE_DISCONNECTED when no call is stored, so callers never have to check sCall
     * themselves.
     */
    public static int getState() {
        if (sCall == null) {
            return Call.STATE_DISCONNECTED;
        }

        return sCall.getState();
    }

    /**
     * Turning the speaker off routes audio to the earpiece rather than to the route that was in
     * use before, and the same is true for Bluetooth below.
     */
    public static void setSpeaker(boolean showSpeaker) {
        if (sCallService == null) {
            return;
        }

        if (showSpeaker) {
            sCallService.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        } else {
            sCallService.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
        }
    }

    public static void setBluetooth(boolean showBluetooth) {
        if (sCallService == null) {
            return;
        }

        if (showBluetooth) {
            sCallService.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        } else {
            sCallService.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
        }
    }

    public static void setMute(boolean isMute) {
        if (sCallService == null) {
            return;
        }

        sCallService.setMuted(isMute);
    }

    public static void setCallListener(CallListener listener) {
        callListener = listener;
    }

    /**
     * With isFromFC set, it only brings up OngoingCallActivity. Otherwise it builds and posts the
     * custom call notification, with answer, hang-up, review and details actions, SIM label,
     * caller photo and review summary, under Utilities.CALL_NOTIFICATION_ID. It also stores the
     * builder in mBuilder for updateNotification.
     */
    public static void callNotification(Context context, String action, boolean isOpenCallScreen, boolean isFromFC, Call call) {

        if (isFromFC) {

            Intent activityIntent = new Intent(context, OngoingCallActivity.class);


            // With more than one call tracked, CLEAR_TOP is added so an OngoingCallActivity
            // already in the task is brought forward instead of another one being stacked.
            if (callObjects.size() > 1) {
                Log.e("Previous", "Removed");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                Log.e("Previous", "Normal");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            activityIntent.setAction(Intent.ACTION_MAIN);
            context.startActivity(activityIntent);
        } else {

            // mContext keeps the caller's context, which the SIM preference and notify calls use
            // below. The lookups and PendingIntents use the application context.
            mContext = context;
            Log.i("updateNotification", "callNotification :" + action);
            context = App.getInstance().getApplicationContext();

            Contact contact = CallManager.getDisplayContact(context, call);

            final String phoneName = contact.getName();
            final String phoneNo = contact.getNumber();
            Intent intent = new Intent(context, OngoingCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction(Intent.ACTION_MAIN);
            PendingIntent open = PendingIntent.getActivity(context, 1, intent, 0);

            Intent answerCall = new Intent(context, NotificationActionReceiver.class);
            answerCall.setAction("ANSWER");
            // Notify, cancel and update must all use the same notification id.
            answerCall.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, Utilities.CALL_NOTIFICATION_ID);
            // The receiver tells these broadcasts apart by action. Since PendingIntent matching
            // compares actions, the entries that share request code 1 still stay separate, and
            // FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
            PendingIntent answer = PendingIntent.getBroadcast(context, 0, answerCall, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent hangupCall = new Intent(context, NotificationActionReceiver.class);
            hangupCall.setAction("HANGUP");
            hangupCall.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, Utilities.CALL_NOTIFICATION_ID);
            PendingIntent hangup = PendingIntent.getBroadcast(context, 1, hangupCall, PendingIntent.FLAG_CANCEL_CURRENT);

            // The same RecentLog, stamped with the current time, goes as the "details" extra to
            // both review actions.
            RecentLog details = new RecentLog(phoneName, phoneNo, 1, 0L, System.currentTimeMillis(), 1, "", 0);

            Intent detailsIntent = new Intent(context, NotificationActionReceiver.class);
            detailsIntent.setAction("REVIEW_CLICK");
            detailsIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, Utilities.CALL_NOTIFICATION_ID);
            detailsIntent.putExtra("details", details);
            PendingIntent details_page = PendingIntent.getBroadcast(context, 1, detailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);


            Intent addReviewIntent = new Intent(context, NotificationActionReceiver.class);
            addReviewIntent.setAction("ADD_YOUR_REVIEW_CLICK");
            addReviewIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, Utilities.CALL_NOTIFICATION_ID);
            addReviewIntent.putExtra("details", details);
            PendingIntent add_your_review_page = PendingIntent.getBroadcast(context, 1, addReviewIntent, PendingIntent.FLAG_CANCEL_CURRENT);


            RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

            // The answer button appears only when action equals the string getCallStateText
            // returns for STATE_RINGING.
            if (action.equals(context.getResources().getString(R.string.status_call_incoming))) {
                notificationView.setViewVisibility(R.id.answer_btn, View.VISIBLE);
            } else {
                notificationView.setViewVisibility(R.id.answer_btn, View.GONE);
            }

            notificationView.setOnClickPendingIntent(R.id.answer_btn, answer);
            notificationView.setOnClickPendingIntent(R.id.reject_btn, hangup);
            notificationView.setOnClickPendingIntent(R.id.tv_see_more, details_page);
            notificationView.setOnClickPendingIntent(R.id.tv_add_your_review, add_your_review_page);

            notificationView.setTextViewText(R.id.tv_title, "" + phoneName);
            notificationView.setTextViewText(R.id.tv_desc, "" + action);

            CallManager.displayInformation(context, notificationView, call);


            PreferenceSettings preferenceSettings = new PreferenceSettings(CallManager.mContext);
            // 0 and 1 are the slots saved by call(); any other value hides both SIM views.
            int callingSim = preferenceSettings.getCallingSim();
            notificationView.setViewVisibility(R.id.text_calling_sim, View.VISIBLE);
            notificationView.setViewVisibility(R.id.imgSimType, View.VISIBLE);
            if (callingSim == 0) {
                notificationView.setTextViewText(R.id.text_calling_sim, CallManager.mContext.getString(R.string.sim1));
                notificationView.setImageViewResource(R.id.imgSimType, R.drawable.sim1);
            } else if (callingSim == 1) {
                notificationView.setTextViewText(R.id.text_calling_sim, CallManager.mContext.getString(R.string.sim2));
                notificationView.setImageViewResource(R.id.imgSimType, R.drawable.sim2);
            } else {
                notificationView.setViewVisibility(R.id.text_calling_sim, View.GONE);
                notificationView.setViewVisibility(R.id.imgSimType, View.GONE);
            }

            Phonenumber.PhoneNumber phoneNumber = null;
            // Only a non-blank number is parsed. If parsing gives null, the whole review block is
            // skipped and the review views keep their layout defaults.
            if (phoneNo != null && phoneNo.trim().length() > 0) {
                phoneNumber = Utilities.parseContact(context, phoneNo);
            }
            if (phoneNumber != null) {

                // The remote lookup comes first and the local database is the fallback. A number
                // that neither knows counts as having no reviews.
                SpamNumber spamNumber = Utilities.getNumberDetail(context, String.valueOf(phoneNumber.getCountryCode()), String.valueOf(phoneNumber.getNationalNumber()), true);

                if (spamNumber == null) {
                    DatabaseHandler db = new DatabaseHandler(context);
                    spamNumber = db.getSpamNumberByPhone(String.valueOf(phoneNumber.getCountryCode()), String.valueOf(phoneNumber.getNationalNumber()), false);
                }

                try {
                    // A null result from both lookups counts as zero reviews. Because counts must
                    // be above zero before getRating is called, the rating checks never run on a
                    // null spamNumber.
                    int counts = spamNumber == null ? 0 : spamNumber.getCount();

                    // For example, a count of 5 with a positive rating shows "5 reviews - Safe" in
                    // the safe colour. A positive count with any other rating falls through to "No
                    // reviews".
                    if (counts > 0 && spamNumber.getRating() == Constants.RATING_POSITIVE) {
                        notificationView.setTextViewText(R.id.tv_number, counts + " reviews - Safe");
                        notificationView.setTextColor(R.id.tv_number, context.getResources().getColor(R.color.safe));
                        notificationView.setImageViewResource(R.id.iv_text_status, R.drawable.ic_positive_tag_icon);
                    } else if (counts > 0 && spamNumber.getRating() == Constants.RATING_NEGATIVE) {
                        notificationView.setTextViewText(R.id.tv_number, counts + " reviews - Spam");
                        notificationView.setTextColor(R.id.tv_number, context.getResources().getColor(R.color.spam));
                        notificationView.setImageViewResource(R.id.iv_text_status, R.drawable.ic_spam_tag_icon);
                    } else if (counts > 0 && spamNumber.getRating() == Constants.RATING_NEUTRAL) {
                        notificationView.setTextViewText(R.id.tv_number, counts + " reviews - Neutral");
                        notificationView.setTextColor(R.id.tv_number, context.getResources().getColor(R.color.neutral));
                        notificationView.setImageViewResource(R.id.iv_text_status, R.drawable.ic_nuetral_tag_icon);
                    } else {
                        notificationView.setTextViewText(R.id.tv_number, "No reviews");
                        notificationView.setTextColor(R.id.tv_number, context.getResources().getColor(R.color.black));
                        // With no reviews there is nothing to see, so the details link is hidden
                        // and the add-review link is shown.
                        notificationView.setViewVisibility(R.id.tv_see_more, View.GONE);
                        notificationView.setViewVisibility(R.id.tv_add_your_review, View.VISIBLE);
                        notificationView.setImageViewResource(R.id.iv_text_status, R.drawable.ic_no_review);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The channel id must match the one created in createCallNotificationChannel, or the
            // notification is not shown on Android O and later.
            mBuilder = new NotificationCompat.Builder(context, "call_notification");
            mBuilder.setCustomContentView(notificationView);
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.drawable.animate_icon);
            mBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // The full-screen intent is attached only when isOpenCallScreen is set. The content
            // intent below opens the call screen on a tap in every case.
            if (isOpenCallScreen) {
                mBuilder.setFullScreenIntent(open, true);
            }

            mBuilder.setContentIntent(open);

            // An open call screen forces the answer button to show even when the status is not
            // incoming.
            if (isOpenCallScreen) {
                notificationView.setViewVisibility(R.id.answer_btn, View.VISIBLE);
            }

            // Notify, cancel and update all use CALL_NOTIFICATION_ID, so each call to this method
            // replaces the one notification rather than adding another.
            NotificationManagerCompat notification = NotificationManagerCompat.from(mContext);
            notification.notify(Utilities.CALL_NOTIFICATION_ID, mBuilder.build());
        }
    }


    /**
     * Runs a second contact lookup for the call and puts its photo into the iv_status view when
     * there is one. Errors are swallowed, so a failed lookup never stops the notification.
     */
    private static void displayInformation(Context context, RemoteViews notificationView, Call call) {
        try {
            Contact contact = CallManager.getDisplayContact(context, call);
            if (contact.getPhotoUri() != null) {
                notificationView.setImageViewUri(R.id.iv_status, Uri.parse(contact.getPhotoUri()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also stores mNotificationManager, which updateNotification needs. Before Android O it stays
     * null, and updates are then silently not posted.
     */
    public static void createCallNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Incoming Calls";
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel("call_notification", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Removes the call notification by its shared id, using the application context so that any
     * caller context works.
     */
    public static void cancelNotification(Context context) {
        Timber.e("cancelNotification");
        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Utilities.CALL_NOTIFICATION_ID);
    }

    /**
     * Requires the mBuilder from an earlier callNotification. After clearSession, or before any
     * notification has been built, mBuilder is null and this call throws.
     */
    public static void updateNotification(Context context, String status) {

        mBuilder.setContentText(status);
        if (mNotificationManager != null) {
            mNotificationManager.notify(Utilities.CALL_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Maps a telecom state to a status string. STATE_CONNECTING shares the dialing text, and
     * states not listed, such as STATE_NEW, fall back to the active text.
     */
    public static String getCallStateText(int state) {
        Resources resources = App.getInstance().getApplicationContext().getResources();

        int id = R.string.status_call_active;
        switch (state) {
            case Call.STATE_ACTIVE:
                id = R.string.status_call_active;
                break;
            case Call.STATE_DISCONNECTED:
                id = R.string.status_call_disconnected;
                break;
            case Call.STATE_DIALING:
                id = R.string.status_call_dialing;
                break;
            case Call.STATE_HOLDING:
                id = R.string.status_call_holding;
                break;
            case Call.STATE_RINGING:
                id = R.string.status_call_incoming;
                break;
            case Call.STATE_CONNECTING:
                id = R.string.status_call_dialing;
                break;
        }

        return resources.getString(id);
    }

    /**
     * holdCalls, callObjects and the auto-call state are not reset here. isBlocked is, so a call
     * made after a blocked call that ended unanswered is not disconnected.
     */
    public static void clearSession() {
        // mContext is not cleared either, so a later callNotification or addCall still has a
        // context to use.
        isBlocked = false;
        sCall = null;
        sCallService = null;
        callListener = null;
        mBuilder = null;
        mNotificationManager = null;
        mCallTimer = null;
    }

    /**
     * Creates the stopwatch lazily and hands back the same instance until clearSession drops it,
     * so every screen reads one timer for the current call.
     */
    public static Stopwatch getCallTimer() {
        if (mCallTimer == null)
            mCallTimer = new Stopwatch();
        return mCallTimer;
    }

}
