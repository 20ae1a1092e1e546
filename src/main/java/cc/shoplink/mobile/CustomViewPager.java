/*
 * A ViewPager whose swiping can be switched off. While swipeEnabled is false it neither intercepts
 * nor handles touches, so they go on to the child views.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }

    /**
     * The argument is unboxed, so it must not be null.
     */
    public void setSwipeEnabled(Boolean enabled) {
        swipeEnabled = enabled.booleanValue();
    }
}
