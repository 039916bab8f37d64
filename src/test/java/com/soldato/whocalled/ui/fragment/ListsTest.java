/*
 * Robolectric tests for the lists on the main screen: favourites on page 0, recent calls on page 1
 * and contacts on page 2. Before each test, setUp grants call and contact permissions, installs
 * fake providers with two contacts, only the first flagged, and three calls, then builds
 * MainActivity. The list helper switches pages and waits for the background load to fill an
 * adapter. One test drives RecentFragment's static refresh flag and reload threads and resets the
 * flag at its end, because static state outlives a single test.
 */
package com.soldato.whocalled.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.activity.DetailActivity;
import com.soldato.whocalled.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the L makes the final multiplication
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private TestSupport.FakeProvider provider;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        provider = TestSupport.installProviders();
        provider.addContact(1, "Ann", "+12025550101", true);
        provider.addContact(2, "Bob", "+12025550102", false);
        long now = System.currentTimeMillis();
        // Three calls on three days: incoming from the first contact one second ago, a missed call
        // from an unsaved number with a 00 prefix a day ago, and an outgoing call two days ago,
        // giving three date groups.
        provider.addCall("+12025550101", now - 1000, 60, CallLog.Calls.INCOMING_TYPE);
        provider.addCall("0012025550199", now - DAY, 0, CallLog.Calls.MISSED_TYPE);
        provider.addCall("+12025550101", now - 2 * DAY, 30, CallLog.Calls.OUTGOING_TYPE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // 300 ms of looper time lets work posted during launch run before any test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private RecyclerView list(int page, int id) throws InterruptedException {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Switching without smooth scroll and idling lets the pager attach the page's fragment.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem is used here to fetch the fragment shown at that position.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView list = fragment.getView().findViewById(id);
        // Waits for at least one item from the background load; the layout afterwards creates
        // holders for the rows.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        // The holder is null unless the list was laid out and the row falls inside the laid-out
        // box.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void recentsListTheCallLog() throws Exception {
        RecyclerView calls = list(1, R.id.recycler_view);
        // Six rows: three date headers, each followed by one call; the first header matches how
        // RecentLog formats a time one second ago.
        assertEquals(6, calls.getAdapter().getItemCount());
        assertEquals(new RecentLog(null, null, 0, 0, System.currentTimeMillis() - 1000, 0, "", 0).getStrDate(), text(calls, 0, R.id.tv_header));
        assertEquals("Ann", text(calls, 1, R.id.tv_title));
        assertTrue(text(calls, 1, R.id.tv_desc).startsWith("Incoming at "));
        // The missed number stored with a 00 prefix is shown with a leading plus.
        assertEquals("+12025550199", text(calls, 3, R.id.tv_title));
        assertTrue(text(calls, 3, R.id.tv_desc).startsWith("Missed at "));

        RecyclerView frequent = list(1, R.id.recycler_view_recent);
        // The frequent strip has one entry per distinct number, two in all, with the first contact
        // first.
        assertEquals(2, frequent.getAdapter().getItemCount());
        assertEquals("Ann", ((TextView) frequent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_name)).getText().toString());

        // Tapping a row opens the detail screen with the RecentLog passed as the serializable
        // details extra.
        calls.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("+12025550101", ((RecentLog) detail.getSerializableExtra("details")).getNumber());

        calls.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +12025550199", call.getDataString());
    }

    @Test
    public void selectedCallsAreDeletedAfterConfirming() throws Exception {
        RecyclerView calls = list(1, R.id.recycler_view);
        RecentFragment recents = (RecentFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentFragment).findFirst().get();
        // This call is added after the list loaded, so it shows only after the reload that follows
        // deleting.
        provider.addCall("+12025550188", System.currentTimeMillis() - 3 * DAY, 10, CallLog.Calls.INCOMING_TYPE);
        // A long press starts action mode; the tap on row 1 adds it to the selection, and the bin
        // action asks for confirmation.
        calls.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        assertNotNull(recents.mMode);
        calls.findViewHolderForAdapterPosition(1).itemView.performClick();
        recents.mCallback.onActionItemClicked(recents.mMode, new RoboMenuItem(R.id.action_bin));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Four calls exist; the missed one and both calls of the first contact's number are
        // deleted, leaving only the call added above, so deleting a row removes every call from
        // its number.
        assertEquals(1, main.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
        // After the reload the list holds one header and that call.
        TestSupport.waitFor(() -> calls.getAdapter().getItemCount() == 2);
        calls.measure(0, 0);
        calls.layout(0, 0, 1000, 4000);
        assertEquals("+12025550188", text(calls, 1, R.id.tv_title));
    }

    @Test
    public void reloadsReplaceTheRunningLoadAndStopWhenTheScreenIsLeft() throws Exception {
        list(1, R.id.recycler_view);
        AtomicReference<Thread> held = new AtomicReference<>();
        CountDownLatch holding = new CountDownLatch(1), release = new CountDownLatch(1);
        // Blocks the first phone_lookup query on a thread named listupdate2 until released;
        // compareAndSet makes sure only one thread is held.
        provider.beforeQuery = uri -> {
            if (uri.getPathSegments().get(0).equals("phone_lookup") && Thread.currentThread().getName().equals("listupdate2")
                    && held.compareAndSet(null, Thread.currentThread())) {
                holding.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Setting needRefresh and then pausing and resuming makes the fragment reload; the test
        // expects this reload to be the one the hook holds.
        RecentFragment.needRefresh = true;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(holding.await(5, TimeUnit.SECONDS));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // An exception thrown by the held thread once it resumes is captured and fails the
        // assertNull below.
        held.get().setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        // A second reload starts while the first is held and must fill all six rows on its own.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.waitFor(() -> RecentFragment.recentLogs.size() == 6);
        // Releasing the held thread afterwards must leave the list at six rows and throw nothing.
        release.countDown();
        held.get().join(5000);
        assertEquals(6, RecentFragment.recentLogs.size());
        assertNull(failure.get());

        // The screen is left while a reload may be running; 600 ms of idle runs any leftover work
        // after destroy.
        controller.pause().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecentFragment.needRefresh = false;
    }

    @Test
    public void contactsAndFavourites() throws Exception {
        RecyclerView contacts = list(2, R.id.recycler_view);
        // Contacts are grouped under letter headers: header A, the first contact, header B, then
        // the second contact at position 3.
        assertEquals("A", text(contacts, 0, R.id.tv_header));
        assertEquals("Ann", text(contacts, 1, R.id.tv_title));
        assertEquals("B", text(contacts, 2, R.id.tv_header));
        contacts.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cl_item_contact).performClick();
        // Tapping the second contact opens its contacts URI with id 2.
        assertEquals("content://com.android.contacts/contacts/2", shadowOf(main).getNextStartedActivity().getDataString());

        RecyclerView favourites = list(0, R.id.recycler_view);
        // Favourites show only the flagged contact, and the recent strip on the same page shows
        // two entries.
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Ann", text(favourites, 0, R.id.tv_title));
        RecyclerView recent = list(0, R.id.recycler_view_recent);
        assertEquals(2, recent.getAdapter().getItemCount());
    }
}
