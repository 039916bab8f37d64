package com.soldato.whocalled.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.soldato.whocalled.R;

/**
 * The keypad: the number row (number field and delete button) above the table of keys.
 */
public class DialpadView extends LinearLayout {

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the number may be changed other than by the keys: the delete button shows, and the
     * field takes focus and long presses.
     */
    public void setDigitsCanBeEdited(boolean canBeEdited) {
        findViewById(R.id.button_delete).setVisibility(canBeEdited ? View.VISIBLE : View.GONE);
        View digits = findViewById(R.id.digits_edit_text);
        digits.setFocusableInTouchMode(canBeEdited);
        digits.setLongClickable(canBeEdited);
    }

    /**
     * Whether key 1 shows the voicemail icon that a long press on it stands for.
     */
    public void setShowVoicemailButton(boolean show) {
        findViewById(R.id.dialpad_key_voicemail).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
