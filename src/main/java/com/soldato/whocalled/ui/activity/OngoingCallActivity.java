/*
 * Drives the in-call screen from CallManager's static call state. onCreate registers this activity
 * as CallManager's listener, fills in the caller through showCaller, which also starts the spam
 * lookup and review request, and applies the current state through updateState. Later state and
 * detail changes arrive through the CallListener methods and are applied only when they concern
 * CallManager.sCall. The isInFront flag, set in onResume and onPause, decides whether state
 * changes also go to the call notification. The screen finishes itself once the call is
 * disconnected.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.request.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.ReviewAdapter;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.ReviewInfo;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.listener.CallListener;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.GsonUtil;
import com.soldato.whocalled.util.Utilities;

import butterknife.ButterKnife;
import timber.log.Timber;

/**
 * The call screen for CallManager's current call: who calls, on which SIM, the call's state and
 * time, the community's reviews of the number, and the buttons that act on the call. It closes
 * when the call ends; while it is not in front, the call notification stands in for it.
 */
public class OngoingCallActivity extends AppCompatActivity implements CallListener {
    TextView mStatusText;
    TextView mCallerText;
    TextView mCallerNumber;
    ImageView imgSimType;
    TextView text_calling_sim;
    LinearLayout layCallingSim;
    LinearLayout cardMainIn;
    TextView tvTitle;
    TextView tvDesc;
    TextView tvNumber;
    TextView tv_see_more;
    ImageView ivStatus;
    ImageView iv_close;
    RecyclerView mRecyclerView;
    TextView mTimeText;
    FloatingActionButton mAnswerButton;
    FloatingActionButton mRejectButton;
    FloatingActionButton mRejectOutgoingButton;
    ImageView mPlaceholderImage;
    ImageView mPhotoImage;
    ImageView mHoldButton;
    ImageView mMuteButton;
    ImageView mKeypadButton;
    ImageView mSpeakerButton;
    TextView tvHoldName;
    LinearLayout layHoldCall;
    View mDialerFrame;
    ImageView imgCloseKeypad;
    LinearLayout mOngoingCallLayout;
    ConstraintLayout mSpamInfo;
    ImageView button_bluetooth;

    /**
     * Local mirrors of what was last sent to CallManager. Each toggle flips its flag and sends the
     * new value; the flags are never read back from the call.
     */
    private boolean isHolding;
    private boolean isMuted;
    private boolean isSpeakerOn;
    private boolean isBluetoothOn;
    /**
     * True only between onResume and onPause. While it is false, state changes are also posted to
     * the notification.
     */
    private boolean isInFront;
    private Contact contact;
    /**
     * Runs the timer tick on the main thread, so the tick can touch mTimeText directly.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Writes the call timer's text, then posts itself again one second later. The chain runs until
     * updateState or onDestroy removes it.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            mTimeText.setText(CallManager.getCallTimer().getStringTime());
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity's own methods show it over the lock screen and wake the
        // display; older versions use the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_ongoing_call);
        ButterKnife.bind(this);
        // Registered before updateState so that state changes from now on reach this screen.
        // onDestroy clears the listener only if it is still this activity.
        CallManager.setCallListener(this);

        mAnswerButton.setOnClickListener(v -> CallManager.answer());
        mRejectButton.setOnClickListener(v -> CallManager.reject(null));
        mRejectOutgoingButton.setOnClickListener(v -> CallManager.reject(null));
        // The reviews screen gets a RecentLog built from the contact that showCaller last
        // resolved.
        tv_see_more.setOnClickListener(v -> startActivity(new Intent(this, ReportedUserActivity.class)
                .putExtra("details", new RecentLog(contact.getName(), contact.getNumber(), 1, 0L, System.currentTimeMillis(), 1, "", 0))));
        addKeypadKeys();

        // showCaller must run first: it sets contact, which showSpamInfo and the see-more click
        // both read.
        showCaller();
        updateState(CallManager.getState());
    }

    private void showCaller() {
        contact = CallManager.getDisplayContact(this, CallManager.sCall);
        mCallerText.setText(contact.getName());
        mCallerNumber.setText(contact.getNumber());
        // The number line is hidden when it is empty or repeats the name, for example when the
        // displayed name is the number itself.
        mCallerNumber.setVisibility(TextUtils.isEmpty(contact.getNumber()) || contact.getNumber().equals(contact.getName()) ? View.GONE : View.VISIBLE);
        if (contact.getPhotoUri() != null) {
            mPhotoImage.setImageURI(Uri.parse(contact.getPhotoUri()));
            mPlaceholderImage.setVisibility(View.GONE);
        } else {
            mPhotoImage.setVisibility(View.GONE);
            mPlaceholderImage.setImageDrawable(CommonFunctions.getPlaceHolderConfig(this, contact.getName(),
                    contact.getId() > 0 ? contact.getId() : Long.parseLong("0" + CommonFunctions.replaceSpecialCharacterFromNumber(contact.getNumber()))));
        }
        int callingSim = new PreferenceSettings(this).getCallingSim();
        // A calling SIM of 0 shows SIM 1 and 1 shows SIM 2. Any other value hides the row, though
        // the text and icon are still set.
        layCallingSim.setVisibility(callingSim == 0 || callingSim == 1 ? View.VISIBLE : View.GONE);
        text_calling_sim.setText(callingSim == 0 ? R.string.sim1 : R.string.sim2);
        imgSimType.setImageResource(callingSim == 0 ? R.drawable.sim1 : R.drawable.sim2);
        // Also runs on every details change, so each change issues a new reviews request.
        showSpamInfo();
    }

    /**
     * The community's rating of the number in the notification's words, and its reviews from the
     * server.
     */
    private void showSpamInfo() {
        // No number, or a number that does not parse, hides the whole spam panel and skips the
        // request.
        Phonenumber.PhoneNumber phoneNumber = TextUtils.isEmpty(contact.getNumber()) ? null : Utilities.parseContact(this, contact.getNumber());
        if (phoneNumber == null) {
            mSpamInfo.setVisibility(View.GONE);
            return;
        }
        String countryCode = String.valueOf(phoneNumber.getCountryCode());
        String nationalNumber = String.valueOf(phoneNumber.getNationalNumber());
        SpamNumber spamNumber = Utilities.getNumberDetail(this, countryCode, nationalNumber, false);
        tvTitle.setText(contact.getName());
        // A missing record counts as 0 reviews with rating -1, which leads to the "No reviews"
        // branch.
        int count = spamNumber == null ? 0 : spamNumber.getCount();
        int rating = spamNumber == null ? -1 : spamNumber.getRating();
        if (count > 0 && (Constants.isPositive(rating) || Constants.isNegative(rating) || Constants.isNeutral(rating))) {
            // words, colors and icons are read at the same rating index, so they must stay in the
            // same order. For example, rating 1 gives "Safe", the safe color and the positive
            // icon.
            String[] words = {"Neutral", "Safe", "Spam"};
            int[] colors = {R.color.neutral, R.color.safe, R.color.spam};
            int[] icons = {R.drawable.ic_nuetral_tag_icon, R.drawable.ic_positive_tag_icon, R.drawable.ic_spam_tag_icon};
            tvNumber.setText(count + " reviews - " + words[rating]);
            tvNumber.setTextColor(getResources().getColor(colors[rating]));
            ivStatus.setImageResource(icons[rating]);
            // The category is looked up by the average as a string key. A company name, when
            // present, replaces it.
            String category = Constants.REPORT_TYPE_MAP.get(String.valueOf(spamNumber.getCategoryAverage()));
            tvDesc.setText(TextUtils.isEmpty(spamNumber.getCompanyName()) ? category : spamNumber.getCompanyName());
            tv_see_more.setVisibility(View.VISIBLE);
        } else {
            tvNumber.setText("No reviews");
            tvDesc.setText("");
            ivStatus.setImageResource(R.drawable.ic_no_review);
            tv_see_more.setVisibility(View.GONE);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The URL is the reports endpoint followed by the national number, a "/" and the country
        // ISO code for the parsed country code.
        String url = Constants.URL_GET_REPORTS + nationalNumber + "/" + Utilities.getCountryIsoForCode(this, phoneNumber.getCountryCode());
        // The request is asynchronous. The list gets an adapter only if the response has reviews;
        // on error, the failure is only logged and the list stays empty.
        App.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            ReviewInfo reviewInfo = GsonUtil.getInstant().fromJson(response.toString(), ReviewInfo.class);
            if (reviewInfo != null && reviewInfo.getReviews() != null) {
                mRecyclerView.setAdapter(new ReviewAdapter(reviewInfo.getReviews()));
            }
        }, error -> Timber.e("Reviews: %s", error.getMessage())));
    }

    private void addKeypadKeys() {
        // Adds twelve buttons in keypad order; each sends its own character to the call as a tone.
        // mDialerFrame must be a ViewGroup for the cast to work.
        for (char key : "123456789*0#".toCharArray()) {
            Button button = new Button(this);
            button.setText(String.valueOf(key));
            button.setOnClickListener(v -> CallManager.keypad(key));
            ((ViewGroup) mDialerFrame).addView(button);
        }
    }

    private void updateState(int state) {
        mStatusText.setText(CallManager.getCallStateText(state));
        // While ringing, answer and reject are shown. In every other state, the single hang-up
        // button and the in-call controls are shown instead.
        boolean ringing = state == Call.STATE_RINGING;
        mAnswerButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        mRejectButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        mRejectOutgoingButton.setVisibility(ringing ? View.GONE : View.VISIBLE);
        mOngoingCallLayout.setVisibility(ringing ? View.GONE : View.VISIBLE);
        // The timer starts only on the active state. Visibility follows isRunning, so a timer
        // already running stays visible when the call later goes on hold.
        if (state == Call.STATE_ACTIVE) {
            CallManager.getCallTimer().start();
        }
        boolean timing = CallManager.getCallTimer().isRunning();
        mTimeText.setVisibility(timing ? View.VISIBLE : View.GONE);
        // Any pending tick is removed before run() starts a new chain, so repeated updates never
        // stack several one-second loops.
        timerHandler.removeCallbacks(timerTick);
        if (timing) {
            timerTick.run();
        }
        Call held = null;
        // Looks for another call on hold. If several are on hold, the last one found in the map is
        // shown.
        for (Call call : CallManager.callObjects.keySet()) {
            if (call != CallManager.sCall && call.getState() == Call.STATE_HOLDING) {
                held = call;
            }
        }
        layHoldCall.setVisibility(held == null ? View.GONE : View.VISIBLE);
        if (held != null) {
            tvHoldName.setText(CallManager.getDisplayContact(this, held).getName());
        }
        // Finishing comes last, after the view has been updated for the disconnected state.
        if (state == Call.STATE_DISCONNECTED) {
            finish();
        }
    }

    @Override
    public void onStateChanged(Call call, int state) {
        if (call == CallManager.sCall) {
            updateState(state);
            // When another screen is in front, the notification carries the new state instead. A
            // disconnected call gets no notification.
            if (!isInFront && state != Call.STATE_DISCONNECTED) {
                CallManager.callNotification(this, CallManager.getCallStateText(state), false, false, call);
            }
        }
    }

    @Override
    public void onDetailsChanged(Call call, Call.Details details) {
        if (call == CallManager.sCall) {
            showCaller();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
        // The screen itself is visible now, so the notification it replaces is removed.
        CallManager.cancelNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        // No notification is posted when the activity is finishing or the call has ended, so a
        // closed call leaves none behind.
        if (!isFinishing() && CallManager.getState() != Call.STATE_DISCONNECTED) {
            CallManager.callNotification(this, CallManager.getCallStateText(CallManager.getState()), false, false, CallManager.sCall);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick chain, which would otherwise keep posting after the activity is gone.
        timerHandler.removeCallbacks(timerTick);
        if (CallManager.callListener == this) {
            CallManager.setCallListener(null);
        }
    }

    void closeView(View view) {
        mSpamInfo.setVisibility(View.GONE);
    }

    void toggleHold(View view) {
        isHolding = !isHolding;
        CallManager.hold(isHolding, null);
    }

    void toggleMute(View view) {
        isMuted = !isMuted;
        CallManager.setMute(isMuted);
    }

    void toggleSpeaker(View view) {
        isSpeakerOn = !isSpeakerOn;
        // Speaker and Bluetooth are kept apart: turning one on clears the other's flag, though
        // only the chosen one is sent to CallManager.
        isBluetoothOn = false;
        CallManager.setSpeaker(isSpeakerOn);
    }

    void bluetoothOnOff(View view) {
        isBluetoothOn = !isBluetoothOn;
        isSpeakerOn = false;
        CallManager.setBluetooth(isBluetoothOn);
    }

    /**
     * Shows which of hold, mute, speaker and Bluetooth are on.
     */
    void changeColors(View view) {
        mHoldButton.setActivated(isHolding);
        mMuteButton.setActivated(isMuted);
        mSpeakerButton.setActivated(isSpeakerOn);
        button_bluetooth.setActivated(isBluetoothOn);
    }

    void toggleKeypad(View view) {
        mDialerFrame.setVisibility(mDialerFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // The activated state is read after the toggle, so it matches the new visibility.
        mKeypadButton.setActivated(mDialerFrame.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the dialpad to place a second call.
     */
    void addCall(View view) {
        startActivity(new Intent(this, OpenDialpadActivity.class).putExtra("ARG_DIALER", true));
    }
}
