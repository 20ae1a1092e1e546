/*
 * Drives the landing page that sits in front of the main page in MainActivity's pager. It covers
 * the first request, banners and dots, header icons and badge, the product grid, the guide, the
 * column buttons, paging, pull to refresh and the links into the main web view. The static helpers
 * read views by id or act on them as a user would. newTimers counts banner timer threads against a
 * snapshot taken before the start. The second test swaps in a WebView shadow that records posts,
 * then replays them over HTTP with the app's cookies to read the server's pages.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cc.shoplink.stub.StubServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class LandingPageTest extends AppTestBase {

    /** Pulls the list down as the user does to refresh: the refresh listener the page set. */
    static void pullToRefresh(View root) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh acts as a finished pull, with no touch events.
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void scrollToBottom(View root) {
        NestedScrollView scroll = root.findViewById(R.id.landingScrollView);
        // Scrolling by the content's full height reaches the end of the list; the test expects
        // this to request the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    }

    static int iconOf(View root, int id) {
        // getCreatedFromResId gives the resource the drawable was made from, so icons compare
        // against R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The banner timers' threads running now that were not running before. */
    private static long newTimers(Set<Thread> before) {
        // java.util.Timer threads are named "Timer-" plus a number by default. Threads already
        // running before the start are excluded, so timers from elsewhere do not count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count();
    }

    private static boolean swipeTaken(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (100, 100): the pager returns true only when it takes the touch,
        // which is false while the guide is up and true after it closes.
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    @Test
    public void landingPageShowsPagesAndOpensLinks() throws Exception {
        // Stored before the start, so the first request carries mem_id "alice" and the cart badge
        // shows 3.
        Prefs.putString(app(), "byappsID", "alice");
        Prefs.putInt(app(), "badge_cart", 3);
        Set<Thread> timersBefore = Thread.getAllStackTraces().keySet();
        LandingFragment landing = startLanding();
        MainActivity main = (MainActivity) landing.getActivity();
        View root = landing.getView();
        String base = server.baseUrl();

        // page 1, asked for the member and in the language the app log's answer set
        StubServer.Call first = server.calls("app_landing.php").get(0);
        assertEquals("1", first.get("next"));
        assertEquals("alice", first.get("mem_id"));
        assertEquals("ko", first.get("app_lang"));
        assertEquals(0, main.viewPager.getCurrentItem());

        assertEquals("Best sellers", text(root, R.id.txtAlignTitle));
        assertEquals("Best sellers", text(root, R.id.txtAlignTitleS));

        // two banners, one dot each, the slider as wide as the screen and 750x400 high
        ViewPager slider = root.findViewById(R.id.slider);
        TabLayout dots = root.findViewById(R.id.tab_layout);
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals(2, dots.getTabCount());
        int width = main.getResources().getDisplayMetrics().widthPixels;
        View sliderParent = root.findViewById(R.id.sliderParent);
        assertEquals(View.VISIBLE, sliderParent.getVisibility());
        assertEquals(width, sliderParent.getLayoutParams().width);
        // The slider keeps a 750:400 ratio; for a 320 px width the height is 320 * 400 / 750 = 170
        // with integer division.
        assertEquals(width * 400 / 750, sliderParent.getLayoutParams().height);
        assertEquals(0, slider.getCurrentItem());

        // navi: home and cart icons for a light header, the cart's count, the shop's logo
        assertEquals(R.drawable.tab_default_1_home, iconOf(root, R.id.navi_left));
        assertEquals(R.drawable.tab_default_1_cart, iconOf(root, R.id.navi_right));
        assertEquals(View.GONE, root.findViewById(R.id.navi_left_badge).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.navi_right_badge).getVisibility());
        assertEquals("3", text(root, R.id.navi_right_badge));
        assertEquals(View.VISIBLE, root.findViewById(R.id.LogoImg).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.logoTxt).getVisibility());
        // The logo image loads after the page is shown, so the test waits for its drawable.
        idleUntil(() -> ((ImageView) root.findViewById(R.id.LogoImg)).getDrawable() != null);

        // the first page of products in the grid
        RecyclerView grid = root.findViewById(R.id.recylerItem);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(4, grid.getChildCount());
        assertEquals("Linen shirt", text(grid.getChildAt(0), R.id.productTitle));
        assertEquals("29,000", text(grid.getChildAt(0), R.id.productPrice));
        // Thumbnails arrive later from the server, so the test waits for the fourth cell's image
        // instead of checking it at once.
        idleUntil(() -> ((ImageView) grid.getChildAt(3).findViewById(R.id.productThumb)).getDrawable() != null);

        // the banners advance by themselves, the dots follow
        idleUntil(() -> slider.getCurrentItem() == 1);
        assertEquals(1, dots.getSelectedTabPosition());

        // the first-run guide: paging off until it is closed
        View guide = root.findViewById(R.id.reGuide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(main.getString(R.string.guide_notice), text(root, R.id.txtGuide));
        assertFalse(swipeTaken(main.viewPager));
        root.findViewById(R.id.btnGuideClose).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals("Y", Prefs.getString(main, "guideyn", ""));
        assertTrue(swipeTaken(main.viewPager));

        // the align buttons, in the bar and in its sticky copy
        root.findViewById(R.id.landingAlign_1).performClick();
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        root.findViewById(R.id.landingAlign_3_h).performClick();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        root.findViewById(R.id.landingAlign_2).performClick();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        idleFor(100);

        // scrolling to the bottom loads page 2, the last one
        scrollToBottom(root);
        // Page 2 adds two items to the four of page 1, 6 in all. A second scroll to the end must
        // send no third request, since page 2 is the last.
        idleUntil(() -> grid.getAdapter().getItemCount() == 6);
        assertEquals("2", server.calls("app_landing.php").get(1).get("next"));
        idleFor(100);
        scrollToBottom(root);
        idleFor(500);
        assertEquals(2, server.calls("app_landing.php").size());

        // pull to refresh (at the top of the list) reloads page 1
        ((NestedScrollView) root.findViewById(R.id.landingScrollView)).scrollTo(0, 0);
        idleFor(100);
        pullToRefresh(root);
        idleUntil(() -> server.calls("app_landing.php").size() == 3);
        idleUntil(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals("1", server.calls("app_landing.php").get(2).get("next"));
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipe_layout)).isRefreshing());
        // the new page 1's banners run on one timer: the last one stopped
        idleUntil(() -> newTimers(timersBefore) == 1);

        // a banner (the one shown), a product and a navi link open in the main web view
        int shown = slider.getCurrentItem();
        // The child on screen is found by its left edge, current item times the pager's width,
        // rather than by its index among the children.
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i).getLeft() == shown * slider.getWidth()) {
                slider.getChildAt(i).findViewById(R.id.bannerImg).performClick();
            }
        }
        // Which banner shows depends on the timer, so the expected page follows it: item 0 links
        // to the first banner's page, item 1 to the second's.
        assertEquals(base + (shown == 0 ? "/shop/event/spring" : "/shop/event/new"), main.mainFragment.webView.getUrl());
        assertEquals(1, main.viewPager.getCurrentItem());
        // Each link moves the pager to the main page (item 1), so the test goes back to the
        // landing page before the next one.
        main.viewPager.setCurrentItem(0);
        idleFor(100);
        grid.getChildAt(0).performClick();
        assertEquals(base + "/shop/product/P1001", main.mainFragment.webView.getUrl());
        main.viewPager.setCurrentItem(0);
        root.findViewById(R.id.navi_right).performClick();
        assertEquals(base + "/shop/cart", main.mainFragment.webView.getUrl());
        assertEquals(1, main.viewPager.getCurrentItem());

        // navi home goes to the main page
        main.viewPager.setCurrentItem(0);
        root.findViewById(R.id.navi_left).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        // Home only switches pages: the web view keeps the cart URL from the link before.
        assertEquals(base + "/shop/cart", main.mainFragment.webView.getUrl());

        // and none runs on once the app has closed
        closeApp();
        idleUntil(() -> newTimers(timersBefore) == 0);
    }

    /** Robolectric's WebView keeps no post: this one keeps the last (URL, data). */
    @Implements(WebView.class)
    public static class PostKeepingWebView extends ShadowWebView {
        /**
         * Kept static so the test can read what the app's web view posted; it is reset to null
         * before the start.
         */
        static String[] posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Only the last post is kept, its bytes turned into text with the platform charset.
            posted = new String[] {url, new String(data)};
        }
    }

    /** The stand-in's page as a web view loads it: with the app's cookies, and the posted data if any. */
    private static String fetch(String url, String data) throws Exception {
        // Sends the app's cookies for this URL, so the server sees the web view's session. With
        // data the request becomes a POST; without it, a GET.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        if (data != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(data.getBytes());
        }
        return new String(http.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    @Config(shadows = PostKeepingWebView.class)
    public void bannerLinkCreditsItsPointsOnceAndTheRewardListShowsThem() throws Exception {
        // Both banners get the same byapps link, so whichever one is child 0, the click goes
        // through the points path for "spring".
        useShop(shop -> {
            for (int i = 0; i < 2; i++) shop.getJSONObject("landing").getJSONArray("banner").getJSONObject(i).put("link", "byapps://bannerLink?spring");
        });
        Prefs.putString(app(), "byappsID", "alice");
        PostKeepingWebView.posted = null;
        LandingFragment landing = startLanding();
        MainActivity main = (MainActivity) landing.getActivity();
        View banner = ((ViewPager) landing.getView().findViewById(R.id.slider)).getChildAt(0).findViewById(R.id.bannerImg);

        banner.performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        // The click posts to check_banner_point.php. Replaying the post shows 30 points credited
        // to alice, 1230 in all. A second click gets the "already received" page, so the points
        // are credited once.
        assertEquals(url("/API6.0/check_banner_point.php"), PostKeepingWebView.posted[0]);
        assertTrue(fetch(PostKeepingWebView.posted[0], PostKeepingWebView.posted[1]).contains("Banner spring: 30 points (alice: 1230 points)"));
        banner.performClick();
        assertTrue(fetch(PostKeepingWebView.posted[0], PostKeepingWebView.posted[1]).contains("Banner spring points already received"));

        // The appPointList link from the main web view starts a WebviewActivity. Its url extra,
        // fetched with the same cookies, shows the balance and the banner's credit.
        page(main.mainFragment.webView, "byapps://appPointList");
        String rewards = fetch(started(WebviewActivity.class).get(0).getStringExtra("url"), null);
        assertTrue(rewards, rewards.contains("Points: 1230") && rewards.contains("Banner spring: 30 points"));
    }
}
