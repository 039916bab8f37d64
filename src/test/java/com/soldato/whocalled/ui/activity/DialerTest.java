/*
 * Drives the dialpad screen through Robolectric. Each test builds OpenDialpadActivity in dialer
 * mode, with one stored contact and the phone permissions granted. It then presses keys, swipes
 * and taps the number field, and checks the field text, contact matches, country picker, started
 * intents, toasts and SIM dialog. The helpers press, type, touch and swipeLeft fire view events
 * and then idle the main looper, so work posted by the view has run before each assertion.
 */
package com.soldato.whocalled.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.RecentLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private ActivityController<OpenDialpadActivity> controller;
    private OpenDialpadActivity dialpad;
    private EditText digits;

    @Before
    public void setUp() {
        // Permissions are granted before the activity is built, so its creation already sees
        // READ_CONTACTS, READ_PHONE_STATE and CALL_PHONE as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // The single contact, +12025550101, is what the typed prefix "202555" later matches,
        // giving exactly one row.
        TestSupport.installProviders().addContact(1, "Ann", "+12025550101", false);
        controller = Robolectric.buildActivity(OpenDialpadActivity.class, new Intent().putExtra("ARG_DIALER", true)).setup();
        dialpad = controller.get();
        digits = dialpad.findViewById(R.id.digits_edit_text);
    }

    /**
     * Clicks a key by view id and drains the main looper, so text watchers and list updates posted
     * by the click have run when the caller asserts.
     */
    private void press(int key) {
        dialpad.findViewById(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Digits index the key table by their offset from '0' ('7' - '0' = 7 gives key_7), and '+' is
     * entered by long-pressing key 0. An empty string types nothing, and any other character
     * indexes outside the table.
     */
    private void type(String number) {
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
                R.id.key_7, R.id.key_8, R.id.key_9};
        for (char c : number.toCharArray()) {
            if (c == '+') {
                // Unlike press, the long click is not followed by an idle; the next press or the
                // caller's own idle drains the looper.
                dialpad.findViewById(R.id.key_0).performLongClick();
            } else {
                press(keys[c - '0']);
            }
        }
    }

    /**
     * Builds one event with down time 0, the given event time and x, fixed y 10 and no meta state.
     * It dispatches the event straight to the view, returns it to the pool with recycle, then
     * idles.
     */
    private void touch(View view, int action, float x, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves from x 400 to 100 over 40 ms in three events; the test expects this leftward swipe to
     * delete one character.
     */
    private void swipeLeft(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 400, 0);
        touch(view, MotionEvent.ACTION_MOVE, 250, 20);
        touch(view, MotionEvent.ACTION_UP, 100, 40);
    }

    @Test
    public void keysTypeAndMatchingContactsShow() {
        // "202555" is a prefix of the contact's national digits, so one match is expected. Adding
        // "9" makes "2025559", which matches nothing, so the list gives way to the new-contact
        // row.
        type("202555");
        assertEquals("202555", digits.getText().toString());
        RecyclerView matches = dialpad.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, matches.getVisibility());
        assertEquals(1, matches.getAdapter().getItemCount());
        type("9");
        assertEquals(View.GONE, matches.getVisibility());
        assertEquals(View.VISIBLE, dialpad.findViewById(R.id.ll_new_contact_identification).getVisibility());
        press(R.id.button_delete);
        assertEquals("202555", digits.getText().toString());
        // The delete key has removed the trailing 9, and the swipe removes one more digit, leaving
        // "20255".
        swipeLeft(digits);
        assertEquals("20255", digits.getText().toString());
        digits.requestFocus();
        // A down and an up at the same x, 50 ms apart, form a tap, which is expected to flip
        // cursor visibility from whatever it was after focus.
        boolean cursor = digits.isCursorVisible();
        touch(digits, MotionEvent.ACTION_DOWN, 100, 0);
        touch(digits, MotionEvent.ACTION_UP, 100, 50);
        assertEquals(!cursor, digits.isCursorVisible());
        dialpad.findViewById(R.id.button_delete).performLongClick();
        assertEquals("", digits.getText().toString());

        // The picker follows the number's prefix: +44 selects GB. Text set directly with +1 and
        // area code 416 selects CA, so the picker reacts to field text and not only to key
        // presses.
        type("+442079460000");
        assertEquals("+442079460000", digits.getText().toString());
        assertEquals("GB", ((CountryCodePicker) dialpad.findViewById(R.id.country_code_picker)).getSelectedCountryNameCode());
        type("");
        digits.setText("+14165550123");
        assertEquals("CA", ((CountryCodePicker) dialpad.findViewById(R.id.country_code_picker)).getSelectedCountryNameCode());
    }

    @Test
    public void identifyOpensTheDetailsOfAKnownNumber() throws Exception {
        StubServer server = TestSupport.startServer();
        // The known number opens a screen whose RecentLog extra carries the same number. The
        // second number gets the unable_to_identify toast instead. Both results are awaited with
        // TestSupport.waitFor rather than asserted right after the click.
        digits.setText("+33612345678");
        dialpad.findViewById(R.id.ll_identification_number).performClick();
        TestSupport.waitFor(() -> shadowOf(dialpad).peekNextStartedActivity() != null);
        RecentLog details = (RecentLog) shadowOf(dialpad).getNextStartedActivity().getSerializableExtra("details");
        assertEquals("+33612345678", details.getNumber());

        digits.setText("+33699999999");
        dialpad.findViewById(R.id.ll_identification_number).performClick();
        TestSupport.waitFor(() -> dialpad.getString(R.string.unable_to_identify).equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
    }

    /**
     * Opens the more-options popup, takes its content as a ListView, clicks the given row and
     * idles so the chosen action runs.
     */
    private void chooseMoreOption(int position) {
        press(R.id.button_more_option);
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreOptionsAndCalling() {
        // An empty field gives a toast and no call. The typed national number is then dialed with
        // a +1 prefix, and the expected data keeps a space after "tel:".
        press(R.id.button_call);
        assertEquals(dialpad.getString(R.string.please_enter_a_number), ShadowToast.getTextOfLatestToast());
        type("2025550101");
        press(R.id.button_call);
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +12025550101", call.getDataString());

        chooseMoreOption(0);
        // Option 0 texts the raw field digits, option 1 appends a comma to the field, and option 2
        // dials the prefixed number behind a percent-encoded code. setText removes the comma
        // before option 2 runs.
        assertEquals("sms:2025550101", shadowOf(dialpad).getNextStartedActivity().getDataString());
        chooseMoreOption(1);
        assertEquals("2025550101,", digits.getText().toString());
        digits.setText("2025550101");
        chooseMoreOption(2);
        assertEquals("tel: %2331%23%2B12025550101", shadowOf(dialpad).getNextStartedActivity().getDataString());
    }

    @Test
    public void dualSimCallsWithTheChosenSim() {
        // The stored SIM ids match the phone account ids built in the loop ("890" + (i + 1)). Two
        // active subscriptions make the call button open the SIM dialog.
        new PreferenceSettings(dialpad).setSimData(Arrays.asList("8901", "8902"));
        TelecomManager telecom = dialpad.getSystemService(TelecomManager.class);
        PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            sims[i] = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "890" + (i + 1));
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM " + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }
        shadowOf(dialpad.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Orange").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Free").buildSubscriptionInfo());
        type("2025550101");
        press(R.id.button_call);
        // Choosing laySim2 places the call on sims[1] and stores 1 as the calling SIM, so the
        // stored index counts from zero.
        ShadowDialog.getLatestDialog().findViewById(R.id.laySim2).performClick();
        Intent call = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(sims[1], call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertEquals(1, new PreferenceSettings(dialpad).getCallingSim());

        // With READ_PHONE_STATE denied, the dialog still opens but leaves the operator name empty.
        shadowOf(dialpad.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        press(R.id.button_call);
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSim1Operator)).getText().toString());
        // After recreation the dialog returns as the fragment tagged "SimSelectionDialog", and
        // choosing a SIM in it must remove that fragment.
        OpenDialpadActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment restored = (DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("SimSelectionDialog");
        restored.getDialog().findViewById(R.id.laySim1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("SimSelectionDialog"));
    }
}
