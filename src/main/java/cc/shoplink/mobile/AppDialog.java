/*
 * Builds a non-cancelable message dialog entirely in code, with no layout resource. Each
 * constructor first calls buildLayout, which creates the title, the message, an optional sub text
 * and an empty button row inside a white vertical panel. It then calls addButton one or more times
 * to fill that row. addButton writes into buttonLayout, so buildLayout must run before it. The
 * window is made transparent and sized to 85% of the screen width.
 */
package cc.shoplink.mobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's message dialog: title, message (with the given gravity), an optional sub text and
 * one or two buttons, each with its own click listener (the listener dismisses the dialog).
 */
public class AppDialog extends Dialog {

    private LinearLayout contentLayout;
    /**
     * Right-aligned horizontal row; addButton appends to it, so the order of the addButton calls
     * decides the left-to-right order of the buttons.
     */
    private LinearLayout buttonLayout;

    public AppDialog(Context context, String title, String message, String subText, int gravity, String buttonText, View.OnClickListener listener) {
        super(context);
        buildLayout(title, message, subText, gravity);
        addButton(buttonText, listener);
    }

    /**
     * buttonText2 is added first and buttonText1 second, so with the END gravity buttonText1 sits
     * at the far right and buttonText2 sits to its left.
     */
    public AppDialog(Context context, String title, String message, int gravity, String buttonText1, String buttonText2, View.OnClickListener listener1, View.OnClickListener listener2) {
        super(context);
        buildLayout(title, message, "", gravity);
        addButton(buttonText2, listener2);
        addButton(buttonText1, listener1);
    }

    /**
     * requestWindowFeature runs here, before setContentView at the end, as Android requires.
     */
    private void buildLayout(String title, String message, String subText, int gravity) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and taps outside the dialog do not close it, so only a button's listener
        // can end the dialog.
        setCancelable(false);

        // 20dp; on a screen of density 2.0 this is 40 px, and the bottom edge gets half of it, 20
        // px.
        int padding = AppUtils.dpToPx(getContext(), 20.0f);
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setPadding(padding, padding, padding, padding / 2);

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(gravity);
        contentLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(getContext());
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setGravity(gravity);
        messageView.setPadding(0, padding / 2, 0, 0);
        contentLayout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A null or empty sub text adds no view at all, so no blank padded line appears.
        if (subText != null && !subText.equals("")) {
            TextView subView = new TextView(getContext());
            subView.setText(subText);
            subView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subView.setTextColor(Color.GRAY);
            subView.setGravity(gravity);
            subView.setPadding(0, padding / 2, 0, 0);
            contentLayout.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        buttonLayout.setPadding(0, padding / 2, 0, 0);
        contentLayout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(contentLayout);
        // The window's own background is cleared so only the white panel shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 85% of the screen width, e.g. 1080 px gives (int) 918.0 = 918 px; the height follows the
        // content.
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void addButton(String text, View.OnClickListener listener) {
        // Borderless button style, so buttons show as coloured text without a raised box.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(Color.parseColor("#1E88E5"));
        button.setOnClickListener(listener);
        buttonLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
