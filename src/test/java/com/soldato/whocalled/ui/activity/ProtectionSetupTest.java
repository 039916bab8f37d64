/*
 * Robolectric tests for the screens that set up active or passive protection and for the settings
 * screen that changes the type later. Held roles come from the shadow RoleManager and overlay
 * permission from ShadowSettings. The test changes that state before feeding a result back,
 * because each screen rechecks the real state when the result arrives instead of trusting the
 * result code. The answer helper pairs each button click with the request it started, and
 * grantSystemPermissions completes the runtime permission round trip.
 */
package com.soldato.whocalled.ui.activity;

import static com.soldato.whocalled.TestSupport.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.soldato.whocalled.R;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectionSetupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceSettings settings = new PreferenceSettings(context);
    /**
     * Roles added to or removed from this shadow are what the screens see when they query the
     * RoleManager.
     */
    private final ShadowRoleManager roles = shadowOf(context.getSystemService(RoleManager.class));

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity activity, int row) {
        return activity.findViewById(row).getVisibility() == View.VISIBLE;
    }

    /**
     * The screen asked for something with this request code; the user's answer comes back.
     */
    private static void answer(Activity activity, int requestCode, int result) {
        // Takes the next started-for-result request off the shadow's queue, so each call consumes
        // one request and must follow the click that made it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Android answers a request started in a new task at once with RESULT_CANCELED.
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Delivers the result with no data intent to the activity's onActivityResult.
        shadowOf(activity).receiveResult(request.intent, result, null);
    }

    private void grantSystemPermissions(Activity activity) {
        activity.findViewById(R.id.btn_allow_system_permissions).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in MUST_HAVE_PERMISSIONS is granted before the callback, so a screen
        // that rechecks permissions finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Utilities.MUST_HAVE_PERMISSIONS);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    @Test
    public void activeProtectionAsksForEachMissingRole() {
        // Neither role is held at first, so both rows are shown.
        RightDecisionActivity screen = Robolectric.buildActivity(RightDecisionActivity.class).setup().get();
        assertTrue(shown(screen, R.id.cl_set_default_dialer));
        assertTrue(shown(screen, R.id.cl_set_call_screening));
        screen.findViewById(R.id.btn_set_default_dialer).performClick();
        // A cancelled answer while the role is still missing leaves the dialer row in place.
        answer(screen, 1003, Activity.RESULT_CANCELED);
        assertTrue(shown(screen, R.id.cl_set_default_dialer));
        screen.findViewById(R.id.btn_set_default_dialer).performClick();
        // The role is added before the OK answer, so the dialer row hides and only call screening
        // remains.
        roles.addHeldRole(RoleManager.ROLE_DIALER);
        answer(screen, 1003, Activity.RESULT_OK);
        assertTrue(!shown(screen, R.id.cl_set_default_dialer) && shown(screen, R.id.cl_set_call_screening));

        screen.findViewById(R.id.btn_set_call_screening).performClick();
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        answer(screen, 1004, Activity.RESULT_OK);
        // With both roles held the screen stores ACTIVE, opens the ready screen and finishes.
        assertEquals("ACTIVE", settings.getProtectionType());
        assertEquals(".ui.activity.ReadyToGoActivity", startedClass(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passiveProtectionNeedsItsActionsDone() {
        // Holding the dialer role and lacking overlay permission makes all three passive rows
        // appear.
        roles.addHeldRole(RoleManager.ROLE_DIALER);
        ShadowSettings.setCanDrawOverlays(false);
        ActionRequiredActivity screen = Robolectric.buildActivity(ActionRequiredActivity.class).setup().get();
        assertTrue(shown(screen, R.id.cl_remove_default_dialer));
        assertTrue(shown(screen, R.id.cl_allow_draw_over_other_app));
        assertTrue(shown(screen, R.id.cl_allow_system_permissions));

        screen.findViewById(R.id.btn_remove_default_dialer).performClick();
        // The role is removed before a cancelled answer and the row still hides, so the screen
        // goes by the role and not by the result code.
        roles.removeHeldRole(RoleManager.ROLE_DIALER);
        answer(screen, 1005, Activity.RESULT_CANCELED);
        assertTrue(!shown(screen, R.id.cl_remove_default_dialer));

        screen.findViewById(R.id.btn_allow_draw_over_other_app).performClick();
        // The same holds for the overlay: cancelled without permission keeps the row, cancelled
        // after granting hides it.
        answer(screen, 1001, Activity.RESULT_CANCELED);
        assertTrue(shown(screen, R.id.cl_allow_draw_over_other_app));
        screen.findViewById(R.id.btn_allow_draw_over_other_app).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        answer(screen, 1001, Activity.RESULT_CANCELED);
        assertTrue(!shown(screen, R.id.cl_allow_draw_over_other_app));

        // Granting system permissions removes the last missing action, which stores PASSIVE and
        // opens the ready screen.
        grantSystemPermissions(screen);
        assertEquals("PASSIVE", settings.getProtectionType());
        assertEquals(".ui.activity.ReadyToGoActivity", startedClass(screen));
    }

    @Test
    public void protectionSettingsConfirmOnlyWhenNothingIsMissing() {
        // The controller is kept so the screen can be recreated at the end.
        ActivityController<ProtectionSettingsActivity> controller = Robolectric.buildActivity(ProtectionSettingsActivity.class).setup();
        ProtectionSettingsActivity screen = controller.get();
        View confirm = screen.findViewById(R.id.btn_confirm_changes);
        // Confirm is hidden on open and again after a successful change.
        assertEquals(View.GONE, confirm.getVisibility());

        // Active shows the two role rows and hides the permissions row; confirming while they are
        // missing shows a warning and keeps the stored type NO.
        screen.findViewById(R.id.rb_protection_active).performClick();
        assertTrue(shown(screen, R.id.cl_set_default_dialer) && shown(screen, R.id.cl_set_call_screening));
        assertTrue(!shown(screen, R.id.cl_allow_system_permissions));
        confirm.performClick();
        assertEquals("Please, perform require action to change protection type.", ShadowToast.getTextOfLatestToast());
        assertEquals("NO", settings.getProtectionType());

        screen.findViewById(R.id.rb_protection_passive).performClick();
        assertTrue(shown(screen, R.id.cl_allow_system_permissions) && !shown(screen, R.id.cl_set_default_dialer));
        // Permissions and overlay are both granted here, so nothing is missing when confirm is
        // tapped and PASSIVE is stored.
        grantSystemPermissions(screen);
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.btn_allow_draw_over_other_app).performClick();
        answer(screen, 1001, Activity.RESULT_OK);
        confirm.performClick();
        assertEquals("Protection type change successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("PASSIVE", settings.getProtectionType());
        assertEquals(View.GONE, confirm.getVisibility());

        // The about icon shows an info dialog tagged with the type; idling commits the fragment
        // transaction, and recreating checks that the fragment manager restores it with the
        // passive text.
        screen.findViewById(R.id.iv_protection_passive_about).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PASSIVE");
        assertNotNull(info);
        assertEquals(screen.getString(R.string.passive_info),
                ((TextView) info.getDialog().findViewById(R.id.tv_info)).getText().toString());
    }
}
