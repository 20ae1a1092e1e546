/*
 * Turns touch events into four-way swipes: onTouch hands each event to a GestureDetector, whose
 * listener sorts each fling by its stronger axis and calls onSwipe. The fling's result goes back
 * as onTouch's return value.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports flings as swipes (onSwipe, which callers override). It does not
 * take the touches: the view it is set on still scrolls.
 */
public class TouchSwipeLayout implements View.OnTouchListener {

    public enum SwipeDirection {
        up, down, left, right
    }

    /**
     * A fling must exceed both the distance, in pixels, and the speed, in pixels per second, along
     * its main axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    protected GestureDetector gestureDetector;

    public TouchSwipeLayout(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Subclasses override this. Its return value becomes onTouch's result for the fling event, and
     * the default false leaves the event unconsumed.
     */
    public boolean onSwipe(SwipeDirection direction) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger movement picks the axis, and ties go vertical: dx -150 and dy 40 at -800
            // px/s make a left swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    return onSwipe(diffX > 0 ? SwipeDirection.right : SwipeDirection.left);
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                return onSwipe(diffY > 0 ? SwipeDirection.down : SwipeDirection.up);
            }
            return false;
        }
    }
}
