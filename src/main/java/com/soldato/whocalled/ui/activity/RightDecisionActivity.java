/*
 * Setup screen that lists the steps still needed before protection is switched on.
 * setRequiredActionView asks for only the default-dialer row and the call-screening row, each
 * shown only when its role is not yet held, and forces the other rows hidden. The visibility of
 * these rows is the only state: isActionRequired reads it, and when no row is visible the
 * protection type is saved as "ACTIVE", a notification is shown and ReadyToGoActivity replaces
 * this screen. The row buttons request a role, and onActivityResult hides the matching row on
 * RESULT_OK and checks again. Back and toolbar navigation return to ProtectionLevelActivity.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

public class RightDecisionActivity extends AppCompatActivity {

    /**
     * Holds this activity for the auto-start and draw-over checks.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_right_decision);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        context = this;
        setToolBar();
        setRequiredActionView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utilities.RC_ROLL_DIALER) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the row is hidden without checking the role again, and the
                // follow-up check may then finish the screen.
                setDialerRolePermissionView(false);
                setRequiredActionVisibility();
            }
        } else if (requestCode == Utilities.RC_ROLL_CALL_SCREENING) {
            if (resultCode == RESULT_OK) {
                setScreeningRolePermissionView(false);
                setRequiredActionVisibility();
            }
        }
    }

    /**
     * Passing true asks for a row to be shown if its check fails, and passing false forces it
     * hidden. The container is first made visible, and the closing call then hides it, or leaves
     * the screen, once every row is set.
     */
    public void setRequiredActionView() {
        setRequiredActionVisibility(true);
        setDialerRolePermissionView(true);
        setDialerRolePermissionRemoveView(false);
        setScreeningRolePermissionView(true);
        setDrawOverOtherAppPermissionView(false);
        setIgnoreBatteryOptimizationPermissionView(false);
        setSystemPermissionsView(false);
        setAutoStartPermissionView(false);
        setRequiredActionVisibility();
    }

    /**
     * Returns whether any step remains. When none does, it saves the protection type, shows the
     * notification, starts ReadyToGoActivity and finishes this activity.
     */
    private boolean setRequiredActionVisibility() {
        // Passing true means a visible auto-start row also counts as a pending step.
        boolean actionRequired = isActionRequired(true);
        setRequiredActionVisibility(actionRequired);

        if (!actionRequired) {
            App.getInstance().getPreferenceSettings().setProtectionType("ACTIVE");
            CommonFunctions.showProtectionNotification(this, 1011);
            startActivity(new Intent(this, ReadyToGoActivity.class));
            finish();
        }
        return actionRequired;
    }

    /**
     * Shared by the dialer and screening buttons; which role is requested depends on the clicked
     * view's id.
     */
    View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_set_default_dialer:
                Utilities.requestDialerRole(this);
                break;
            case R.id.btn_set_call_screening:
                Utilities.requestScreeningRole(this);
                break;
            default:
                break;
        }
    };

    private void setRequiredActionVisibility(boolean visible) {
        if (visible) {
            findViewById(R.id.cl_required_actions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_required_actions).setVisibility(View.GONE);
        }
    }

    /**
     * Returns true as soon as any required-action row is visible. The auto-start row counts only
     * when the flag is true; for example, if only that row is visible and the flag is false, the
     * result is false.
     */
    private boolean isActionRequired(boolean isIgnoreBatteryOptimizationRequired) {
        if (findViewById(R.id.cl_set_default_dialer).getVisibility() == View.VISIBLE) return true;
        if (findViewById(R.id.cl_remove_default_dialer).getVisibility() == View.VISIBLE)
            return true;
        if (findViewById(R.id.cl_set_call_screening).getVisibility() == View.VISIBLE) return true;
        if (findViewById(R.id.cl_allow_draw_over_other_app).getVisibility() == View.VISIBLE)
            return true;
        if (findViewById(R.id.cl_ignore_battery_optimization).getVisibility() == View.VISIBLE)
            return true;
        if (findViewById(R.id.cl_allow_system_permissions).getVisibility() == View.VISIBLE)
            return true;
        return findViewById(R.id.cl_set_auto_start_permission).getVisibility() == View.VISIBLE &&
                isIgnoreBatteryOptimizationRequired;
    }

    public void setDialerRolePermissionView(boolean isDefaultDialer) {
        // The row is shown only when it is requested and the app does not hold the dialer role,
        // and its click listener is attached only then.
        if (isDefaultDialer && !Utilities.checkDialerRole(this)) {
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_default_dialer).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.GONE);
        }
    }

    public void setScreeningRolePermissionView(boolean isDefaultCallScreener) {
        if (isDefaultCallScreener) {
            // Call screening is only offered on Android 10 (Q) and above, and only while the role
            // is not already held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                isDefaultCallScreener = false;
            }
            if (Utilities.checkScreeningRole(this)) {
                isDefaultCallScreener = false;
            }
        }
        if (isDefaultCallScreener) {
            findViewById(R.id.cl_set_call_screening).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_call_screening).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.cl_set_call_screening).setVisibility(View.GONE);
        }
    }

    public void setDialerRolePermissionRemoveView(boolean isRemoveDefaultDialerRoleRequired) {
        // This is the opposite of the set-dialer condition: the row appears only when it is
        // requested and the app currently holds the dialer role.
        if (isRemoveDefaultDialerRoleRequired && Utilities.checkDialerRole(this)) {
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.GONE);
        }
    }

    public void setAutoStartPermissionView(boolean isAutoStartPermissionSet) {
        // The row is shown only when it is requested and the auto-start helper reports that such a
        // setting exists on this device.
        if (isAutoStartPermissionSet && AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context)) {
            findViewById(R.id.cl_set_auto_start_permission).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_set_auto_start_permission).setVisibility(View.GONE);
        }
    }

    public void setDrawOverOtherAppPermissionView(boolean isDrawOverOtherAppEnabled) {
        if (isDrawOverOtherAppEnabled) {
            // The overlay row is shown only on Android 6 (M) and above, and only while that
            // permission is not granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                isDrawOverOtherAppEnabled = false;
            }
            if (Utilities.checkDrawOverAppPermission(context)) {
                isDrawOverOtherAppEnabled = false;
            }
        }
        if (isDrawOverOtherAppEnabled) {
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.GONE);
        }
    }

    public void setIgnoreBatteryOptimizationPermissionView(boolean isBatteryOptimizationRequired) {
        if (isBatteryOptimizationRequired) {
            // As with the overlay row, this needs Android 6 (M) or above and is shown only while
            // the app is not yet exempt from battery optimization.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                isBatteryOptimizationRequired = false;
            }
            if (Utilities.checkIgnoreBatteryOptimizationPermission(this)) {
                isBatteryOptimizationRequired = false;
            }
        }
        if (isBatteryOptimizationRequired) {
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.GONE);
        }
    }

    public void setSystemPermissionsView(boolean isSystemPermission) {
        if (isSystemPermission) {
            // When requested, the row shows only if checkPermissionsGranted reports that
            // MUST_HAVE_PERMISSIONS are not granted.
            isSystemPermission = !Utilities.checkPermissionsGranted(this, Utilities.MUST_HAVE_PERMISSIONS);
        }
        if (isSystemPermission) {
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity, and ProtectionLevelActivity is then
        // started in its place.
        super.onBackPressed();
        startActivity(new Intent(RightDecisionActivity.this, ProtectionLevelActivity.class));
        finish();
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_btn));
        // Toolbar navigation leads to the same place as the back button.
        toolbar.setNavigationOnClickListener(view -> {
            startActivity(new Intent(RightDecisionActivity.this, ProtectionLevelActivity.class));
            finish();
        });
    }
}
