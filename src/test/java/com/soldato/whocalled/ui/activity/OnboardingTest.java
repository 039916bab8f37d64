/*
 * Robolectric tests that walk the first-run screens: the intro pager and its links, the terms
 * pages, the privacy switch that posts to a stub server, the protection level choice and the
 * closing screen. Each test builds its activity through the full lifecycle and then checks which
 * activity it started next. Preference flags are read through a PreferenceSettings on the test
 * application. The flags set by one step decide where a later launch of the intro goes, so several
 * tests set them before building the intro screen.
 */
package com.soldato.whocalled.ui.activity;

import static com.soldato.whocalled.TestSupport.nextStarted;
import static com.soldato.whocalled.TestSupport.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.viewmodels.NonSwipeableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.soldato.whocalled.TestSupport;
import com.sun.net.httpserver.HttpServer;

import server.StubServer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Bound to the same application the screens use, so flags written by a screen and flags
     * written by the test land in the preferences the assertions read.
     */
    private final PreferenceSettings settings = new PreferenceSettings(RuntimeEnvironment.getApplication());

    /**
     * setup drives the activity through create, start, post-create, resume and visible before
     * returning the instance, so click listeners and initial views are ready.
     */
    private static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void launchGoesOnWhereTheSetupStopped() {
        // With only the intro flag set, the intro skips to the protection level and finishes
        // itself; once the protection flag is also set, it goes to the main screen instead.
        settings.setIntroPageDisplayed(true);
        IntroSecurityActivity intro = Robolectric.buildActivity(IntroSecurityActivity.class).setup().get();
        assertEquals(".ui.activity.ProtectionLevelActivity", startedClass(intro));
        assertTrue(intro.isFinishing());

        settings.setProtectionPageDisplayed(true);
        intro = Robolectric.buildActivity(IntroSecurityActivity.class).setup().get();
        assertEquals(".ui.activity.MainActivity", startedClass(intro));
    }

    @Test
    public void introLinksAndPages() {
        IntroSecurityActivity intro = Robolectric.buildActivity(IntroSecurityActivity.class).setup().get();
        TextView bottom = intro.findViewById(R.id.tvIntroBottom);
        // The test expects at least two clickable spans in the bottom text: the first opens the
        // terms screen with type 0, the second with type 1.
        ClickableSpan[] links = ((Spanned) bottom.getText()).getSpans(0, bottom.length(), ClickableSpan.class);
        links[0].onClick(bottom);
        assertEquals(0, nextStarted(intro).getIntExtra("type", -1));
        links[1].onClick(bottom);
        assertEquals(1, nextStarted(intro).getIntExtra("type", -1));

        intro.findViewById(R.id.btnNext).performClick();
        NonSwipeableViewPager pager = intro.findViewById(R.id.viewpager);
        // 100 frames of 16 ms give the smooth scroll 1.6 s of looper time, enough for the pager to
        // settle on page one.
        for (int frame = 0; frame < 100; frame++) {
            // Robolectric draws no frames: the test runs the pager's scroll animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        // On page one the bottom text is replaced by the conditions string, so the spans read
        // above no longer apply.
        assertEquals(intro.getString(R.string.condi_text), bottom.getText().toString());

        // On this page the bottom text itself is clickable and opens privacy settings with isShow
        // false, leaving the intro running so the user comes back to it.
        bottom.performClick();
        Intent privacy = nextStarted(intro);
        assertEquals(PrivacySettingActivity.class.getName(), privacy.getComponent().getClassName());
        assertFalse(privacy.getBooleanExtra("isShow", true));
        assertFalse(intro.isFinishing());

        // The second next tap, on the last page, records the intro as displayed and leads on to
        // the protection level.
        intro.findViewById(R.id.btnNext).performClick();
        assertTrue(settings.isIntroPageDisplayed());
        assertEquals(".ui.activity.ProtectionLevelActivity", startedClass(intro));
    }

    @Test
    public void termsPagesHaveTheirTitles() {
        // Both arrays are indexed by the type extra from 0 to 2; types 0 and 2 share a title
        // although they load different pages.
        String[] pages = {"terms.html", "legal.html", "conditions.html"};
        String[] titles = {"conditions of use & terms of service", "legal notice & privacy policy", "conditions of use & terms of service"};
        for (int type = 0; type < 3; type++) {
            Termsactivity terms = start(Termsactivity.class, new Intent().putExtra("type", type));
            ShadowWebView web = shadowOf((android.webkit.WebView) terms.findViewById(R.id.wvTerms));
            // Only the file name at the end of the loaded URL is checked, so the base path may
            // change.
            assertTrue(web.getLastLoadedUrl().endsWith("/" + pages[type]));
            assertEquals(titles[type], ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());
        }
    }

    @Test
    public void sendDataSwitchIsStoredAndPosted() throws Exception {
        // The server has to be running before the switch is tapped, because the tap posts to it.
        StubServer server = TestSupport.startServer();
        // With isShow true the screen shows its toolbar title and hides the send button used on
        // first run.
        PrivacySettingActivity privacy = start(PrivacySettingActivity.class, new Intent().putExtra("isShow", true));
        assertEquals("Privacy Settings", ((TextView) privacy.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, privacy.findViewById(R.id.btnSend).getVisibility());
        // One tap turns sending off: the preference becomes false at once, while the POST to
        // /Checkbox happens in the background and is polled for.
        privacy.findViewById(R.id.switch_data).performClick();
        assertFalse(settings.getNeedSendData());
        TestSupport.waitFor(() -> server.posted("/Checkbox").size() == 1);
        // Both the type and where fields go out as the string "2".
        assertEquals("2", server.posted("/Checkbox").get(0).get("type"));
        assertEquals("2", server.posted("/Checkbox").get(0).get("where"));
        // The condition link opens the terms screen with type 2, the conditions page.
        privacy.findViewById(R.id.txt_condition).performClick();
        assertEquals(2, nextStarted(privacy).getIntExtra("type", -1));
        server.stop();

        // A second server that answers every request with status "0" takes over; the next toggle
        // must end in the API error toast.
        HttpServer refusing = TestSupport.answerAll("{\"status\":\"0\"}");
        privacy.findViewById(R.id.switch_data).performClick();
        TestSupport.waitFor(() -> "Error in API. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        refusing.stop(0);

        // A fresh screen is toggled so its waiting dialog shows, then destroyed mid-request; the
        // dialog must be dismissed along with the screen.
        ActivityController<PrivacySettingActivity> leaving = Robolectric.buildActivity(PrivacySettingActivity.class,
                new Intent().putExtra("isShow", true)).setup();
        leaving.get().findViewById(R.id.switch_data).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        leaving.pause().stop().destroy();
        assertFalse(waiting.isShowing());
    }

    @Test
    public void firstRunPrivacyGoesOnToTheProtectionLevel() {
        // Without the isShow extra the screen runs in first-run mode: the condition link is hidden
        // and send leads on.
        PrivacySettingActivity privacy = start(PrivacySettingActivity.class, new Intent());
        assertEquals(View.GONE, privacy.findViewById(R.id.txt_condition).getVisibility());
        // Send records the intro as displayed and continues to the protection level.
        privacy.findViewById(R.id.btnSend).performClick();
        assertTrue(settings.isIntroPageDisplayed());
        assertEquals(".ui.activity.ProtectionLevelActivity", startedClass(privacy));
    }

    @Test
    public void protectionLevelChoices() {
        ProtectionLevelActivity level = start(ProtectionLevelActivity.class, new Intent());
        // The active and passive rows only start their setup screens; the no-protection row also
        // stores NO and posts a notification.
        level.findViewById(R.id.rlActiveProtection).performClick();
        assertEquals(".ui.activity.RightDecisionActivity", startedClass(level));
        level.findViewById(R.id.rlPassiveProtection).performClick();
        assertEquals(".ui.activity.ActionRequiredActivity", startedClass(level));
        level.findViewById(R.id.rlNoProtection).performClick();
        assertEquals("NO", settings.getProtectionType());
        assertEquals(".ui.activity.ReadyToGoActivity", startedClass(level));
        // The notification with id 1011 must carry the protection_none string as its body text.
        NotificationManager notifications = (NotificationManager) level.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(level.getString(R.string.protection_none),
                shadowOf(notifications).getNotification(1011).extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void readyToGoRecordsTheSetup() {
        ReadyToGoActivity ready = start(ReadyToGoActivity.class, new Intent());
        // With the intro flag alone the intro would go to the protection level, so reaching the
        // main screen here shows that get started recorded the rest of the setup.
        ready.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(".ui.activity.MainActivity", startedClass(ready));
        settings.setIntroPageDisplayed(true);
        IntroSecurityActivity intro = Robolectric.buildActivity(IntroSecurityActivity.class).setup().get();
        assertEquals(".ui.activity.MainActivity", startedClass(intro));
    }
}
