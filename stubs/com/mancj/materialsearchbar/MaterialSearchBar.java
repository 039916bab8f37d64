/*
 * Stand-in for the MaterialSearchBar library (com.mancj), which no registry here serves: a bar
 * with a back button, a search field and a clear button. It tells its listener when search opens
 * or closes, when the user confirms a search from the keyboard and when the back button is
 * pressed.
 */
package com.mancj.materialsearchbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MaterialSearchBar extends LinearLayout {
    public static final int BUTTON_BACK = 3;

    private final ImageView navIcon;
    private final EditText searchEdit;
    private final ImageView clearIcon;
    private OnSearchActionListener listener;
    private boolean searchEnabled;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        navIcon = new ImageView(context);
        navIcon.setImageResource(android.R.drawable.ic_media_previous);
        navIcon.setContentDescription("Back");
        navIcon.setOnClickListener(v -> {
            if (listener != null) {
                listener.onButtonClicked(BUTTON_BACK);
            }
        });
        addView(navIcon, new LayoutParams(size, size));
        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (listener != null) {
                listener.onSearchConfirmed(searchEdit.getText());
            }
            return true;
        });
        addView(searchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearIcon = new ImageView(context);
        clearIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearIcon.setContentDescription("Clear");
        clearIcon.setOnClickListener(v -> {
            if (searchEdit.length() > 0) {
                searchEdit.setText("");
            } else {
                disableSearch();
            }
        });
        addView(clearIcon, new LayoutParams(size, size));
        // The field is visible and editable from the start, and tapping it neither opens search
        // nor reports a state change; the library hides the field behind a placeholder until
        // search is enabled, and only enableSearch() reports the opening here.
        setRoundedSearchBarEnabled(false);
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        this.listener = listener;
    }

    public void setNavIconTint(int color) {
        navIcon.setColorFilter(color);
    }

    public void setClearIconTint(int color) {
        clearIcon.setColorFilter(color);
    }

    public void setRoundedSearchBarEnabled(boolean rounded) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(rounded ? 24 * getResources().getDisplayMetrics().density : 0);
        setBackground(background);
    }

    public EditText getSearchEditText() {
        return searchEdit;
    }

    public void setHint(CharSequence hint) {
        searchEdit.setHint(hint);
    }

    public String getText() {
        return searchEdit.getText().toString();
    }

    public void addTextChangeListener(TextWatcher watcher) {
        searchEdit.addTextChangedListener(watcher);
    }

    /**
     * Opens the search: the field takes the focus and the keyboard.
     */
    public void enableSearch() {
        searchEnabled = true;
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        if (listener != null) {
            listener.onSearchStateChanged(true);
        }
    }

    private void disableSearch() {
        if (searchEnabled) {
            searchEnabled = false;
            if (listener != null) {
                listener.onSearchStateChanged(false);
            }
        }
    }

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        void onButtonClicked(int buttonCode);
    }
}
