/*
 * ButterKnife view binding for DetailActivity: the constructor looks up twelve required views by
 * id in a source view and assigns them to the activity's fields. unbind() clears the same twelve
 * fields. The field names do not always match the ids: mCallHistory, for example, comes from
 * recycler_view.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.soldato.whocalled.R;

public class DetailActivity_ViewBinding implements Unbinder {
  private DetailActivity target;

  public DetailActivity_ViewBinding(DetailActivity target) {
    // The decor view is used as the source, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public DetailActivity_ViewBinding(DetailActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the source or the view is not of the stated
    // class. The quoted field name identifies the failing binding in the message.
    target.mCallHistory = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mCallHistory'", RecyclerView.class);
    target.layoutNoData = Utils.findRequiredViewAsType(source, R.id.layoutNoData, "field 'layoutNoData'", ConstraintLayout.class);
    target.tvNoDataTitle = Utils.findRequiredViewAsType(source, R.id.tvNoDataTitle, "field 'tvNoDataTitle'", TextView.class);
    target.ivPic = Utils.findRequiredViewAsType(source, R.id.ivPic, "field 'ivPic'", ImageView.class);
    target.imgPlaceHolder = Utils.findRequiredViewAsType(source, R.id.imgPlaceHolder, "field 'imgPlaceHolder'", ImageView.class);
    target.imgRatingType = Utils.findRequiredViewAsType(source, R.id.imgRatingType, "field 'imgRatingType'", ImageView.class);
    target.llAbove = Utils.findRequiredViewAsType(source, R.id.llAbove, "field 'llAbove'", LinearLayout.class);
    target.layNormal = Utils.findRequiredViewAsType(source, R.id.layNormal, "field 'layNormal'", RelativeLayout.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.imgMoreOption = Utils.findRequiredViewAsType(source, R.id.imgMoreOption, "field 'imgMoreOption'", ImageView.class);
    target.tv_phone_no = Utils.findRequiredViewAsType(source, R.id.tv_phone_no, "field 'tv_phone_no'", TextView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
  }

  @Override
  public void unbind() {
    DetailActivity target = this.target;
    // A second unbind throws, because the first call cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field drops the activity's references to its views after unbinding.
    target.mCallHistory = null;
    target.layoutNoData = null;
    target.tvNoDataTitle = null;
    target.ivPic = null;
    target.imgPlaceHolder = null;
    target.imgRatingType = null;
    target.llAbove = null;
    target.layNormal = null;
    target.imgBack = null;
    target.imgMoreOption = null;
    target.tv_phone_no = null;
    target.tv_title = null;
  }
}
