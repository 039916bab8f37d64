/*
 * Connects DialpadFragment's fields and handlers to the views of the inflated layout, then undoes
 * all of it. The constructor looks up each required view by id, where a missing or wrongly typed
 * view fails with the quoted description. It stores the view in the target's field and attaches
 * click and long-click listeners that call the target's handler methods. unbind() may run only
 * once: it nulls the target's fields and then removes the listeners from the saved views.
 */
package com.soldato.whocalled.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.hbb20.CountryCodePicker;
import com.soldato.whocalled.R;
import com.soldato.whocalled.ui.widgets.DialpadView;
import com.soldato.whocalled.ui.widgets.DigitsEditText;

/**
 * Holds the view lookups and the click and long-click wiring for DialpadFragment's @BindView,
 * @OnClick and @OnLongClick annotations. Each clickable view is kept in its own field so unbind()
 * can detach its listeners after the target's fields are nulled.
 */
public class DialpadFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); it is the flag that makes a second unbind() fail.
   */
  private DialpadFragment target;
  private View viewDigits;
  private View viewCallSimButton;
  private View viewDelButton;
  private View viewCallButton2;
  private View viewMoreOption;
  private View viewKey0;
  private View viewKey1;
  private View viewKey2;
  private View viewKey3;
  private View viewKey4;
  private View viewKey5;
  private View viewKey6;
  private View viewKey7;
  private View viewKey8;
  private View viewKey9;
  private View viewKeyStar;
  private View viewKeyHex;

  public DialpadFragment_ViewBinding(final DialpadFragment target, View source) {
    this.target = target;

    View view;
    target.codePicker = Utils.findRequiredViewAsType(source, R.id.country_code_picker, "field 'codePicker'", CountryCodePicker.class);
    // One lookup serves both the mDigits field and the onDigitsClick handler, so the view is
    // fetched once and then cast.
    view = Utils.findRequiredView(source, R.id.digits_edit_text, "field 'mDigits' and method 'onDigitsClick'");
    target.mDigits = Utils.castView(view, R.id.digits_edit_text, "field 'mDigits'", DigitsEditText.class);
    viewDigits = view;
    // DebouncingOnClickListener is ButterKnife's click wrapper; it drops rapid repeat clicks
    // before calling doClick, which forwards the view to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigitsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_call, "field 'mCallSimButton' and method 'call'");
    target.mCallSimButton = Utils.castView(view, R.id.button_call, "field 'mCallSimButton'", ImageView.class);
    viewCallSimButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call(p0);
      }
    });
    // The delete button carries two handlers: a click goes to delNum and a long press to
    // delAllNum. The boolean delAllNum returns tells Android whether the long press was consumed.
    view = Utils.findRequiredView(source, R.id.button_delete, "field 'mDelButton', method 'delNum', and method 'delAllNum'");
    target.mDelButton = Utils.castView(view, R.id.button_delete, "field 'mDelButton'", ImageView.class);
    viewDelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.delNum(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.delAllNum(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_call2, "field 'button_call2' and method 'call2'");
    target.button_call2 = Utils.castView(view, R.id.button_call2, "field 'button_call2'", ImageView.class);
    viewCallButton2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.call2(p0);
      }
    });
    // These two views only fill fields; no listener is attached, so unbind() has nothing to remove
    // from them.
    target.mNumbersTable = Utils.findRequiredViewAsType(source, R.id.dialpad, "field 'mNumbersTable'", TableLayout.class);
    target.mDialpadView = Utils.findRequiredViewAsType(source, R.id.dialpad_view, "field 'mDialpadView'", DialpadView.class);
    view = Utils.findRequiredView(source, R.id.button_more_option, "field 'btnMoreOption' and method 'onMoreOption'");
    target.btnMoreOption = Utils.castView(view, R.id.button_more_option, "field 'btnMoreOption'", ImageView.class);
    viewMoreOption = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreOption(p0);
      }
    });
    // Key views have no fragment field; only their listeners are kept. Key 0 adds a long press
    // that calls addPlus.
    view = Utils.findRequiredView(source, R.id.key_0, "method 'addChar' and method 'addPlus'");
    viewKey0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.addPlus(p0);
      }
    });
    // Key 1's long press goes to startVoiceMail; its short click, like every key's, goes to
    // addChar.
    view = Utils.findRequiredView(source, R.id.key_1, "method 'addChar' and method 'startVoiceMail'");
    viewKey1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.startVoiceMail(p0);
      }
    });
    // Keys 2 to 9, star and hash get only a click. All of them share addChar, which must tell the
    // keys apart by the view it receives.
    view = Utils.findRequiredView(source, R.id.key_2, "method 'addChar'");
    viewKey2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_3, "method 'addChar'");
    viewKey3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_4, "method 'addChar'");
    viewKey4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_5, "method 'addChar'");
    viewKey5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_6, "method 'addChar'");
    viewKey6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_7, "method 'addChar'");
    viewKey7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_8, "method 'addChar'");
    viewKey8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_9, "method 'addChar'");
    viewKey9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_star, "method 'addChar'");
    viewKeyStar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.key_hex, "method 'addChar'");
    viewKeyHex = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addChar(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DialpadFragment target = this.target;
    // A second call finds target already null and throws, so bindings cannot be cleared twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the rest of the teardown, so even a failure below leaves the
    // binding marked as cleared.
    this.target = null;

    // Nulls every bound field on the fragment, so it holds no views after its view is destroyed.
    target.codePicker = null;
    target.mDigits = null;
    target.mCallSimButton = null;
    target.mDelButton = null;
    target.button_call2 = null;
    target.mNumbersTable = null;
    target.mDialpadView = null;
    target.btnMoreOption = null;

    // Listeners are removed through the saved view references, since the fragment fields are
    // already null. Long-click listeners are cleared only on the three views that have one:
    // delete, key 0 and key 1.
    viewDigits.setOnClickListener(null);
    viewDigits = null;
    viewCallSimButton.setOnClickListener(null);
    viewCallSimButton = null;
    viewDelButton.setOnClickListener(null);
    viewDelButton.setOnLongClickListener(null);
    viewDelButton = null;
    viewCallButton2.setOnClickListener(null);
    viewCallButton2 = null;
    viewMoreOption.setOnClickListener(null);
    viewMoreOption = null;
    viewKey0.setOnClickListener(null);
    viewKey0.setOnLongClickListener(null);
    viewKey0 = null;
    viewKey1.setOnClickListener(null);
    viewKey1.setOnLongClickListener(null);
    viewKey1 = null;
    viewKey2.setOnClickListener(null);
    viewKey2 = null;
    viewKey3.setOnClickListener(null);
    viewKey3 = null;
    viewKey4.setOnClickListener(null);
    viewKey4 = null;
    viewKey5.setOnClickListener(null);
    viewKey5 = null;
    viewKey6.setOnClickListener(null);
    viewKey6 = null;
    viewKey7.setOnClickListener(null);
    viewKey7 = null;
    viewKey8.setOnClickListener(null);
    viewKey8 = null;
    viewKey9.setOnClickListener(null);
    viewKey9 = null;
    viewKeyStar.setOnClickListener(null);
    viewKeyStar = null;
    viewKeyHex.setOnClickListener(null);
    viewKeyHex = null;
  }
}
