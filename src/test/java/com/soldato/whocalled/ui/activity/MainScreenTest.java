/*
 * Exercises MainActivity under Robolectric: the startup spam download, the version check, the
 * drawer, the floating button on each page, tel: links, the permission card and the protection
 * status row. The activity starts other screens by itself at launch, so nextAppScreen and
 * nextAppScreenOrView drain the shadow's started-activity queue until they reach the wanted
 * intent. Permission grants, held roles and overlay settings stay on the shadows for the rest of a
 * test, so each later step builds on the earlier ones.
 */
package com.soldato.whocalled.ui.activity;

import static com.soldato.whocalled.TestSupport.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.SpamNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * READ_CALL_LOG is not in this set; the last step of homeShowsThePermissionCardUntilGranted
     * grants it separately.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_CALL_LOG, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    /**
     * Builds and resumes the activity, then idles the main looper so work posted during startup
     * has run before the caller looks at views or intents.
     */
    private static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The next screen the activity started that belongs to the app, passing over the system
     * screens it opens on its own.
     */
    private static Intent nextAppScreen(Activity activity) {
        // Each pass consumes one queued intent. Intents with no component or from another package
        // are dropped, and null is returned once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(activity.getPackageName())));
        return intent;
    }

    @Test
    public void startDownloadsTheCommunitySpamList() throws Exception {
        StubServer server = TestSupport.startServer();
        startMain(new Intent());
        // A positive value in this preference is taken as the sign that the list has been stored.
        // The record for country "1" and number "2025550199" must then carry two negative votes
        // and rating 2.
        TestSupport.waitFor(() -> new PreferenceSettings(RuntimeEnvironment.getApplication())
                .getLongValueFromPreference(PreferenceSettings.KEY_GET_SPAM_DATA) > 0);
        SpamNumber spam = new DatabaseHandler(RuntimeEnvironment.getApplication()).getSpamNumberByPhone("1", "2025550199", true);
        assertEquals(2, spam.getNegativeCount());
        assertEquals(2, spam.getRating());
        assertEquals("Acme Insurance", spam.getCompanyName());
        server.stop();
    }

    @Test
    public void versionCheckOffersTheUpdateOnlyForAnotherBuild() throws Exception {
        StubServer server = TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first check gets a short sleep and an idle before the test asserts that no update
        // dialog appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // The property is set only around the pause/resume that reruns the check, and it is
        // cleared in finally so later tests start without it.
        System.setProperty("whocalled.latestBuild", "1.0.6");
        try {
            controller.pause().resume();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            // Accepting the dialog starts a VIEW intent for the download page; nextAppScreenOrView
            // skips any other queued intents.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = nextAppScreenOrView(controller.get());
            assertEquals("https://www.app-vendor.example/en/download", open.getDataString());
        } finally {
            System.clearProperty("whocalled.latestBuild");
            server.stop();
        }
    }

    /**
     * Works like nextAppScreen but keeps only an ACTION_VIEW intent, whatever its component, and
     * returns null when the queue runs out.
     */
    private static Intent nextAppScreenOrView(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity main = startMain(new Intent());
        // Discards the first app screen opened at launch, so the loop sees only what the drawer
        // starts.
        nextAppScreen(main);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // items and screens are parallel by index: each menu id must start a component whose class
        // name ends with the name at the same position.
        int[] items = {R.id.nav_block_settings, R.id.nav_protection_settings, R.id.nav_privacy_settings,
                R.id.nav_contact, R.id.nav_emergency_contact};
        String[] screens = {"BlockSettingsActivity", "ProtectionSettingsActivity", "PrivacySettingActivity",
                "ContactUsActivity", "EmergencyContactsActivity"};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            Intent screen = nextAppScreen(main);
            assertTrue(screen.getComponent().getClassName().endsWith(screens[i]));
            if (items[i] == R.id.nav_privacy_settings) {
                assertTrue(screen.getBooleanExtra("isShow", false));
            }
        }
        // The invite item starts a chooser; its wrapped EXTRA_INTENT is the share intent carrying
        // the download text.
        drawer.getMenu().performIdentifierAction(R.id.nav_invite, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Download it here"));

        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed without animation, so its state changes at once. Back
        // with the drawer open keeps the activity; only with the drawer closed does back finish
        // it.
        layout.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        layout.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fabAndTitlesFollowThePage() {
        MainActivity main = startMain(new Intent());
        nextAppScreen(main);
        // Without READ_CONTACTS, the button first asks for that permission. A new activity is then
        // started with PERMISSIONS granted.
        main.fab.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        main = startMain(new Intent());
        nextAppScreen(main);
        ViewPager pager = main.findViewById(R.id.viewpager);
        TextView title = main.findViewById(R.id.toolbar_title);
        String[] titles = {"Favorite", "Recent Calls", "Contacts"};
        // The title follows the page, and the button has no tint list on every page. Pages 0 and 1
        // open the dialpad; page 2 opens the contacts insert screen for a raw contact.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            assertEquals(titles[page], title.getText().toString());
            assertNull(main.fab.getImageTintList());
            main.fab.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (page < 2) {
                assertEquals(OpenDialpadActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_INSERT, next.getAction());
                assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, next.getType());
            }
        }
    }

    @Test
    public void telAddressOpensTheDialpadWithTheNumber() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1(555)0100"))).setup();
        Intent dialpad = nextAppScreen(controller.get());
        assertEquals(OpenDialpadActivity.class.getName(), dialpad.getComponent().getClassName());
        assertEquals("+15550100", dialpad.getStringExtra("number"));
        assertNull(nextAppScreen(controller.recreate().get()));
    }

    @Test
    public void homeShowsThePermissionCardUntilGranted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoPermission).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sliding_tabs).getVisibility());
        // Accepting the card and recreating must restore the "SettingDialog" fragment. Its
        // positive button opens the app's details page in system settings.
        main.findViewById(R.id.cardAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingDialog");
        ((AlertDialog) settings.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // Declining the card and confirming the follow-up dialog finishes the activity.
        main.findViewById(R.id.cardNo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        main = startMain(new Intent());
        nextAppScreen(main);
        assertEquals(View.GONE, main.findViewById(R.id.layNoPermission).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_status).getVisibility());
        main.findViewById(R.id.txt_active).performClick();
        // startedClass gives the class name relative to the package, hence the leading dot.
        assertEquals(".ui.activity.ProtectionSettingsActivity", startedClass(main));

        // In ACTIVE mode, holding both the dialer and call-screening roles hides the status row. A
        // new activity built after the dialer role is removed shows it again.
        new PreferenceSettings(main).setProtectionType("ACTIVE");
        RoleManager roles = main.getSystemService(RoleManager.class);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        main = startMain(new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.ll_status).getVisibility());

        shadowOf(roles).removeHeldRole(RoleManager.ROLE_DIALER);
        ActivityController<MainActivity> fixing = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, fixing.get().findViewById(R.id.ll_status).getVisibility());
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        // After the role returns, the row is still shown right after resume. It disappears only
        // once three seconds of looper time have passed, so the hide is delayed.
        fixing.pause().resume();
        assertEquals(View.VISIBLE, fixing.get().findViewById(R.id.ll_status).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, fixing.get().findViewById(R.id.ll_status).getVisibility());

        // In PASSIVE mode the row stays hidden even without the dialer role, once overlay drawing
        // and READ_CALL_LOG are allowed.
        new PreferenceSettings(main).setProtectionType("PASSIVE");
        shadowOf(roles).removeHeldRole(RoleManager.ROLE_DIALER);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        main = startMain(new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.ll_status).getVisibility());
    }
}
