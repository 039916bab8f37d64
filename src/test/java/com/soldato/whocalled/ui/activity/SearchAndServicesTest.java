/*
 * Robolectric tests for the contact search, the emergency numbers list and the contact-us form.
 * Search reads contacts from a fake provider installed through TestSupport and call entries from
 * RecentFragment's static recentLogs list, which the test fills directly. The emergency list and
 * the message form talk to the stub HTTP server, so the tests poll until the background answer
 * arrives.
 */
package com.soldato.whocalled.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.fragment.RecentFragment;
import com.soldato.whocalled.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAndServicesTest {

    /**
     * Types the query, lets 150 ms of main-looper time pass so a delayed search can run, then maps
     * each adapter item to a comparable value: a contact to its name, a recent log to its number,
     * anything else unchanged.
     */
    private static List<Object> search(ContactSearchActivity screen, String query) {
        EditText field = ((MaterialSearchBar) screen.findViewById(R.id.searchBar)).getSearchEditText();
        field.setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        RecyclerView list = screen.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<Object> items = new ArrayList<>();
        // Visibility is checked on every pass, so a hidden list contributes nothing even if its
        // adapter still holds items.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            Object item = ((com.soldato.whocalled.adapter.ContactAdapter) list.getAdapter()).getItem(i);
            items.add(item instanceof Contact ? ((Contact) item).getName() : item instanceof RecentLog ? ((RecentLog) item).getNumber() : item);
        }
        return items;
    }

    @Test
    public void searchFindsContactsCallsAndActions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestSupport.FakeProvider contacts = TestSupport.installProviders();
        contacts.addContact(1, "Ann", "+12025550101", false);
        contacts.addContact(2, "Bob", "+12025550102", false);
        // The first entry has a name and number; the second is named Unknown with an empty number.
        // The list is filled as the entry's date string followed by both entries.
        RecentLog call = new RecentLog("Carl", "+12025550177", 1, 5, System.currentTimeMillis(), 1, "", -1);
        RecentLog hidden = new RecentLog("Unknown", "", 550, 0, System.currentTimeMillis(), 1, "", -1);
        RecentFragment.recentLogs = new ArrayList<>(Arrays.asList(call.getStrDate(), call, hidden));
        ContactSearchActivity screen = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();

        assertEquals(Arrays.asList("Ann"), search(screen, "Ann"));
        // A digit fragment matches both contacts and the named call but not the entry with an
        // empty number; the result also ends with a "-1" item.
        assertEquals(Arrays.asList("Ann", "Bob", call.getStrDate(), "+12025550177", "-1"), search(screen, "20255501"));
        // Spaces in the query do not stop digit matching: the spaced form still finds the first
        // contact.
        assertEquals(Arrays.asList("Ann", "-1"), search(screen, "202 555 0101"));
        assertEquals(Arrays.asList(call.getStrDate(), "+12025550177"), search(screen, "Carl"));
        // Name matching ignores case.
        assertEquals(Arrays.asList(call.getStrDate(), "+12025550177"), search(screen, "carl"));
        assertEquals(Arrays.asList(call.getStrDate(), ""), search(screen, "Unk"));
        // No match hides the list and shows the no-content message checked below.
        assertEquals(Arrays.asList(), search(screen, "Zoe"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_no_content).getVisibility());
        assertEquals("No data available for this keyword. try something else.",
                ((TextView) screen.findViewById(R.id.txt_no)).getText().toString());

        // A screen destroyed right after typing must not fail when the delayed search time passes;
        // the idle after destroy runs that delay.
        ActivityController<ContactSearchActivity> closing = Robolectric.buildActivity(ContactSearchActivity.class).setup();
        ((MaterialSearchBar) closing.get().findViewById(R.id.searchBar)).getSearchEditText().setText("Ann");
        closing.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void emergencyNumbersOfTheCountryAreCalled() throws Exception {
        StubServer server = TestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        EmergencyContactsActivity screen = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvEmergencyContact);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // findViewHolderForAdapterPosition returns only laid-out holders, so the list is measured
        // and laid out first.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Emergency", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(R.drawable.ic_ambulance, shadowOf(((ImageView) first.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
        first.performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The data string has a space after "tel:", the form the screen builds.
        assertEquals("tel: 911", call.getDataString());
        server.stop();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void emergencyNumbersOfAnUnknownCountryAreExplained() throws Exception {
        StubServer server = TestSupport.startServer();
        // setUpLocale applies the German qualifiers; the test expects no numbers for DE, so the
        // message names the country code and the list is hidden.
        Utilities.setUpLocale(RuntimeEnvironment.getApplication());
        EmergencyContactsActivity screen = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.rl_no_content).getVisibility() == View.VISIBLE);
        assertEquals("No emergency numbers are known for DE.", ((TextView) screen.findViewById(R.id.txt_no)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.rvEmergencyContact).getVisibility());
        // Qualifiers and locale are set back to en-US so the locale applied through Utilities does
        // not carry into later tests.
        RuntimeEnvironment.setQualifiers("en-rUS");
        Utilities.setUpLocale(RuntimeEnvironment.getApplication());
        server.stop();
    }

    @Test
    public void contactUsSendsTheMessage() throws Exception {
        StubServer server = TestSupport.startServer();
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // An empty message only shows a toast; nothing is posted, so the one posted message
        // checked later is the text typed next.
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals(screen.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_message)).setText("Please add my bank's number.");
        screen.findViewById(R.id.btn_send).performClick();
        // The screen finishes once the server answers, which the test polls for before checking
        // the toast and the posted field.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Please add my bank's number.", server.posted("/send_message").get(0).get("message"));
        server.stop();
    }
}
