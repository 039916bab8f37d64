/*
 * Connects BlockUserActivity's three annotated text views to its layout. The one-argument
 * constructor searches the window's decor view, and each lookup requires a view with that id and
 * type. unbind nulls the three fields and can succeed only once.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldato.whocalled.R;

public class BlockUserActivity_ViewBinding implements Unbinder {
  private BlockUserActivity target;

  public BlockUserActivity_ViewBinding(BlockUserActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BlockUserActivity_ViewBinding(BlockUserActivity target, View source) {
    this.target = target;

    target.tv_phone_no = Utils.findRequiredViewAsType(source, R.id.tv_phone_no, "field 'tv_phone_no'", TextView.class);
    target.tvContactName = Utils.findRequiredViewAsType(source, R.id.tvContactName, "field 'tvContactName'", TextView.class);
    target.tvReportByTypeSubTitle = Utils.findRequiredViewAsType(source, R.id.tvReportByTypeSubTitle, "field 'tvReportByTypeSubTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    BlockUserActivity target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_phone_no = null;
    target.tvContactName = null;
    target.tvReportByTypeSubTitle = null;
  }
}
