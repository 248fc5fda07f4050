package jp.cyriria.sdk.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal fling into onSwipeRight or onSwipeLeft. The owner feeds touch events to
 * getGestureDetector().onTouchEvent and overrides the two callbacks.
 *
 * Build it on a thread with a Looper (the UI thread): the detector makes a Handler there.
 */
public class OnSwipeTouchListener {

    /** Least horizontal travel, in pixels, for a fling to count as a swipe. */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    /** Least horizontal speed, in pixels per second, for a fling to count as a swipe. */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    @SuppressWarnings("deprecation")
    public OnSwipeTouchListener() {
        gestureDetector = new GestureDetector(new GestureListener());
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The down event can be missing when the detector did not see the start of the
            // gesture.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
