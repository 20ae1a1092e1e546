package cc.shoplink.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * An empty full-window layer that tells when the soft keyboard shows or hides: after each
 * layout it compares the window's visible frame with the screen. It is not clickable, so
 * touches pass through to the views below.
 */
public class KeyboardLayout extends FrameLayout {

    public interface OnShownKeyboardListener {
        void onKeyboardShown();
    }

    public interface OnHiddenKeyboardListener {
        void onKeyboardHidden();
    }

    private String logTag = "*>KeyboardLayout";
    private OnShownKeyboardListener shownListener;
    private OnHiddenKeyboardListener hiddenListener;
    private boolean keyboardShown = false;

    public KeyboardLayout(Context context) {
        super(context);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    private void checkKeyboard() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int screenHeight = getRootView().getHeight();
        if (screenHeight <= 0) return;
        // the keyboard takes more than a quarter of the screen
        boolean shown = screenHeight - r.bottom > screenHeight / 4;
        if (shown == keyboardShown) return;
        keyboardShown = shown;
        Log.d(logTag, "keyboard shown:" + shown);
        if (shown) {
            if (shownListener != null) shownListener.onKeyboardShown();
        } else {
            if (hiddenListener != null) hiddenListener.onKeyboardHidden();
        }
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        hiddenListener = listener;
    }
}
