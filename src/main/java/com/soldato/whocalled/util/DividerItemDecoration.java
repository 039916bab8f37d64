/*
 * Reserves room for dividers in getItemOffsets and paints them into that room in onDraw; both
 * apply the same rule, so each gap and its line match. A row gets a divider above it unless it is
 * the first row and showFirstDivider is off, and the last row also gets one below when
 * showLastDivider is set. The divider's intrinsic height sets the thickness, so the drawable has
 * to report one.
 */
package com.soldato.whocalled.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider between a list's rows, and, when asked, above the first row and below the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed or not yet bound have no adapter position and get no offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position > 0 || showFirstDivider) {
            outRect.top = divider.getIntrinsicHeight();
        }
        // The last row is judged against the adapter's item count, not against the children on
        // screen.
        if (showLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // Dividers span the list's width inside its padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (position > 0 || showFirstDivider) {
                // Drawn into the gap above the row: with height 2 and a row top of 100 it covers
                // 98 to 100.
                divider.setBounds(left, child.getTop() - height, right, child.getTop());
                divider.draw(canvas);
            }
            if (showLastDivider && position == state.getItemCount() - 1) {
                // onDraw paints beneath the rows, so a row that overlaps the gap hides the line.
                divider.setBounds(left, child.getBottom(), right, child.getBottom() + height);
                divider.draw(canvas);
            }
        }
    }
}
