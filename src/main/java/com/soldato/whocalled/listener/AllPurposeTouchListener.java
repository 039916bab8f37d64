package com.soldato.whocalled.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that turns the touches on its view into gestures: a fling to the left calls
 * onSwipeLeft, a tap calls onSingleTapUp with the view.
 */
public abstract class AllPurposeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;
    private View view;

    public AllPurposeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return AllPurposeTouchListener.this.onSingleTapUp(view);
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                float distanceX = up.getX() - down.getX();
                if (distanceX < -SWIPE_DISTANCE && Math.abs(distanceX) > Math.abs(up.getY() - down.getY())
                        && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        // The view still gets every touch, so a tap on it works as before.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public abstract void onSwipeLeft();

    public abstract boolean onSingleTapUp(View view);
}
