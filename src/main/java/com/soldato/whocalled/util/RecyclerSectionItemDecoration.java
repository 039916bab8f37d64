/*
 * Draws section titles in room left above each row that starts a section, asking SectionCallback
 * which rows start one and what they are called. getItemOffsets reserves headerHeight above those
 * rows; onDrawOver then paints one reused TextView into each such gap, after the rows, so it lies
 * on top of them. With sticky set, the first visible child also puts its section's title at the
 * list's top edge.
 */
package com.soldato.whocalled.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;

/**
 * Draws a header above each row that starts a section; when sticky, the header of the section at
 * the top of the list stays in view until the next one pushes it away.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {
    private final int headerHeight;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    /**
     * Inflated on the first draw and reused for every header; only its text changes between draws.
     */
    private TextView header;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, SectionCallback sectionCallback) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (header == null) {
            header = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_section_header, parent, false);
        }
        // Measured and laid out before each pass so the header follows the list's current width; a
        // view never laid out would draw nothing.
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, parent.getWidth(), headerHeight);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (sectionCallback.isSection(position)) {
                drawHeader(canvas, sectionCallback.getSectionHeader(position),
                        sticky && i == 0 ? Math.max(0, child.getTop() - headerHeight) : child.getTop() - headerHeight);
            } else if (sticky && i == 0) {
                // The first visible row lies inside a section, so that section's title goes at the
                // very top; a later section start draws its own title over it where the two
                // overlap.
                drawHeader(canvas, sectionCallback.getSectionHeader(sectionStart(position)), 0);
            }
        }
    }

    private void drawHeader(Canvas canvas, CharSequence title, int top) {
        header.setText(title);
        canvas.save();
        // The canvas is moved rather than the view, so the one header can be drawn at many heights
        // in a single pass.
        canvas.translate(0, top);
        header.draw(canvas);
        canvas.restore();
    }

    private int sectionStart(int position) {
        // Walks back to the nearest section start: with sections at 0 and 4, position 7 gives 4;
        // it stops at 0 even when 0 is not a section.
        while (position > 0 && !sectionCallback.isSection(position)) {
            position--;
        }
        return position;
    }

    /**
     * Both methods take adapter positions and are called for each drawn row on every frame.
     */
    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}
