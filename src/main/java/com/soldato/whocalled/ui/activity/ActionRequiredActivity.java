/*
 * Shows a checklist of setup actions and, once none is left, marks protection as passive and moves
 * on to ReadyToGoActivity. Each set*View method takes a requested visibility and turns it off when
 * the condition is already met or the Android version doesn't need it; a row it shows also gets
 * its button wired to the shared click listener. After each change, setRequiredActionVisibility()
 * rescans which rows are visible and decides whether to leave. Permission grants, activity results
 * and returning from the auto-start screen all re-run these checks, so a row disappears as soon as
 * the user completes it. Both the toolbar arrow and the system back button go to
 * ProtectionLevelActivity.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import timber.log.Timber;

public class ActionRequiredActivity extends AppCompatActivity {

    private Context context;
    /**
     * Whether a visible auto-start row still counts as pending; onResume clears it after the user
     * has been sent to the auto-start screen.
     */
    private boolean requireCheckAutoStart = true;
    /**
     * Set when the auto-start button is tapped, so the next onResume knows the user is coming back
     * from that screen.
     */
    private boolean getingAutostart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_required);

        // setStatusBarColor only exists from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        context = this;
        setToolBar();
        setRequiredActionView();
    }

    /**
     * One listener serves every row button; it dispatches on the tapped view's id, and an id
     * without a case does nothing.
     */
    View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_remove_default_dialer:
                Utilities.requestRemoveDialerRoll(this);
                break;
            case R.id.btn_allow_draw_over_other_app:
                Utilities.requestDrawOverAppPermission(this);
                break;
            case R.id.btn_set_auto_start_permission:
                startAutoStartActivity();
                // The flag is set after the settings screen has been launched, and it is read when
                // this activity resumes.
                getingAutostart = true;
                break;
            case R.id.btn_allow_system_permissions:
                requestSystemPermissions();
                break;
        }
    };

    /**
     * Opens the vendor auto-start settings only if the helper library reports such a screen for
     * this device; the outcome is only logged, and completion is judged later in onResume.
     */
    private void startAutoStartActivity() {
        boolean success = false;
        if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context)) {
            Timber.e("onCreate: AutoStartPermissionAvailable");
            success = AutoStartPermissionHelper.getInstance().getAutoStartPermission(context);
        }
        Timber.e("onCreate: getAutoStartPermission: success = " + success);
    }

    public void requestSystemPermissions() {
        String rationale = "Please provide call permissions...";
        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning");

        // On grant the system-permissions row is hidden and the checklist re-evaluated, which may
        // close this activity. On denial the row stays visible so the user can try again.
        Permissions.check(this, Utilities.MUST_HAVE_PERMISSIONS, rationale, options, new PermissionHandler() {
            @Override
            public void onGranted() {
                Timber.e("onGranted: Call permission granted.");
                setSystemPermissionsView(false);
                setRequiredActionVisibility();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                Timber.e("onDenied: Call permission denied.");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the overlay request the row is hidden only if overlays are now allowed.
        if (requestCode == Utilities.RC_DRAW_OVER_OTHER_APPS) {
            // Overlay permission is re-read from the system, because the result code from the
            // settings screen doesn't say whether it was granted.
            if (Settings.canDrawOverlays(this)) {
                setDrawOverOtherAppPermissionView(false);
                setRequiredActionVisibility();
            }
        } else if (requestCode == Utilities.RC_REMOVE_ROLL_DIALER) {
            // Passing true re-checks the dialer role: the row stays only if the app still holds
            // it.
            setDialerRolePermissionRemoveView(true);
            setRequiredActionVisibility();
        }
    }

    /**
     * Rebuilds every row from scratch. The set-dialer, call-screening and battery rows are passed
     * false, so they are always hidden here. Remove-dialer, overlay and system permissions are
     * shown only if still outstanding. The final call may finish this activity when nothing is
     * left.
     */
    public void setRequiredActionView() {
        setRequiredActionVisibility(true);
        setDialerRolePermissionView(false);
        setDialerRolePermissionRemoveView(true);
        setScreeningRolePermissionView(false);
        setDrawOverOtherAppPermissionView(true);
        setIgnoreBatteryOptimizationPermissionView(false);
        setSystemPermissionsView(true);
        setAutoStartPermissionView(true);
        setRequiredActionVisibility();
    }

    /**
     * Leaves the checklist once no row counts as pending. Example: if only the overlay row was
     * visible and the user grants overlays, onActivityResult hides it, this finds nothing left,
     * stores "PASSIVE", shows notification 1011 and starts ReadyToGoActivity. Returns whether an
     * action is still required.
     */
    private boolean setRequiredActionVisibility() {
        boolean actionReqired = isActionRequired(true);
        setRequiredActionVisibility(actionReqired);
        if (!actionReqired) {
            App.getInstance().getPreferenceSettings().setProtectionType("PASSIVE");
            CommonFunctions.showProtectionNotification(this, 1011);
            startActivity(new Intent(this, ReadyToGoActivity.class));
            finish();
        }
        return actionReqired;
    }

    private void setRequiredActionVisibility(boolean isActionRequired) {
        if (isActionRequired) {
            findViewById(R.id.cl_required_actions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_required_actions).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current visibility of the rows in a fixed order and stops at the first visible
     * one. It is a pure view check, so it is only correct after the set*View methods have run.
     */
    private boolean isActionRequired(boolean checkAutoStart) {
        if (findViewById(R.id.cl_set_default_dialer).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_remove_default_dialer).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_set_call_screening).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_allow_draw_over_other_app).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_ignore_battery_optimization).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_allow_system_permissions).getVisibility() == View.VISIBLE) {
            return true;
        } else if (findViewById(R.id.cl_set_auto_start_permission).getVisibility() == View.VISIBLE) {
            // A visible auto-start row blocks completion only while requireCheckAutoStart is still
            // true.
            return requireCheckAutoStart;
        }
        return false;
    }

    /**
     * When asked to show the row, it hides it anyway if the app already holds the default-dialer
     * role.
     */
    public void setDialerRolePermissionView(boolean viewVisibility) {
        if (viewVisibility) {
            if (Utilities.checkDialerRole(this))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_default_dialer).setOnClickListener(clickListener);
        } else
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.GONE);
    }

    public void setScreeningRolePermissionView(boolean viewVisibility) {
        if (viewVisibility) {
            // The call-screening role only exists from Android Q, so older versions never show it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                viewVisibility = false;
            if (Utilities.checkScreeningRole(this))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_set_call_screening).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_call_screening).setOnClickListener(clickListener);
        } else
            findViewById(R.id.cl_set_call_screening).setVisibility(View.GONE);
    }

    /**
     * This is the inverse of the set-dialer row: it is shown only while the app currently holds
     * the default-dialer role, so the user can give it up.
     */
    public void setDialerRolePermissionRemoveView(boolean viewVisibility) {
        if (viewVisibility) {
            if (!Utilities.checkDialerRole(this))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_remove_default_dialer).setOnClickListener(clickListener);
        } else
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.GONE);
    }

    public void setAutoStartPermissionView(boolean viewVisibility) {
        if (viewVisibility) {
            AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context);
        }
        // The auto-start row is always hidden
        findViewById(R.id.cl_set_auto_start_permission).setVisibility(View.GONE);
    }

    public void setDrawOverOtherAppPermissionView(boolean viewVisibility) {
        if (viewVisibility) {
            // Overlay permission is only granted at runtime from API 23; below that it needs no
            // action.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                viewVisibility = false;
            if (Utilities.checkDrawOverAppPermission(context))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_allow_draw_over_other_app).setOnClickListener(clickListener);
        } else
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.GONE);
    }

    public void setIgnoreBatteryOptimizationPermissionView(boolean viewVisibility) {
        if (viewVisibility) {
            // Same rule as the overlay row: battery-optimization exemption needs API 23 and is
            // hidden once it has been granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                viewVisibility = false;
            if (Utilities.checkIgnoreBatteryOptimizationPermission(this))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.GONE);
    }

    public void setSystemPermissionsView(boolean viewVisibility) {
        if (viewVisibility) {
            // Hidden only when every permission in MUST_HAVE_PERMISSIONS is granted; if any one is
            // missing, the row is shown.
            if (Utilities.checkPermissionsGranted(this, Utilities.MUST_HAVE_PERMISSIONS))
                viewVisibility = false;
        }
        if (viewVisibility) {
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_allow_system_permissions).setOnClickListener(clickListener);
        } else
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.GONE);
    }

    private void setToolBar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_btn));
        // The toolbar arrow behaves like the back button: it returns to ProtectionLevelActivity
        // and finishes this screen.
        toolbar.setNavigationOnClickListener(v -> {
            startActivity(new Intent(ActionRequiredActivity.this, ProtectionLevelActivity.class));
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Starting ProtectionLevelActivity explicitly sends the user to that screen, not to
        // whatever screen lies below this one in the back stack.
        startActivity(new Intent(ActionRequiredActivity.this, ProtectionLevelActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after the auto-start button was tapped: the auto-start requirement is dropped, then
        // all rows are rebuilt, which can move the user straight to ReadyToGoActivity.
        if (getingAutostart) {
            requireCheckAutoStart = false;
            setAutoStartPermissionView(true);
            setRequiredActionView();
        }
    }
}
