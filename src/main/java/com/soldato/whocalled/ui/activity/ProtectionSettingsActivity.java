/*
 * Lets the user pick an active, passive or no protection level and walks them through the system
 * roles and permissions that level needs before it can be saved. The radio group's listener
 * records the choice in selectedProtection, rebuilds a block of action rows listing what is still
 * missing, and shows a confirm button when the choice differs from the stored preference. The
 * visibility of those rows is the shared state: isActionRequired reads it back, and the confirm
 * handler refuses to save while any row other than auto-start is visible. Button clicks open
 * system screens, and onActivityResult and the permission callback re-check the matching row and
 * re-evaluate the block.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.dialog.InfoDialogFragment;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import timber.log.Timber;

public class ProtectionSettingsActivity extends AppCompatActivity {

    @BindView(R.id.rg_protection_type)
    RadioGroup rgProtectionType;

    @BindView(R.id.btn_allow_draw_over_other_app)
    TextView btnAllowDrawOverOtherApp;

    @BindView(R.id.btn_ignore_battery_optimization)
    TextView btnIgnoreBatteryOptimization;

    @BindView(R.id.btn_allow_system_permissions)
    TextView btnAllowSystemPermissions;

    @BindView(R.id.btn_set_default_dialer)
    TextView btnSetDefaultDialer;

    @BindView(R.id.btn_remove_default_dialer)
    TextView btnRemoveDefaultDialer;

    @BindView(R.id.btn_set_call_screening)
    TextView btnSetCallScreening;

    @BindView(R.id.btn_set_auto_start_permission)
    TextView btnSetAutoStartPermission;

    @BindView(R.id.iv_protection_about)
    ImageView ivInfoProtection;

    @BindView(R.id.iv_protection_active_about)
    ImageView ivInfoActive;

    @BindView(R.id.iv_protection_passive_about)
    ImageView ivInfoPassive;

    @BindView(R.id.iv_protection_no_about)
    ImageView ivInfoNo;

    Toolbar toolbar;

    /**
     * Holds the level being edited. setSelectedView fills it from preferences, and the radio
     * listener replaces it with "ACTIVE", "PASSIVE" or "NO". It is null before either runs, and
     * setRequiredActionView treats null as "hide the whole block".
     */
    private String selectedProtection = null;

    /**
     * Rows are recomputed before the confirm button because the button's handler decides from row
     * visibility whether a save may go ahead. An id outside the three cases leaves
     * selectedProtection unchanged but still refreshes both views.
     */
    RadioGroup.OnCheckedChangeListener protectionTypeChangeListener = (radioGroup, checkedId) -> {
        switch (checkedId) {
            case R.id.rb_protection_active:
                selectedProtection = "ACTIVE";
                Timber.e("selected protection level is Active");
                break;
            case R.id.rb_protection_passive:
                selectedProtection = "PASSIVE";
                Timber.e("selected protection level is Passive");
                break;
            case R.id.rb_protection_no:
                selectedProtection = "NO";
                Timber.e("selected protection level is No");
                break;
        }

        setRequiredActionView();
        setConfirmationView();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before setToolBar and ButterKnife.bind, since both look up
        // views in it.
        setContentView(R.layout.activity_protection_settings);
        setToolBar();
        ButterKnife.bind(this);
        // The listener is attached before setSelectedView runs. When checking the stored level
        // changes the selection, the listener fires and builds the initial rows and confirm
        // button.
        rgProtectionType.setOnCheckedChangeListener(protectionTypeChangeListener);

        btnAllowDrawOverOtherApp.setOnClickListener(clickListener);
        btnAllowSystemPermissions.setOnClickListener(clickListener);
        btnSetCallScreening.setOnClickListener(clickListener);
        btnSetDefaultDialer.setOnClickListener(clickListener);
        btnRemoveDefaultDialer.setOnClickListener(clickListener);
        btnIgnoreBatteryOptimization.setOnClickListener(clickListener);
        btnSetAutoStartPermission.setOnClickListener(clickListener);

        ivInfoProtection.setOnClickListener(infoClickListener);
        ivInfoActive.setOnClickListener(infoClickListener);
        ivInfoPassive.setOnClickListener(infoClickListener);
        ivInfoNo.setOnClickListener(infoClickListener);

        setSelectedView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setToolBar arrives as android.R.id.home and simply closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each button id dispatches to a request helper. The rows these requests concern are
     * re-checked in onActivityResult under the matching request codes, or in the permission
     * callback for system permissions.
     */
    View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.btn_allow_draw_over_other_app:
                Utilities.requestDrawOverAppPermission(ProtectionSettingsActivity.this);
                break;
            case R.id.btn_ignore_battery_optimization:
                Utilities.requestIgnoreBatteryOptimizationsPermission(ProtectionSettingsActivity.this);
                break;
            case R.id.btn_allow_system_permissions:
                requestSystemPermissions();
                break;
            case R.id.btn_set_default_dialer:
                Utilities.requestDialerRole(ProtectionSettingsActivity.this);
                break;
            case R.id.btn_set_call_screening:
                Utilities.requestScreeningRole(ProtectionSettingsActivity.this);
                break;
            case R.id.btn_remove_default_dialer:
                Utilities.requestRemoveDialerRoll(ProtectionSettingsActivity.this);
                break;
            case R.id.btn_set_auto_start_permission:
                // No activity result is handled for auto-start, so the row and the block are
                // refreshed right after launching the screen rather than on return.
                startAutoStartActivity();
                setAutoStartPermissionView(true);
                setRequiredActionView();
                break;
        }
    };

    /**
     * The same key selects the dialog's content and is also used as its fragment tag.
     * "INFO_PROTECTION" belongs to the general help icon, and the other keys match the level
     * names.
     */
    View.OnClickListener infoClickListener = v -> {
        switch (v.getId()) {
            case R.id.iv_protection_about:
                showInfoDialog("INFO_PROTECTION");
                break;
            case R.id.iv_protection_active_about:
                showInfoDialog("ACTIVE");
                break;
            case R.id.iv_protection_passive_about:
                showInfoDialog("PASSIVE");
                break;
            case R.id.iv_protection_no_about:
                showInfoDialog("NO");
                break;
        }
    };

    /**
     * For example, a stored "PASSIVE" checks rb_protection_passive, which fires the listener. A
     * stored value matching none of the three leaves viewId at 0, so nothing is checked and only
     * selectedProtection holds the stored string.
     */
    public void setSelectedView() {
        selectedProtection = App.getInstance().getPreferenceSettings().getProtectionType();
        int viewId = 0;

        if (selectedProtection.equals("ACTIVE")) {
            viewId = R.id.rb_protection_active;
        } else if (selectedProtection.equals("PASSIVE")) {
            viewId = R.id.rb_protection_passive;
        } else if (selectedProtection.equals("NO")) {
            viewId = R.id.rb_protection_no;
        }

        // Resource ids are positive, so 0 serves as "no match".
        if (viewId > 0) {
            rgProtectionType.check(viewId);
        }
    }

    void showInfoDialog(String type) {
        // Using the key as the tag lets the fragment manager tell the four dialogs apart.
        new InfoDialogFragment(type).show(getSupportFragmentManager(), type);
    }

    // region setRequired action view

    public void setRequiredActionView() {

        // With no level chosen yet, the whole block is hidden and no row is touched.
        if (selectedProtection == null) {
            setRequiredActionVisibility(false);
            return;
        }

        // The block is shown provisionally. The closing call in each branch hides it again if
        // every row ends up hidden.
        setRequiredActionVisibility(true);

        // Each level asks for a fixed set of rows, and each row setter hides its row when the need
        // is already met or the OS is too old, so only unmet needs remain. Active asks for the
        // dialer role and call screening. Passive asks for dialer removal, overlay drawing, the
        // must-have permissions and auto-start. Any other level asks only for dialer removal.
        if (selectedProtection.equals("ACTIVE")) {
            setDialerRolePermissionView(true);
            setDialerRolePermissionRemoveView(false);
            setScreeningRolePermissionView(true);
            setDrawOverOtherAppPermissionView(false);
            setIgnoreBatteryOptimizationPermissionView(false);
            setSystemPermissionsView(false);
            setAutoStartPermissionView(false);
            setRequiredActionVisibility();
        } else if (selectedProtection.equals("PASSIVE")) {
            setDialerRolePermissionView(false);
            setDialerRolePermissionRemoveView(true);
            setScreeningRolePermissionView(false);
            setDrawOverOtherAppPermissionView(true);
            setIgnoreBatteryOptimizationPermissionView(false);
            setSystemPermissionsView(true);
            setAutoStartPermissionView(true);
            setRequiredActionVisibility();
        } else {
            setDialerRolePermissionView(false);
            setDialerRolePermissionRemoveView(true);
            setScreeningRolePermissionView(false);
            setDrawOverOtherAppPermissionView(false);
            setIgnoreBatteryOptimizationPermissionView(false);
            setSystemPermissionsView(false);
            setAutoStartPermissionView(false);
            setRequiredActionVisibility();
        }
    }

    /**
     * Re-derives the block from current row visibility, counting the auto-start row, and returns
     * whether any row is visible. When nothing is left to do it also refreshes the confirm button,
     * so granting the last permission can reveal it.
     */
    private boolean setRequiredActionVisibility () {
        boolean isActionRequired = isActionRequired(true);
        setRequiredActionVisibility(isActionRequired);
        if (!isActionRequired) {
            setConfirmationView();
        }
        return isActionRequired;
    }

    private void setRequiredActionVisibility (boolean b) {
        if (b) {
            findViewById(R.id.cl_required_actions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_required_actions).setVisibility(View.GONE);
        }
    }

    /**
     * Checks the rows in a fixed order and returns at the first visible one. The flag decides
     * whether the auto-start row counts, and the confirm handler passes false so that row never
     * blocks a save.
     */
    private boolean isActionRequired (boolean include_auto_start) {
        if (findViewById(R.id.cl_set_default_dialer).getVisibility() == View.VISIBLE) {
            return true;
        }
        if (findViewById(R.id.cl_remove_default_dialer).getVisibility() == View.VISIBLE) {
            return true;
        }
        if (findViewById(R.id.cl_set_call_screening).getVisibility() == View.VISIBLE) {
            return true;
        }
        if (findViewById(R.id.cl_allow_draw_over_other_app).getVisibility() == View.VISIBLE) {
            return true;
        }
        if (findViewById(R.id.cl_ignore_battery_optimization).getVisibility() == View.VISIBLE) {
            return true;
        }
        if (findViewById(R.id.cl_allow_system_permissions).getVisibility() == View.VISIBLE) {
            return true;
        }

        if (include_auto_start) {
            return findViewById(R.id.cl_set_auto_start_permission).getVisibility() == View.VISIBLE;
        }

        return false;
    }

    /**
     * A request is dropped when the app already holds the dialer role. Passing false therefore
     * always hides the row, and true shows it only while the role is missing.
     */
    public void setDialerRolePermissionView(boolean b) {
        if (b && Utilities.checkDialerRole(ProtectionSettingsActivity.this)) {
            b = false;
        }

        if (b) {
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_set_default_dialer).setVisibility(View.GONE);
        }
    }

    /**
     * The test is the inverse: the remove row appears only while the app still holds the dialer
     * role.
     */
    public void setDialerRolePermissionRemoveView(boolean b) {
        if (b && !Utilities.checkDialerRole(ProtectionSettingsActivity.this)) {
            b = false;
        }

        if (b) {
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_remove_default_dialer).setVisibility(View.GONE);
        }
    }

    /**
     * Call screening role requests need Android 10 (Q). On older systems, or when the role is
     * already held, the row stays hidden.
     */
    public void setScreeningRolePermissionView(boolean b) {
        if (b) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                b = false;
            }
            if (Utilities.checkScreeningRole(ProtectionSettingsActivity.this)) {
                b = false;
            }
        }

        if (b) {
            findViewById(R.id.cl_set_call_screening).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_set_call_screening).setVisibility(View.GONE);
        }
    }

    public void setAutoStartPermissionView(boolean b) {
        if (b) {
            AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this);
        }
        // the auto start row is always hidden
        findViewById(R.id.cl_set_auto_start_permission).setVisibility(View.GONE);

    }

    /**
     * Overlay drawing is a runtime grant only from Android 6.0 (M). Below that, or once it is
     * granted, the row is hidden.
     */
    public void setDrawOverOtherAppPermissionView(boolean b) {
        if (b) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                b = false;
            }
            if (Utilities.checkDrawOverAppPermission(ProtectionSettingsActivity.this)) {
                b = false;
            }
        }

        if (b) {
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_allow_draw_over_other_app).setVisibility(View.GONE);
        }
    }

    /**
     * The same version and grant rule applies to the battery optimization exemption.
     * setRequiredActionView always passes false here, so the row shows only after onActivityResult
     * re-checks it with true.
     */
    public void setIgnoreBatteryOptimizationPermissionView(boolean b) {
        if (b) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                b = false;
            }
            if (Utilities.checkIgnoreBatteryOptimizationPermission(ProtectionSettingsActivity.this)) {
                b = false;
            }
        }

        if (b) {
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_ignore_battery_optimization).setVisibility(View.GONE);
        }
    }

    /**
     * The row stays visible while checkPermissionsGranted reports the MUST_HAVE_PERMISSIONS set as
     * not granted.
     */
    public void setSystemPermissionsView(boolean b) {
        if (b) {
            if (Utilities.checkPermissionsGranted(ProtectionSettingsActivity.this, Utilities.MUST_HAVE_PERMISSIONS)) {
                b = false;
            }
        }

        if (b) {
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_allow_system_permissions).setVisibility(View.GONE);
        }
    }

    public void requestSystemPermissions () {
        // A grant hides the row and checks the block again. A denial leaves it visible so the user
        // can try again.
        Permissions.check(ProtectionSettingsActivity.this, Utilities.MUST_HAVE_PERMISSIONS, "Please provide call permissions...", new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"),
                new PermissionHandler() {

                    @Override
                    public void onGranted() { // Permission granted
                        Timber.e("onGranted: Call permission granted.");
                        // Passing false hides the row without querying the permissions again.
                        setSystemPermissionsView(false);
                        setRequiredActionVisibility();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // permission denied
                        Timber.e("onDenied: Call permission denied.");
                    }
                });
    }

    // endregion

    public boolean isRequiredConfirmation() {
        // True when the edited level differs from the stored one and so still needs saving. For
        // example, with "ACTIVE" stored and passive selected, it returns true.
        return !selectedProtection.equals(App.getInstance().getPreferenceSettings().getProtectionType());
    }

    /**
     * Returns true when the button is shown. The click handler is rebound on every such call, so
     * it always saves the current selectedProtection.
     */
    public boolean setConfirmationView() {
        TextView button = findViewById(R.id.btn_confirm_changes);

        if (isRequiredConfirmation()) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                // The auto-start row is excluded, so only the other rows can block the save.
                if (!isActionRequired(false)) {
                    App.getInstance().getPreferenceSettings().setProtectionType(selectedProtection);
                    // After the save, stored and selected levels are equal, so this call hides the
                    // button and returns false, which triggers the protection notification with id
                    // 1011. Either way, the success toast follows.
                    if (!setConfirmationView()) {
                        CommonFunctions.showProtectionNotification(ProtectionSettingsActivity.this, 1011);
                    }
                    Toast.makeText(ProtectionSettingsActivity.this, "Protection type change successfully.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ProtectionSettingsActivity.this, "Please, perform require action to change protection type.", Toast.LENGTH_LONG).show();
                }
            });
            return true;
        } else {
            button.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Opens the device-specific auto-start screen only when the helper library reports that one
     * exists. The outcome is only logged, and nothing in the UI depends on it.
     */
    private void startAutoStartActivity() {
        boolean success = false;
        if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this)) {
            Timber.e("onCreate: AutoStartPermissionAvailable");
            success = AutoStartPermissionHelper.getInstance().getAutoStartPermission(this);
        }
        Timber.e("onCreate: getAutoStartPermission: success = " + success);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart only by request code.
        if (requestCode == Utilities.RC_ROLL_DIALER) {
            // A successful dialer-role request means the role is now held, so the set row is
            // hidden without checking again.
            if (resultCode == RESULT_OK) {
                setDialerRolePermissionView(false);
                setRequiredActionVisibility();
            } else {
                // On a failed or cancelled request while the level is not active, the set row is
                // hidden if the role is still missing. An active level keeps its row so the user
                // can retry.
                if (!selectedProtection.equals("ACTIVE")) {
                    boolean isDialerRoleGranted = Utilities.checkDialerRole(ProtectionSettingsActivity.this);
                    if (!isDialerRoleGranted) {
                        setDialerRolePermissionView(false);
                        setRequiredActionVisibility();
                    }
                }
            }
        } else if (requestCode == Utilities.RC_ROLL_CALL_SCREENING) {
            if (resultCode == RESULT_OK) {
                setScreeningRolePermissionView(false);
                setRequiredActionVisibility();
            }
        } else if (requestCode == Utilities.RC_DRAW_OVER_OTHER_APPS) {
            // The grant is read directly from Settings.canDrawOverlays rather than from the result
            // code.
            if (Settings.canDrawOverlays(this)) {
                setDrawOverOtherAppPermissionView(false);
                setRequiredActionVisibility();
            }
        } else if (requestCode == Utilities.RC_REMOVE_ROLL_DIALER) {
            // Passing true re-checks the role, so the remove row stays only if the app still holds
            // it.
            setDialerRolePermissionRemoveView(true);
            setRequiredActionVisibility();
        } else if (requestCode == Utilities.RC_IGNORE_BATTERY_OPTIMIZATIONS) {
            // This is the same re-check: the row shows only while the exemption is still missing
            // on Android 6.0 or later.
            setIgnoreBatteryOptimizationPermissionView(true);
            setRequiredActionVisibility();
        }
    }

    /**
     * The action bar title is blanked because the visible label goes into the layout's own
     * toolbar_title view. Enabling home-as-up produces the android.R.id.home item handled in
     * onOptionsItemSelected.
     */
    private void setToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setLabel("Protection Settings");
    }

    protected void setLabel(String text) {
        ((TextView)findViewById(R.id.toolbar_title)).setText(text);
    }
}
