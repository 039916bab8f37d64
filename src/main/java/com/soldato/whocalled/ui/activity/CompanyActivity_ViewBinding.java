/*
 * ButterKnife view binding for CompanyActivity: the constructor finds each required view by id in
 * a source view and assigns it to the matching activity field. unbind() clears those fields.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldato.whocalled.R;

public class CompanyActivity_ViewBinding implements Unbinder {
  private CompanyActivity target;

  public CompanyActivity_ViewBinding(CompanyActivity target) {
    // With no source given, the activity's decor view is searched, so bind must run after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public CompanyActivity_ViewBinding(CompanyActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // name appears in that message.
    target.etComments = Utils.findRequiredViewAsType(source, R.id.etComments, "field 'etComments'", EditText.class);
    target.etCompanyName = Utils.findRequiredViewAsType(source, R.id.etCompanyName, "field 'etCompanyName'", EditText.class);
    target.tv_phone_no = Utils.findRequiredViewAsType(source, R.id.tv_phone_no, "field 'tv_phone_no'", TextView.class);
    target.btn_Compny = Utils.findRequiredViewAsType(source, R.id.btnCompny, "field 'btn_Compny'", Button.class);
    target.tvReportByTypeSubTitle = Utils.findRequiredViewAsType(source, R.id.tvReportByTypeSubTitle, "field 'tvReportByTypeSubTitle'", TextView.class);
    target.tvContactName = Utils.findRequiredViewAsType(source, R.id.tvContactName, "field 'tvContactName'", TextView.class);
    target.imgKeyboard = Utils.findRequiredViewAsType(source, R.id.imgKeyboard, "field 'imgKeyboard'", ImageView.class);
  }

  @Override
  public void unbind() {
    CompanyActivity target = this.target;
    // Unbinding twice throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etComments = null;
    target.etCompanyName = null;
    target.tv_phone_no = null;
    target.btn_Compny = null;
    target.tvReportByTypeSubTitle = null;
    target.tvContactName = null;
    target.imgKeyboard = null;
  }
}
