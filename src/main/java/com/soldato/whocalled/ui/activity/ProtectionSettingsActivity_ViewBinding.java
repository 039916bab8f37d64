/*
 * Fills the activity's twelve view fields from a view hierarchy and clears them again on unbind.
 * Every lookup is required: a missing id or a view of the wrong class fails at once, and the
 * message names the field. The activity declares these fields without an access modifier so that
 * this class, in the same package, can assign them directly.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldato.whocalled.R;

public class ProtectionSettingsActivity_ViewBinding implements Unbinder {
  private ProtectionSettingsActivity target;

  /**
   * Uses the window's decor view as the source. The content view must already be set, which is why
   * onCreate binds only after setContentView.
   */
  public ProtectionSettingsActivity_ViewBinding(ProtectionSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ProtectionSettingsActivity_ViewBinding(ProtectionSettingsActivity target, View source) {
    this.target = target;

    target.rgProtectionType = Utils.findRequiredViewAsType(source, R.id.rg_protection_type, "field 'rgProtectionType'", RadioGroup.class);
    target.btnAllowDrawOverOtherApp = Utils.findRequiredViewAsType(source, R.id.btn_allow_draw_over_other_app, "field 'btnAllowDrawOverOtherApp'", TextView.class);
    target.btnIgnoreBatteryOptimization = Utils.findRequiredViewAsType(source, R.id.btn_ignore_battery_optimization, "field 'btnIgnoreBatteryOptimization'", TextView.class);
    target.btnAllowSystemPermissions = Utils.findRequiredViewAsType(source, R.id.btn_allow_system_permissions, "field 'btnAllowSystemPermissions'", TextView.class);
    target.btnSetDefaultDialer = Utils.findRequiredViewAsType(source, R.id.btn_set_default_dialer, "field 'btnSetDefaultDialer'", TextView.class);
    target.btnRemoveDefaultDialer = Utils.findRequiredViewAsType(source, R.id.btn_remove_default_dialer, "field 'btnRemoveDefaultDialer'", TextView.class);
    target.btnSetCallScreening = Utils.findRequiredViewAsType(source, R.id.btn_set_call_screening, "field 'btnSetCallScreening'", TextView.class);
    target.btnSetAutoStartPermission = Utils.findRequiredViewAsType(source, R.id.btn_set_auto_start_permission, "field 'btnSetAutoStartPermission'", TextView.class);
    target.ivInfoProtection = Utils.findRequiredViewAsType(source, R.id.iv_protection_about, "field 'ivInfoProtection'", ImageView.class);
    target.ivInfoActive = Utils.findRequiredViewAsType(source, R.id.iv_protection_active_about, "field 'ivInfoActive'", ImageView.class);
    target.ivInfoPassive = Utils.findRequiredViewAsType(source, R.id.iv_protection_passive_about, "field 'ivInfoPassive'", ImageView.class);
    target.ivInfoNo = Utils.findRequiredViewAsType(source, R.id.iv_protection_no_about, "field 'ivInfoNo'", ImageView.class);
  }

  /**
   * The target is cleared first, so a second unbind throws instead of running twice. Each view
   * reference is then dropped so the activity no longer holds it.
   */
  @Override
  public void unbind() {
    ProtectionSettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rgProtectionType = null;
    target.btnAllowDrawOverOtherApp = null;
    target.btnIgnoreBatteryOptimization = null;
    target.btnAllowSystemPermissions = null;
    target.btnSetDefaultDialer = null;
    target.btnRemoveDefaultDialer = null;
    target.btnSetCallScreening = null;
    target.btnSetAutoStartPermission = null;
    target.ivInfoProtection = null;
    target.ivInfoActive = null;
    target.ivInfoPassive = null;
    target.ivInfoNo = null;
  }
}
