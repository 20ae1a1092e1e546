/*
 * Builds a horizontal bar of equal-width cells from item maps. Callers clear, add items, then call
 * buildMenu, which creates each cell's icon or label and its badge and ends with refresh. refresh
 * (and resume) reads the badge counts from Prefs. setStyle recolours the bar and labels,
 * setItemDisabled finds a cell by its name tag, and each click hands the listener the cell's
 * position, name and url.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The bottom tab menu: one cell per item (name, url, img, bcnt), the icon from img (a URL) or
 * else the name as text, and a badge from Prefs "badge_" + name.
 */
public class TabMenu extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, String key, String url);
    }

    private String logTag = "*>TabMenu";
    /**
     * The maps are kept as given, so refresh writes each "bcnt" into the caller's own maps.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Parallel to items by index, one per built cell; refresh pairs the two lists by that index.
     */
    private ArrayList<TextView> badgeViews = new ArrayList<TextView>();
    /**
     * Only cells without an icon have a label, so setStyle recolours just these.
     */
    private ArrayList<TextView> labelViews = new ArrayList<TextView>();
    private OnItemClickListener itemClickListener;
    /**
     * Kept so that cells built after setStyle take the current colour.
     */
    private int textColor = Color.DKGRAY;

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    public void clearItems() {
        items.clear();
        badgeViews.clear();
        labelViews.clear();
        removeAllViews();
    }

    public void addItem(HashMap<String, Object> item) {
        items.add(item);
    }

    public void buildMenu() {
        // Rebuilds every cell from items, so the view lists are cleared to keep their indexes in
        // line with items.
        removeAllViews();
        badgeViews.clear();
        labelViews.clear();
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> item = items.get(i);
            final int position = i;
            final String name = String.valueOf(item.get("name"));
            final String url = item.get("url") != null ? String.valueOf(item.get("url")) : "";
            String img = item.get("img") != null ? String.valueOf(item.get("img")) : "";

            RelativeLayout cell = new RelativeLayout(getContext());
            // Width 0 with weight 1 shares the bar equally, so five items get a fifth each.
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
            // The name tag is how setItemDisabled finds this cell.
            cell.setTag(name);

            // A non-empty img becomes a 32dp icon loaded from its URL through the shared Volley
            // image loader; otherwise the name shows as 12sp text.
            if (!img.equals("")) {
                NetworkImageView iconView = new NetworkImageView(getContext());
                RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getContext(), 32.0f), AppUtils.dpToPx(getContext(), 32.0f));
                ip.addRule(RelativeLayout.CENTER_IN_PARENT);
                iconView.setLayoutParams(ip);
                iconView.setImageUrl(img, RequestQueueProvider.getInstance(getContext()).getImageLoader());
                cell.addView(iconView);
            } else {
                TextView labelView = new TextView(getContext());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                labelView.setLayoutParams(lp);
                labelView.setText(name);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                labelView.setTextColor(textColor);
                cell.addView(labelView);
                labelViews.add(labelView);
            }

            TextView badgeView = new TextView(getContext());
            RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getContext(), 18.0f), AppUtils.dpToPx(getContext(), 18.0f));
            bp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bp.setMargins(AppUtils.dpToPx(getContext(), 24.0f), AppUtils.dpToPx(getContext(), 4.0f), 0, 0);
            badgeView.setLayoutParams(bp);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badgeView.setTextColor(Color.WHITE);
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setShape(GradientDrawable.OVAL);
            badgeBg.setColor(Color.parseColor("#E53935"));
            badgeView.setBackground(badgeBg);
            badgeView.setVisibility(GONE);
            cell.addView(badgeView);
            badgeViews.add(badgeView);

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after buildMenu still gets
                    // the clicks; with none set, a click does nothing.
                    if (itemClickListener != null) itemClickListener.onItemClick(v, position, name, url);
                }
            });
            addView(cell);
        }
        refresh();
    }

    public void refresh() {
        // Bounded by both lists: items added since the last buildMenu have no badge yet and are
        // skipped.
        for (int i = 0; i < items.size() && i < badgeViews.size(); i++) {
            HashMap<String, Object> item = items.get(i);
            // The key is "badge_" plus the name, so an item named cart reads "badge_cart"; a
            // missing count is 0 and hides the badge.
            int count = Prefs.getInt(getContext(), "badge_" + item.get("name"), 0);
            item.put("bcnt", count);
            TextView badgeView = badgeViews.get(i);
            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(VISIBLE);
            } else {
                badgeView.setVisibility(GONE);
            }
        }
    }

    public void resume() {
        refresh();
    }

    public void setStyle(String tabstyle) {
        Log.d(logTag, "tabstyle:" + tabstyle);
        // a background colour, "#rrggbb" (the first part when "|" separates several)
        String bgColor = tabstyle.split(Pattern.quote("|"))[0];
        // A value without "#", or one that parseColor rejects such as "#22", leaves both the
        // background and the text colour unchanged.
        if (!bgColor.startsWith("#")) return;
        try {
            setBackgroundColor(Color.parseColor(bgColor));
        } catch (IllegalArgumentException e) {
            return;
        }
        // Dark backgrounds get white text and others dark grey, for the existing labels now and,
        // through textColor, for later builds.
        textColor = AppUtils.isDarkColor(bgColor) ? Color.WHITE : Color.DKGRAY;
        for (TextView labelView : labelViews) {
            labelView.setTextColor(textColor);
        }
    }

    public void setItemDisabled(String name, boolean disabled) {
        // An unknown name does nothing; a disabled cell is drawn at 30% opacity and its click
        // listener no longer fires.
        View cell = findViewWithTag(name);
        if (cell != null) {
            cell.setEnabled(!disabled);
            cell.setAlpha(disabled ? 0.3f : 1.0f);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
