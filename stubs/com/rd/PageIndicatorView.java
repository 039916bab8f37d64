/*
 * Stand-in for the PageIndicatorView library (com.rd), which no registry here serves: a row of
 * dots, one a page of the ViewPager beside it, the current page's dot filled. It follows the
 * pager through the three ViewPager callbacks that its owner forwards.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int selected;
    private int scrollPosition;
    private float scrollOffset;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            scrollPosition = selected;
            scrollOffset = 0;
            invalidate();
        }
    }

    /**
     * The number of pages of the first ViewPager found beside this view or above it.
     */
    private int getCount() {
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewPager && ((ViewPager) child).getAdapter() != null) {
                    return ((ViewPager) child).getAdapter().getCount();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (4 * radius);
        setMeasuredDimension(resolveSize(Math.max(1, getCount()) * size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float step = 4 * radius;
        float start = (getWidth() - count * step) / 2 + step / 2;
        float cy = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * step, cy, radius, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(start + (scrollPosition + scrollOffset) * step, cy, radius, paint);
    }
}
