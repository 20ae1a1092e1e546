/*
 * Robolectric tests of the app's secondary screens: WebviewActivity windows opened by byapps:
 * commands from a page, AppUtils.activityStack, which keeps open windows for closeAllActivity, and
 * the start and exit popup banners. Commands go in through page on a web view, and each started
 * activity is then built with open or with Robolectric.buildActivity on its intent, so the test
 * controls its lifecycle. Main is paused and stopped while windows are on top and resumed
 * afterwards, where the URL given to closeAllActivity is checked. Banner taps are checked on
 * screen and as click records on the server. AppEndingShadow replaces Robolectric's finishAffinity
 * for one test so that ending the whole app can be seen.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Sub windows (WebviewActivity) and popup banners (PopBannerActivity). */
public class ScreenWindowTest extends AppTestBase {

    private void title(WebviewActivity window, String pageTitle) {
        // Calls the chrome client as the engine does when a loaded page has a title, without
        // loading any page.
        shadowOf(window.webView).getWebChromeClient().onReceivedTitle(window.webView, pageTitle);
    }

    @Test
    public void windowFeedAndPopupPagesOpenSubWindowsAndCloseAllActivityClosesThem() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, "byapps://window?" + url("/shop/event/spring"));
        WebviewActivity window = open(WebviewActivity.class);
        assertNotSame(main.mainFragment.webView, window.webView);
        assertEquals(url("/shop/event/spring"), window.webView.getUrl());
        // A plain window has the bottom menu and no top bar; the news window below has the top
        // bar.
        assertEquals(View.VISIBLE, window.findViewById(R.id.bottomMenu).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.screens_topbar).getVisibility());
        // Main goes to the background as it would under a window, and is only restarted and
        // resumed at the end, where the closeAllActivity URL is checked.
        mainController.pause().stop();

        // the news page: a title bar whose "pageTitle" gives way to the page's title
        page(main.mainFragment.webView, "byapps://shopNews");
        WebviewActivity news = open(WebviewActivity.class);
        assertEquals(url("/API6.0/news_feed.php"), news.webView.getUrl());
        assertEquals(View.VISIBLE, news.findViewById(R.id.screens_topbar).getVisibility());
        // The placeholder pageTitle stays until a page title arrives; only the first one replaces
        // it, so "Next page" is ignored, while a title? command from the page still sets it.
        assertEquals("pageTitle", news.titleView.getText().toString());
        title(news, "Shop news");
        title(news, "Next page");
        assertEquals("Shop news", news.titleView.getText().toString());
        page(news.webView, "byapps://title?Spring news");
        assertEquals("Spring news", news.titleView.getText().toString());
        news.findViewById(R.id.screens_top_close).performClick();
        assertTrue(news.isFinishing());

        // a popup of the app server: "not today" and close
        page(main.mainFragment.webView, "byapps://appPopup?" + url("/API6.0/app_popup.php"));
        WebviewActivity popup = open(WebviewActivity.class);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.screens_popup_bar).getVisibility());
        popup.findViewById(R.id.screens_popup_not_today).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(AppUtils.getToday(), pref("notToday"));

        // closeAllActivity from a window: every sub window closes (the image viewer and the login
        // too), its URL opens in the main view
        page(window.webView, "byapps://window?" + url("/shop/b"));
        WebviewActivity second = open(WebviewActivity.class);
        page(second.webView, "byapps://viewImage?" + url("/img/review1.png"));
        TouchImageViewActivity viewer = open(TouchImageViewActivity.class);
        page(main.mainFragment.webView, "byapps://shopLogin");
        LoginActivity login = open(LoginActivity.class);
        page(second.webView, "byapps://closeAllActivity?" + url("/shop/cart"));
        assertTrue(window.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(viewer.isFinishing());
        assertTrue(login.isFinishing());
        // Main is restarted and resumed before its URL is checked, as it would come back once
        // every window above it is gone.
        mainController.restart().resume();
        assertEquals(url("/shop/cart"), main.mainFragment.webView.getUrl());
    }

    @Test
    public void aClosedWindowIsNoLongerKeptForCloseAllActivity() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, "byapps://window?" + url("/shop/event/spring"));
        // Built from the started intent, not with open, so the controller can later take it
        // through pause, stop and destroy.
        ActivityController<WebviewActivity> window = Robolectric.buildActivity(WebviewActivity.class, started(WebviewActivity.class).get(0)).setup();
        assertTrue(AppUtils.activityStack.activities.containsValue(window.get()));
        // The lifecycle is run all the way to destroy before checking, so the window may leave the
        // stack at any step up to destroy.
        window.get().onBackPressed();
        window.pause().stop().destroy();
        assertFalse(AppUtils.activityStack.activities.containsValue(window.get()));
    }

    @Test
    public void aWindowBackOnTopTakesItsTitleAndTheLoginItOpened() {
        MainActivity main = startMain();
        // shopCoupon opens a coupons window with a title bar; a second window is then opened on
        // top of it from its page.
        page(main.mainFragment.webView, "byapps://shopCoupon");
        ActivityController<WebviewActivity> below = Robolectric.buildActivity(WebviewActivity.class, started(WebviewActivity.class).get(0)).setup();
        WebviewActivity coupons = below.get();
        page(coupons.webView, "byapps://window?" + url("/shop/b"));
        // below is paused and stopped as it would be under the new window, and restarted once the
        // top one is destroyed, so it is on top again.
        below.pause().stop();
        ActivityController<WebviewActivity> top = Robolectric.buildActivity(WebviewActivity.class, started(WebviewActivity.class).get(0)).setup();
        top.get().onBackPressed();
        top.pause().stop().destroy();
        below.restart().resume();

        // With a window above it closed, commands from this window's own page must still reach its
        // own title.
        page(coupons.webView, "byapps://title?My coupons");
        assertEquals("My coupons", coupons.titleView.getText().toString());
        page(coupons.webView, "byapps://shopLogin");
        LoginActivity login = open(LoginActivity.class);
        below.pause().stop();
        // Reloads are counted just before the login closes, so the one extra reload is the one
        // done when the coupons window comes back.
        int reloads = shadowOf(coupons.webView).getReloadInvocations();
        login.finish();
        below.restart().resume();
        assertEquals(reloads + 1, shadowOf(coupons.webView).getReloadInvocations());
    }

    /** Presses back on the main screen until a popup banner is started (at most 6 times). */
    private Intent backToBanner(MainActivity main) {
        // peekNextStartedActivity leaves the intent in the queue, so the open that follows can
        // still build the banner.
        for (int i = 0; i < 6; i++) {
            main.onBackPressed();
            Intent intent = shadowOf(main).peekNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(PopBannerActivity.class.getName())) return intent;
        }
        // null means no banner was started within six presses, which the not-today test expects.
        return null;
    }

    @Test
    public void startAndExitPopupsShowBannersWhoseTapReportsTheClickAndOpensTheLink() {
        MainActivity main = startMain();
        // advance(1000) lets timed start-up work run before the start banner is opened.
        advance(1000);
        PopBannerActivity start = open(PopBannerActivity.class);
        start.findViewById(R.id.screens_banner_image).performClick();
        assertTrue(start.isFinishing());
        assertEquals(url("/shop/event/spring"), main.mainFragment.webView.getUrl());
        // The click report arrives asynchronously, so its record is awaited; StubServer.answer
        // records click_pop under "click" whether it was sent to app_popup.php or to
        // app_finish_popup.php.
        idleUntil(() -> server.records("click").size() == 1);
        assertEquals("11", server.records("click").get(0).get("idx"));
        assertEquals(UID, server.records("click").get(0).get("app_uid"));
        assertEquals(1, server.calls("app_popup.php").size());

        // The exit banner is reached by backing out of main; its intent carries openidx 12, the
        // idx its tap then reports.
        assertEquals("12", backToBanner(main).getStringExtra("openidx"));
        open(PopBannerActivity.class).findViewById(R.id.screens_banner_image).performClick();
        assertEquals(url("/shop/event/new"), main.mainFragment.webView.getUrl());
        idleUntil(() -> server.records("click").size() == 2);
        assertEquals("12", server.records("click").get(1).get("idx"));
        assertEquals(1, server.calls("app_finish_popup.php").size());

    }

    /** Robolectric's finishAffinity only finishes the one activity: this one tells that the app was ended. */
    @Implements(Activity.class)
    public static class AppEndingShadow extends ShadowActivity {
        /**
         * Static, so it outlives a test; the test that uses it clears it first.
         */
        static boolean ended;

        @Implementation
        protected void finishAffinity() {
            // Set before calling super, so the call is seen however much super then does.
            ended = true;
            super.finishAffinity();
        }
    }

    @Test
    @Config(shadows = AppEndingShadow.class)
    public void notTodayKeepsTheBannersAwayForTheDayAndTheExitBannerEndsTheApp() {
        AppEndingShadow.ended = false;
        MainActivity main = startMain();
        advance(1000);
        // Not today on the start banner must leave the app running, unlike the same button on the
        // exit banner below.
        open(PopBannerActivity.class).findViewById(R.id.screens_banner_not_today).performClick();
        assertFalse("the start banner leaves the app open", AppEndingShadow.ended);
        backToBanner(main);
        PopBannerActivity exit = open(PopBannerActivity.class);
        exit.findViewById(R.id.screens_banner_not_today).performClick();
        assertTrue(exit.isFinishing());
        assertTrue("the exit banner ends the app", AppEndingShadow.ended);

        // the next start that day (a new process sets the Application's start flag)
        main = relaunch();
        advance(1000);
        // Even a banner the page asks for directly is not started on that day.
        page(main.mainFragment.webView, "byapps://appBanner?" + url("/shop/ev") + "|" + url("/img/b.png"));
        assertTrue(started(PopBannerActivity.class).isEmpty());
        assertNull(backToBanner(main));
        // With no exit banner, back ends in the plain back-finish dialog instead.
        assertTrue(dialogShows(string(R.string.back_finish_popup, string(R.string.app_name))));
        // Not-today taps are not reported as clicks, so the server holds no click record for the
        // whole test.
        assertTrue(server.records("click").isEmpty());
    }
}
