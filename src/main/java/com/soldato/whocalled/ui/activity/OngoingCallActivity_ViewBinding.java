/*
 * Binds each view that OngoingCallActivity uses during a call into the activity's fields and wires
 * the click handlers, using Butter Knife's lookup helpers against one root view. The constructor
 * runs every lookup and listener registration in a single pass. unbind reverses that pass: it
 * clears each field it set on the activity and detaches each listener it attached. The private
 * view fields exist only so unbind can still reach the clickable views after the activity's own
 * fields are cleared. Call unbind at most once; a second call throws.
 */
package com.soldato.whocalled.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soldato.whocalled.R;

public class OngoingCallActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null, which is how a repeated unbind is detected.
   */
  private OngoingCallActivity target;

  /**
   * Each private view field holds a clickable view so unbind can remove its listener; the add-call
   * view has no matching activity field, so this binding holds its only reference.
   */
  private View viewIvClose;

  private View viewHoldButton;

  private View viewMuteButton;

  private View viewKeypadButton;

  private View viewSpeakerButton;

  private View viewCloseKeypad;

  private View viewBluetoothButton;

  private View viewAddCall;

  /**
   * Uses the window's decor view as the search root, so it must run after setContentView; before
   * that, the required lookups find nothing and throw.
   */
  public OngoingCallActivity_ViewBinding(OngoingCallActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: a missing id or a view of the wrong type throws
   * IllegalStateException, and the message includes the quoted description naming the field or
   * method that needed it. Lookups run in order, so a failure leaves the earlier fields already
   * assigned.
   */
  public OngoingCallActivity_ViewBinding(final OngoingCallActivity target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener, because the same instance is
    // cast for the field and also stored for unbind.
    View view;
    target.mStatusText = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'mStatusText'", TextView.class);
    target.mCallerText = Utils.findRequiredViewAsType(source, R.id.text_caller, "field 'mCallerText'", TextView.class);
    target.mCallerNumber = Utils.findRequiredViewAsType(source, R.id.text_caller_number, "field 'mCallerNumber'", TextView.class);
    target.imgSimType = Utils.findRequiredViewAsType(source, R.id.imgSimType, "field 'imgSimType'", ImageView.class);
    target.text_calling_sim = Utils.findRequiredViewAsType(source, R.id.text_calling_sim, "field 'text_calling_sim'", TextView.class);
    target.layCallingSim = Utils.findRequiredViewAsType(source, R.id.layCallingSim, "field 'layCallingSim'", LinearLayout.class);
    target.cardMainIn = Utils.findRequiredViewAsType(source, R.id.card_main_in, "field 'cardMainIn'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
    target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_number, "field 'tvNumber'", TextView.class);
    target.tv_see_more = Utils.findRequiredViewAsType(source, R.id.tv_see_more, "field 'tv_see_more'", TextView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'ivStatus'", ImageView.class);
    // Found uncast first because this one view feeds the field, the private reference and the
    // click listener.
    view = Utils.findRequiredView(source, R.id.iv_close, "field 'iv_close' and method 'closeView'");
    target.iv_close = Utils.castView(view, R.id.iv_close, "field 'iv_close'", ImageView.class);
    viewIvClose = view;
    // The debouncing listener ignores a click that arrives before an earlier debounced click has
    // been released, so a quick double tap does not run closeView twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeView(p0);
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mTimeText = Utils.findRequiredViewAsType(source, R.id.text_stopwatch, "field 'mTimeText'", TextView.class);
    target.mAnswerButton = Utils.findRequiredViewAsType(source, R.id.answer_btn, "field 'mAnswerButton'", FloatingActionButton.class);
    target.mRejectButton = Utils.findRequiredViewAsType(source, R.id.reject_btn, "field 'mRejectButton'", FloatingActionButton.class);
    target.mRejectOutgoingButton = Utils.findRequiredViewAsType(source, R.id.reject_btn_outgoing, "field 'mRejectOutgoingButton'", FloatingActionButton.class);
    target.mPlaceholderImage = Utils.findRequiredViewAsType(source, R.id.image_placeholder, "field 'mPlaceholderImage'", ImageView.class);
    target.mPhotoImage = Utils.findRequiredViewAsType(source, R.id.image_photo, "field 'mPhotoImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.button_hold, "field 'mHoldButton', method 'toggleHold', and method 'changeColors'");
    target.mHoldButton = Utils.castView(view, R.id.button_hold, "field 'mHoldButton'", ImageView.class);
    viewHoldButton = view;
    // toggleHold runs before changeColors on the same clicked view, so the color update comes
    // after the hold change; the mute, speaker and bluetooth buttons follow the same order.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleHold(p0);
        target.changeColors(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_mute, "field 'mMuteButton', method 'toggleMute', and method 'changeColors'");
    target.mMuteButton = Utils.castView(view, R.id.button_mute, "field 'mMuteButton'", ImageView.class);
    viewMuteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMute(p0);
        target.changeColors(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_keypad, "field 'mKeypadButton' and method 'toggleKeypad'");
    target.mKeypadButton = Utils.castView(view, R.id.button_keypad, "field 'mKeypadButton'", ImageView.class);
    viewKeypadButton = view;
    // The keypad button and the close-keypad icon both call toggleKeypad, so either one opens or
    // closes the same keypad.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleKeypad(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_speaker, "field 'mSpeakerButton', method 'toggleSpeaker', and method 'changeColors'");
    target.mSpeakerButton = Utils.castView(view, R.id.button_speaker, "field 'mSpeakerButton'", ImageView.class);
    viewSpeakerButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSpeaker(p0);
        target.changeColors(p0);
      }
    });
    target.tvHoldName = Utils.findRequiredViewAsType(source, R.id.tvHoldName, "field 'tvHoldName'", TextView.class);
    target.layHoldCall = Utils.findRequiredViewAsType(source, R.id.layHoldCall, "field 'layHoldCall'", LinearLayout.class);
    // Bound as a plain View with no cast, so any view type with this id is accepted.
    target.mDialerFrame = Utils.findRequiredView(source, R.id.dialer_fragment, "field 'mDialerFrame'");
    view = Utils.findRequiredView(source, R.id.imgCloseKeypad, "field 'imgCloseKeypad' and method 'toggleKeypad'");
    target.imgCloseKeypad = Utils.castView(view, R.id.imgCloseKeypad, "field 'imgCloseKeypad'", ImageView.class);
    viewCloseKeypad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleKeypad(p0);
      }
    });
    target.mOngoingCallLayout = Utils.findRequiredViewAsType(source, R.id.ongoing_call_layout, "field 'mOngoingCallLayout'", LinearLayout.class);
    target.mSpamInfo = Utils.findRequiredViewAsType(source, R.id.spam_info, "field 'mSpamInfo'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.button_bluetooth, "field 'button_bluetooth', method 'bluetoothOnOff', and method 'changeColors'");
    target.button_bluetooth = Utils.castView(view, R.id.button_bluetooth, "field 'button_bluetooth'", ImageView.class);
    viewBluetoothButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.bluetoothOnOff(p0);
        target.changeColors(p0);
      }
    });
    // This view only receives a listener; no activity field is assigned from it.
    view = Utils.findRequiredView(source, R.id.button_Add_Call, "method 'addCall'");
    viewAddCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addCall(p0);
      }
    });
  }

  /**
   * The target is cleared first, so any later call fails fast instead of touching a released
   * activity.
   */
  @Override
  public void unbind() {
    OngoingCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this block the activity's bound fields read as null, so activity code that runs after
    // unbind must not depend on them.
    target.mStatusText = null;
    target.mCallerText = null;
    target.mCallerNumber = null;
    target.imgSimType = null;
    target.text_calling_sim = null;
    target.layCallingSim = null;
    target.cardMainIn = null;
    target.tvTitle = null;
    target.tvDesc = null;
    target.tvNumber = null;
    target.tv_see_more = null;
    target.ivStatus = null;
    target.iv_close = null;
    target.mRecyclerView = null;
    target.mTimeText = null;
    target.mAnswerButton = null;
    target.mRejectButton = null;
    target.mRejectOutgoingButton = null;
    target.mPlaceholderImage = null;
    target.mPhotoImage = null;
    target.mHoldButton = null;
    target.mMuteButton = null;
    target.mKeypadButton = null;
    target.mSpeakerButton = null;
    target.tvHoldName = null;
    target.layHoldCall = null;
    target.mDialerFrame = null;
    target.imgCloseKeypad = null;
    target.mOngoingCallLayout = null;
    target.mSpamInfo = null;
    target.button_bluetooth = null;

    // Listeners are removed through the stored views rather than the activity's fields, which are
    // already null at this point; this stops clicks from reaching the activity after unbind.
    viewIvClose.setOnClickListener(null);
    viewIvClose = null;
    viewHoldButton.setOnClickListener(null);
    viewHoldButton = null;
    viewMuteButton.setOnClickListener(null);
    viewMuteButton = null;
    viewKeypadButton.setOnClickListener(null);
    viewKeypadButton = null;
    viewSpeakerButton.setOnClickListener(null);
    viewSpeakerButton = null;
    viewCloseKeypad.setOnClickListener(null);
    viewCloseKeypad = null;
    viewBluetoothButton.setOnClickListener(null);
    viewBluetoothButton = null;
    viewAddCall.setOnClickListener(null);
    viewAddCall = null;
  }
}
