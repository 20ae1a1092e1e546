/*
 * Robolectric tests that feed the landing fragment edited shop answers through useShop and check
 * how its views respond. The tests cover the banner slider and align bars hidden by flags or an
 * empty banner list, navigation buttons drawn from icon resources, and a header colour that picks
 * white or dark icons and logo text. They also cover a product grid that keeps or drops items when
 * a page arrives without prices. Each test edits the shop JSON before startLanding or between
 * actions, so that only later requests see the change. Views are driven and read with the
 * LandingPageTest helpers.
 */
package cc.shoplink.mobile;

import static cc.shoplink.mobile.LandingPageTest.iconOf;
import static cc.shoplink.mobile.LandingPageTest.pullToRefresh;
import static cc.shoplink.mobile.LandingPageTest.scrollToBottom;
import static cc.shoplink.mobile.LandingPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;

public class LandingRulesTest extends AppTestBase {

    /**
     * Reads the adapter's item count rather than the laid-out children, so it reflects the data
     * even before layout; it needs the view from startLanding, since the grid must already have
     * its adapter.
     */
    private static int count(View root) {
        return ((RecyclerView) root.findViewById(R.id.recylerItem)).getAdapter().getItemCount();
    }

    @Test
    public void bannerUseNHidesTheSlider() throws Exception {
        // Only banner_use changes, so the unchanged products still fill the grid with four items
        // and the align bar stays visible.
        useShop(shop -> shop.getJSONObject("landing").put("banner_use", "N"));
        View root = startLanding().getView();

        assertEquals(View.GONE, root.findViewById(R.id.sliderParent).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.landingAligns).getVisibility());
        assertEquals(4, count(root));
    }

    @Test
    public void noBannersHideTheSliderAndGroupingNHidesTheAlignBars() throws Exception {
        // Both edits go to the same landing object: the banner array becomes empty and grouping is
        // switched off.
        useShop(shop -> shop.getJSONObject("landing").put("banner", new JSONArray()).put("products_group_use", "N"));
        View root = startLanding().getView();

        assertEquals(View.GONE, root.findViewById(R.id.sliderParent).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.landingAligns).getVisibility());
        // Checking "not VISIBLE" accepts either GONE or INVISIBLE for the horizontal align bar.
        assertNotEquals(View.VISIBLE, root.findViewById(R.id.landingAligns_h).getVisibility());
        assertEquals(0, count(root));
        // the rest of the answer still applies
        assertEquals(R.drawable.tab_default_1_cart, iconOf(root, R.id.navi_right));
    }

    @Test
    public void naviKeyWithoutAnIconLeavesItsButtonBlank() throws Exception {
        // A navi_left key for which the app has no icon leaves the left button with no drawable;
        // the right button and the grid are unaffected.
        useShop(shop -> shop.getJSONObject("landing").put("navi_left", "wishlist"));
        View root = startLanding().getView();

        assertNull(((ImageView) root.findViewById(R.id.navi_left)).getDrawable());
        assertEquals(R.drawable.tab_default_1_cart, iconOf(root, R.id.navi_right));
        assertEquals(4, count(root));
    }

    @Test
    public void darkNaviPicksWhiteIconsAndTextLightOnesDark() throws Exception {
        // "#222222" is a dark header, so the _w icon variants and white text are expected; the
        // empty logo hides the logo image and shows app_name as text instead.
        useShop(shop -> shop.getJSONObject("landing").put("navi_set", "#222222").put("logo", ""));
        LandingFragment landing = startLanding();
        View root = landing.getView();
        TextView logoTxt = root.findViewById(R.id.logoTxt);

        assertEquals(Color.parseColor("#222222"), ((ColorDrawable) root.findViewById(R.id.naviHeader).getBackground()).getColor());
        assertEquals(R.drawable.tab_default_1_home_w, iconOf(root, R.id.navi_left));
        assertEquals(R.drawable.tab_default_1_cart_w, iconOf(root, R.id.navi_right));
        assertEquals(View.GONE, root.findViewById(R.id.LogoImg).getVisibility());
        assertEquals(View.VISIBLE, logoTxt.getVisibility());
        assertEquals(landing.getString(R.string.app_name), text(root, R.id.logoTxt));
        assertEquals(Color.WHITE, logoTxt.getCurrentTextColor());

        // the shop turns its header light: the next page 1 switches back
        useShop(shop -> shop.getJSONObject("landing").put("navi_set", "#f0f0f0").put("logo", ""));
        pullToRefresh(root);
        // The refresh answer arrives asynchronously, so the test waits for the left icon to switch
        // back to the dark variant before checking the rest.
        idleUntil(() -> iconOf(root, R.id.navi_left) == R.drawable.tab_default_1_home);
        assertEquals(R.drawable.tab_default_1_cart, iconOf(root, R.id.navi_right));
        // The TextView captured before the refresh is checked again, so the refresh must update
        // that view in place rather than replace it.
        assertEquals(Color.BLACK, logoTxt.getCurrentTextColor());
    }

    @Test
    public void malformedAnswerLeavesTheGridEmpty() throws Exception {
        View root = startLanding().getView();
        RecyclerView grid = root.findViewById(R.id.recylerItem);
        assertEquals(4, count(root));

        // from now on the first product of each page comes without its price
        useShop(shop -> {
            // With four products per page, index 0 is page 1's first product and index 4 is page
            // 2's.
            shop.getJSONArray("products").getJSONObject(0).remove("price");
            shop.getJSONArray("products").getJSONObject(4).remove("price");
        });
        // Scrolling to the bottom asks for the next page; the assertion below shows it goes to
        // app_landing.php with next=2.
        scrollToBottom(root);
        idleUntil(() -> server.calls("app_landing.php").size() == 1);
        idleFor(300);
        assertEquals("2", server.calls("app_landing.php").get(0).get("next"));
        // The malformed page 2 adds nothing, and the four items already shown stay.
        assertEquals(4, count(root));
        scrollToBottom(root);
        idleFor(500);
        // A second scroll to the bottom makes no new request, so the call count stays at one.
        assertEquals(1, server.calls("app_landing.php").size());

        ((NestedScrollView) root.findViewById(R.id.landingScrollView)).scrollTo(0, 0);
        idleFor(100);
        // Pull-to-refresh asks for page 1 again, which is now malformed as well.
        pullToRefresh(root);
        idleUntil(() -> server.calls("app_landing.php").size() == 2);
        idleFor(300);
        // After this refresh both the adapter and the laid-out children are empty, so a bad first
        // page clears the old items instead of keeping them.
        assertEquals(0, count(root));
        assertEquals(0, grid.getChildCount());
    }
}
