/*
 * Drives the app's call handling under Robolectric: call screening, the in-call service, the
 * ongoing-call screen, call notification actions, phone-state broadcasts, the floating caller
 * window and the notification blocker. Telecom calls are faked by building Call objects through
 * reflection and backing them with a proxied IInCallAdapter. The proxy records every command into
 * commands, so the tests assert on what the app asked Telecom to do. settings and db use the same
 * application the code under test reads, so writing to them configures the services. CallManager
 * keeps its calls in static fields, which are reset after each test. Tests that check reporting
 * start a StubServer and read the /Call posts it captured.
 */
package com.soldato.whocalled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.InCallAdapter;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telecom.IInCallAdapter;
import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.Block;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.listener.NotificationActionReceiver;
import com.soldato.whocalled.ui.activity.OngoingCallActivity;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceSettings settings = new PreferenceSettings(app);
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * What the app asked Telecom to do with its calls, in order.
     */
    private final List<String> commands = new ArrayList<>();

    /**
     * CallManager keeps its calls in static state that survives between tests, so it is cleared
     * here to stop one test's calls from reaching the next.
     */
    @After
    public void tearDown() {
        CallManager.callObjects.clear();
        CallManager.clearSession();
    }

    /**
     * A null number gives a null handle, which the screening tests use as a caller with no number.
     */
    private static Call.Details details(String number, int state) {
        return CallDetailsBuilder.newBuilder().setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setState(state).build();
    }

    /**
     * A call from Telecom; what the app does with it lands in commands.
     */
    private Call call(String number, int state) {
        // Call has no public constructor, so it is built by reflection, and mCallbackRecords gets
        // an empty list so callbacks can be registered on this bare instance.
        Call call = ReflectionHelpers.callConstructor(Call.class);
        ReflectionHelpers.setField(call, "mCallbackRecords", new CopyOnWriteArrayList<>());
        shadowOf(call).setDetails(details(number, state));
        shadowOf(call).setState(state);
        // Every method the app calls on the adapter, such as answerCall, disconnectCall or
        // holdCall, reaches this proxy, is recorded by name and returns null.
        Object telecom = Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> {
                    // For playDtmfTone the second argument, the key, is appended, so pressing 5
                    // records "playDtmfTone5".
                    commands.add(method.getName() + (method.getName().equals("playDtmfTone") ? args[1] : ""));
                    return null;
                });
        shadowOf(call).setInCallAdapter(ReflectionHelpers.callConstructor(InCallAdapter.class,
                ReflectionHelpers.ClassParameter.from(IInCallAdapter.class, telecom)));
        return call;
    }

    /**
     * Setting the state alone fires no callbacks, and the callbacks may post work, so the main
     * looper is idled before the caller asserts anything.
     */
    private void changeState(Call call, int state) {
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Screens a ringing call and returns the response the service last passed to respondToCall, or
     * null if it never responded.
     */
    private CallResponse screen(CallScreener screener, String number) {
        screener.onScreenCall(details(number, Call.STATE_RINGING));
        return ((ShadowCallScreeningService) Shadow.extract(screener)).getLastRespondToCallInput()
                .map(ShadowCallScreeningService.RespondToCallInput::getCallResponse).orElse(null);
    }

    @Test
    public void screeningTurnsAwayBlockedNumbersAsTheBlockWaySays() throws Exception {
        // The stub receives the reports the app posts, which this test checks further down.
        StubServer server = TestSupport.startServer();
        settings.setProtectionType("ACTIVE");
        db.addBlock(new Block("+12025550199", "Spammer", "", "by_number", "1", "2025550199"));
        CallScreener screener = Robolectric.setupService(CallScreener.class);

        // With the default block way, the call is refused and silenced but not rejected, its
        // notification is skipped, and it stays in the call log.
        CallResponse response = screen(screener, "+12025550199");
        assertTrue(response.getDisallowCall() && response.getSilenceCall() && !response.getRejectCall());
        assertTrue(response.getSkipNotification() && !response.getSkipCallLog());
        // The reject block way together with removing blocked calls from the log turns on both
        // reject and skipCallLog.
        settings.setBlockWay("block_reject");
        settings.setRemoveBlockedCallLog(true);
        response = screen(screener, "+12025550199");
        assertTrue(response.getRejectCall() && response.getSkipCallLog());
        // The report is posted after a delay, so the clock is moved on one second and the test
        // then polls until exactly one /Call post has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> server.posted("/Call").size() == 1);
        assertEquals("4", server.posted("/Call").get(0).get("type"));
        assertEquals("tel:+12025550199", server.posted("/Call").get(0).get("caller"));
        // A number that is not on the block list is let through.
        assertFalse(screen(screener, "+12025550101").getDisallowCall());

        // In pick-and-hang mode the screener lets the call through with the same details object.
        // It only sets CallManager.isBlocked, so the in-call service can deal with the call later.
        settings.setBlockWay("block_pick_hang");
        Call.Details blocked = details("+12025550199", Call.STATE_RINGING);
        screener.onScreenCall(blocked);
        assertTrue(CallManager.isBlocked);
        ShadowCallScreeningService.RespondToCallInput letThrough = ((ShadowCallScreeningService) Shadow.extract(screener)).getLastRespondToCallInput().get();
        assertTrue(letThrough.getCallDetails() == blocked && !letThrough.getCallResponse().getDisallowCall());
        // PASSIVE protection lets even a blocked number through.
        settings.setProtectionType("PASSIVE");
        assertFalse(screen(screener, "+12025550199").getDisallowCall());
        server.stop();
    }

    @Test
    public void screeningRulesFollowTheirSettings() {
        // The spam number and the reported number come from the local database, and both reports
        // are keyed by country code and national number. The loop shows that with every rule off,
        // no caller is refused, and each rule below turns on one kind of refusal.
        settings.setProtectionType("ACTIVE");
        db.addSpamNumber(new SpamNumber("+12025550177", 3, 0, 3, 0, 9, "", 2, "1", "2025550177"));
        db.addReport(new Reports("1", "+12025550166", "2", "9", "", ""));
        db.addReport(new Reports("2", "+12025550144", "0", "11", "", ""));
        assertTrue(db.isReported("1", "2025550144"));
        CallScreener screener = Robolectric.setupService(CallScreener.class);
        String[] numbers = {"+12025550177", "+12025550166", "+12025550155", "+33612345678"};
        for (String number : numbers) {
            assertFalse(number, screen(screener, number).getDisallowCall());
        }
        // Both spam options are switched on together, so the test shows the spam-list number and
        // the reported number refused without telling which option caught which. The unknown
        // number still passes.
        settings.setBlockSpamCommunityIncoming(true);
        settings.setBlockSpamIncoming(true);
        assertTrue(screen(screener, numbers[0]).getDisallowCall());
        assertTrue(screen(screener, numbers[1]).getDisallowCall());
        assertFalse(screen(screener, numbers[2]).getDisallowCall());
        // The +33 number counts as foreign for a +1 setup. Turning on foreign blocking must not
        // catch the unknown +1 number.
        settings.setBlockForeignIncoming(true);
        assertTrue(screen(screener, numbers[3]).getDisallowCall());
        assertFalse(screen(screener, numbers[2]).getDisallowCall());
        settings.setBlockUnknownIncoming(true);
        assertTrue(screen(screener, numbers[2]).getDisallowCall());

        // A call with no number is let through until hidden incoming is on. Hidden outgoing only
        // affects outgoing checks made through Utilities.isBlocked with an empty number.
        assertFalse(screen(screener, null).getDisallowCall());
        settings.setBlockHiddenOutgoing(true);
        assertTrue(Utilities.isBlocked(app, "", "outgoing") && !Utilities.isBlocked(app, "", "incoming"));
        settings.setBlockHiddenIncoming(true);
        assertTrue(screen(screener, null).getDisallowCall());
    }

    @Test
    public void pickAndHangDropsOnlyTheBlockedCall() {
        // An active outgoing call is in progress when the screener flags the blocked number, and
        // then the blocked call rings.
        settings.setProtectionType("ACTIVE");
        settings.setBlockWay("block_pick_hang");
        db.addBlock(new Block("+12025550199", "Spammer", "", "by_number", "1", "2025550199"));
        CallService service = Robolectric.setupService(CallService.class);
        Call current = call("+12025550101", Call.STATE_DIALING);
        service.onCallAdded(current);
        changeState(current, Call.STATE_ACTIVE);
        Robolectric.setupService(CallScreener.class).onScreenCall(details("+12025550199", Call.STATE_RINGING));
        Call blocked = call("+12025550199", Call.STATE_RINGING);
        service.onCallAdded(blocked);
        // The test moves the current call to HOLDING, as Telecom would once another call is
        // answered.
        changeState(current, Call.STATE_HOLDING);
        changeState(blocked, Call.STATE_ACTIVE);
        service.onCallRemoved(blocked);
        // The test itself unholds current, so the expected list means the app answered and
        // disconnected the blocked call and sent no command for the current call.
        current.unhold();
        changeState(current, Call.STATE_ACTIVE);
        assertEquals(List.of("answerCall", "disconnectCall", "unholdCall"), commands);
    }

    @Test
    public void inCallServiceOpensTheScreenOrTheCallerWindow() {
        // This test covers three paths. A ringing call opens OngoingCallActivity. A blocked number
        // is disconnected even while still connecting. In PASSIVE mode the floating caller window
        // is reached through an alarm.
        settings.setProtectionType("ACTIVE");
        ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create();
        CallService service = controller.get();
        Call incoming = call("+12025550101", Call.STATE_RINGING);
        service.onCallAdded(incoming);
        assertEquals(OngoingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.onCallRemoved(incoming);
        // Removing the call clears CallManager.sCall.
        assertNull(CallManager.sCall);

        db.addBlock(new Block("+12025550199", "Spammer", "", "by_number", "1", "2025550199"));
        service.onCallAdded(call("+12025550199", Call.STATE_CONNECTING));
        assertTrue(commands.contains("disconnectCall"));

        settings.setProtectionType("PASSIVE");
        service.onCallAdded(call("+12025550177", Call.STATE_RINGING));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The scheduled alarm's intent is handed to the Alarm receiver by hand. The test expects
        // it to start FloatingWindow with the caller's number.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new Alarm().onReceive(app, alarm);
        Intent window = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindow.class.getName(), window.getComponent().getClassName());
        assertEquals("+12025550177", window.getStringExtra("phone_number"));
    }

    @Test
    public void callScreenActsOnTheCall() throws Exception {
        StubServer server = TestSupport.startServer();
        CallService service = Robolectric.setupService(CallService.class);
        Call call = call("+33612345678", Call.STATE_RINGING);
        // Activity setup reads the call from CallManager, so the static call and service are set,
        // and the callback registered, before the activity is built.
        CallManager.sCall = call;
        CallManager.sCallService = service;
        CallManager.registerCallback();
        ActivityController<OngoingCallActivity> controller = Robolectric.buildActivity(OngoingCallActivity.class).setup();
        OngoingCallActivity screen = controller.get();
        assertEquals("+33612345678", ((TextView) screen.findViewById(R.id.text_caller)).getText().toString());
        assertEquals(screen.getString(R.string.status_call_incoming), ((TextView) screen.findViewById(R.id.text_status)).getText().toString());
        for (int button : new int[]{R.id.answer_btn, R.id.reject_btn, R.id.reject_btn_outgoing}) {
            // None of the answer and reject buttons should carry a tint list.
            assertNull(((ImageView) screen.findViewById(button)).getImageTintList());
        }
        RecyclerView reviews = screen.findViewById(R.id.recycler_view);
        // The reviews list fills in asynchronously, so the test polls until the adapter holds two
        // items.
        TestSupport.waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getItemCount() == 2);

        screen.findViewById(R.id.answer_btn).performClick();
        assertEquals("answerCall", commands.get(0));
        changeState(call, Call.STATE_ACTIVE);
        assertEquals(View.GONE, screen.findViewById(R.id.answer_btn).getVisibility());
        android.view.ViewGroup row = screen.findViewById(R.id.ongoing_call_layout);
        View decor = screen.getWindow().getDecorView();
        // The decor view is laid out 360 dp wide with unbounded height, which comes to 360 px at
        // density 1.0. Then every child of the call row must sit inside the row's width.
        int width = Math.round(360 * screen.getResources().getDisplayMetrics().density);
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        decor.layout(0, 0, width, decor.getMeasuredHeight());
        for (int i = 0; i < row.getChildCount(); i++) {
            assertTrue(row.getChildAt(i).getLeft() >= 0 && row.getChildAt(i).getRight() <= row.getWidth());
        }
        // Moving the clock on 65 seconds and running the posted ticks should show 01:05, as
        // minutes and seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:05", ((TextView) screen.findViewById(R.id.text_stopwatch)).getText().toString());

        // Each toggle runs its handler on the main looper, so the looper is idled after each
        // click.
        for (int button : new int[]{R.id.button_hold, R.id.button_mute, R.id.button_speaker, R.id.button_keypad}) {
            screen.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((android.view.ViewGroup) screen.findViewById(R.id.dialer_fragment)).getChildAt(4).performClick();
        assertTrue(commands.contains("holdCall") && commands.contains("playDtmfTone5"));
        // Mute and speaker route are read back from the service's audio state, so the buttons must
        // have gone through CallService.
        assertTrue(service.getCallAudioState().isMuted());
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
        assertTrue(screen.findViewById(R.id.button_hold).isActivated() && screen.findViewById(R.id.button_speaker).isActivated());

        // While the screen is paused, call notification 42270 is posted. Resuming the screen
        // removes it, and a disconnect finishes the activity.
        controller.pause();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getNotification(42270) != null);
        controller.resume();
        assertNull(shadowOf(notifications).getNotification(42270));
        changeState(call, Call.STATE_DISCONNECTED);
        assertTrue(screen.isFinishing());
        server.stop();
    }

    @Test
    public void callNotificationButtonsActOnTheCall() {
        Call call = call("+12025550101", Call.STATE_RINGING);
        CallManager.sCall = call;
        CallManager.createCallNotificationChannel(app);
        CallManager.callNotification(app, app.getString(R.string.status_call_incoming), false, false, call);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The remote view is inflated so its text and visibility can be checked. A number with no
        // reviews hides "see more" and offers to add a review.
        View shown = shadowOf(notifications).getNotification(42270).contentView.apply(app, null);
        assertEquals("No reviews", ((TextView) shown.findViewById(R.id.tv_number)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.tv_see_more).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_add_your_review).getVisibility());

        RecentLog details = new RecentLog("Ann", "+12025550101", 1, 0, 0, 1, "", 0);
        String[] actions = {"ANSWER", "HANGUP", "REVIEW_CLICK", "ADD_YOUR_REVIEW_CLICK"};
        // The four actions are sent in this order. On the ringing call ANSWER produces answerCall
        // and HANGUP produces rejectCall.
        for (String action : actions) {
            new NotificationActionReceiver().onReceive(app, new Intent(action)
                    .putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, 42270).putExtra("details", details));
        }
        assertEquals("answerCall", commands.get(0));
        assertEquals("rejectCall", commands.get(1));
        // Robolectric hands started activities back most recent first, so the add-review intent
        // from the last action comes out before the reviews intent.
        Intent addReview = shadowOf(app).getNextStartedActivity();
        Intent reviews = shadowOf(app).getNextStartedActivity();
        assertTrue(addReview.getComponent().getClassName().endsWith("BlockUserActivity"));
        assertTrue(reviews.getComponent().getClassName().endsWith("ReportedUserActivity"));
        assertEquals("+12025550101", ((RecentLog) reviews.getSerializableExtra("details")).getNumber());
        // After handling these actions, the call notification is expected to be gone.
        assertNull(shadowOf(notifications).getNotification(42270));
    }

    /**
     * A null number leaves the incoming-number extra out, as a broadcast without call-log
     * permission would.
     */
    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        new CallReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void phoneStateBroadcastsReportCallsAndMissedCalls() throws Exception {
        StubServer server = TestSupport.startServer();
        // Under PASSIVE, a ringing call opens the caller window. Ringing, then off-hook, then idle
        // makes a completed call, reported as type "1".
        settings.setProtectionType("PASSIVE");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12025550101");
        assertEquals(FloatingWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        TestSupport.waitFor(() -> server.posted("/Call").size() == 1);
        assertEquals("1", server.posted("/Call").get(0).get("type"));

        // Once call-log permission is granted, a first broadcast without a number is followed by
        // one that carries it. Only the second should reach the window.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+13125550190");
        assertEquals("+13125550190", shadowOf(app).getNextStartedService().getStringExtra("phone_number"));
        // Going from ringing to idle with no off-hook is a missed call. It is reported as type
        // "2", and notification 1012 names the number with a count of 1.
        settings.setProtectionType("ACTIVE");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        TestSupport.waitFor(() -> server.posted("/Call").size() == 2);
        assertEquals("2", server.posted("/Call").get(1).get("type"));
        Notification missed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1012);
        assertEquals("+13125550190 (1)", missed.extras.getString(Notification.EXTRA_TEXT));

        // In PASSIVE mode a ringing broadcast with no number or an empty one starts no window.
        settings.setProtectionType("PASSIVE");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "");
        assertNull(shadowOf(app).getNextStartedService());
        // A second missed call with no number leaves the first number in the text and adds a
        // separate count for the others.
        settings.setProtectionType("ACTIVE");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
        missed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1012);
        assertEquals("+13125550190 (1) + (1) missed calls", missed.extras.getString(Notification.EXTRA_TEXT));

        // Start 0 ms and end 75 000 ms give 75 000 / 1000 = 75 seconds in the report.
        new CallReceiver().onIncomingCallEnded(app, "+12025550101", new Date(0), new Date(75_000));
        TestSupport.waitFor(() -> server.posted("/Call").stream().anyMatch(call -> "75".equals(call.get("duration_second"))));
        server.stop();
    }

    @Test
    public void callerWindowShowsWhatTheCommunityKnows() {
        // With a SpamNumber passed as the contact extra, the window shows a "Spam" rating, the
        // company name and a review count of "3 reviews".
        SpamNumber spam = new SpamNumber("+12025550199", 3, 0, 3, 0, 8, "Acme Insurance", 2, "1", "2025550199");
        ServiceController<FloatingWindow> controller = Robolectric.buildService(FloatingWindow.class,
                new Intent().putExtra("phone_number", "+12025550199").putExtra("contact", spam)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View window = windows.getViews().get(0);
        assertEquals("Spam", ((TextView) window.findViewById(R.id.tv_rating)).getText().toString());
        assertEquals("Acme Insurance", ((TextView) window.findViewById(R.id.tv_company)).getText().toString());
        assertEquals("3 reviews", ((TextView) window.findViewById(R.id.tv_reviews)).getText().toString());
        // The close button makes the service stop itself. Destroying the service removes the
        // window from the window manager.
        window.findViewById(R.id.iv_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());

        // With no contact extra, the window shows the bare number and hides the rating.
        Robolectric.buildService(FloatingWindow.class, new Intent().putExtra("phone_number", "+12025550101")).create().startCommand(0, 1);
        window = windows.getViews().get(0);
        assertEquals("+12025550101", ((TextView) window.findViewById(R.id.tv_number)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.tv_rating).getVisibility());
    }

    @Test
    public void notificationBlockerRemovesNoticesOfBlockedCalls() {
        settings.setProtectionType("ACTIVE");
        db.addBlock(new Block("+12025550199", "Spammer", "", "by_number", "1", "2025550199"));
        NotificationBlocker blocker = Robolectric.setupService(NotificationBlocker.class);
        ShadowNotificationListenerService shadow = Shadow.extract(blocker);
        // Each number is posted as a missed-call notice from the dialer package, written with
        // spaces and dashes.
        for (String number : new String[]{"+1 202-555-0199", "+1 202-555-0101"}) {
            shadow.addActiveNotification("com.android.dialer", number.length(), new NotificationCompat.Builder(app, "calls")
                    .setSmallIcon(R.drawable.animate_icon).setCategory(Notification.CATEGORY_MISSED_CALL)
                    .setContentTitle("Missed call").setContentText(number).build());
        }
        // Every active notice is fed through onNotificationPosted. Only the notice for the
        // unblocked number is expected to remain.
        for (android.service.notification.StatusBarNotification posted : blocker.getActiveNotifications()) {
            blocker.onNotificationPosted(posted);
        }
        assertEquals(1, blocker.getActiveNotifications().length);
        assertEquals("+1 202-555-0101", blocker.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
