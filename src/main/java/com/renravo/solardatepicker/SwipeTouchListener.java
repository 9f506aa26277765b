/*
 * Turns touch events into swipe callbacks: onTouch feeds each event to a GestureDetector whose
 * listener classifies a fling by its dominant axis. It then calls one of four empty hooks that
 * subclasses can override.
 */
package com.renravo.solardatepicker;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    public final GestureDetector gestureDetector;

    public SwipeTouchListener (Context ctx) {
        gestureDetector = new GestureDetector(ctx, new SwipeListener());
    }

    public void onSwipeLeft() {

	}

    public void onSwipeRight() {

    }
    
    public void onSwipeUp() {
    	
    }
    
    public void onSwipeDown() {
    	
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis, and both distance and velocity on that
                // axis must exceed 100. For example, dx -150, dy 40 and vx -300 calls onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                	// horizontal swipe
                    if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                	// vertical swipe
                    if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The fling is reported as not consumed even when a hook ran.
            return false;
        }
    }
}
