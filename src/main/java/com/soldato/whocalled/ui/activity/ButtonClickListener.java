/*
 * Forwards the clicked button's tag, which must be a String, to
 * BlockUserNewActivity.updateButtonState as the chosen category id.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.Button;

class ButtonClickListener implements View.OnClickListener {
  final BlockUserNewActivity activity;
  final Button button;

  ButtonClickListener(BlockUserNewActivity activity, Button button) {
    this.activity = activity;
    this.button = button;
  }

  @Override public void onClick(View view) {
    activity.updateButtonState((String)button.getTag());
  }
}
