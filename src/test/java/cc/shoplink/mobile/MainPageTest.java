/*
 * Checks the main screen that startMain builds. The stored home page loads in the web view, and
 * the progress bar follows the page events the test replays by hand. The bridge script, with the
 * app's uid and the shop's inject_script, is evaluated only once a page has finished. The bottom
 * menu is built from the shop's tab_menu list, and each tab is checked by the intent it starts,
 * the badge it clears or the web view call it makes. The prev and next tabs are checked against
 * the web view's history, and the test reports full progress before each check of their enabled
 * state.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The main page and its bottom tab menu. */
public class MainPageTest extends AppTestBase {

    @Test
    public void mainPageLoadsStoredHomeWithProgressAndInjectsBridgeScript() throws Exception {
        // The uid is stored before the activity starts because the injected script carries it in
        // its barsQ('uuid', ...) call.
        Prefs.putString(app(), "app_uid", "uid-main");
        MainActivity main = startMain();
        ByappsWebView webView = main.mainFragment.webView;
        // The home page is the stub server's /shop/ page, which is expected both stored under
        // homeurl and loaded.
        String home = url("/shop/");
        assertEquals(home, pref("homeurl"));
        assertEquals(home, webView.getUrl());
        // the shop's script arrives (before or after the page was built): the page gets it once loaded
        idleUntil(() -> !pref("inject_js_set").equals(""));
        advance(600);

        // Page events come from calling the client's callbacks directly, not from a real page
        // load.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ProgressBar bar = main.findViewById(R.id.progress_horizontal);
        client.onPageStarted(webView, home, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        // A progress of 60 is expected to show first as a value strictly between 0 and 60 rather
        // than jump straight to 60; idleUntil waits for such a value.
        idleUntil(() -> bar.getProgress() > 0 && bar.getProgress() < 60);
        // Nothing is evaluated while the page is still loading; the script goes in only at
        // onPageFinished.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        client.onPageFinished(webView, home);
        assertEquals(View.GONE, bar.getVisibility());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The script doubles as the failure message, so a failed check prints what was actually
        // evaluated.
        assertTrue(script, script.contains("barsQ('uuid','uid-main')") && script.contains(shopData().getString("inject_script")));
        // The change flag is expected to be clear once the page has received the current script.
        assertFalse(webView.injectScriptChanged);
    }

    @Test
    public void tabMenuItemsComeFromTheServerAndRunTheirActions() throws Exception {
        // The menu cells must keep this order, and each cell carries its name as its tag.
        String[] names = {"home", "push", "news", "coupon", "cart", "share", "settings", "reload"};
        useShop(shop -> {
            JSONArray tabs = new JSONArray();
            for (String name : names) {
                // Only the cart tab gets a url, and it has {base} in it; the cart case below
                // expects the server's base url in its place.
                tabs.put(new JSONObject().put("name", name).put("url", name.equals("cart") ? "{base}/shop/cart" : "").put("img", ""));
            }
            shop.put("tab_menu", tabs);
        });
        // A stored badge_cart of 2 must show as the text of the cart cell's badge.
        Prefs.putInt(app(), "badge_cart", 2);
        MainActivity main = startMain();
        ByappsWebView webView = main.mainFragment.webView;
        TabMenu menu = main.mainFragment.bottomMenu;
        assertEquals(names.length, menu.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], menu.getChildAt(i).getTag());
        }
        assertEquals("2", badge(menu, "cart").getText().toString());

        String base = server.baseUrl();
        // A product page is loaded first so that the home click proves it navigates back to
        // /shop/.
        webView.loadUrl(base + "/shop/product/P1001");
        cell(menu, "home").performClick();
        assertEquals(base + "/shop/", webView.getUrl());

        // Push, news and coupon have empty urls from the server and open the app's own feed pages;
        // cart opens the server's url with {base} filled in.
        String[][] pages = {{"push", "/API6.0/push_feed.php"}, {"news", "/API6.0/news_feed.php"},
                {"coupon", "/API6.0/app_coupon.php"}, {"cart", "/shop/cart"}};
        for (String[] page : pages) {
            assertEquals(page[0], View.VISIBLE, badge(menu, page[0]).getVisibility());
            cell(menu, page[0]).performClick();
            Intent opened = nextStarted();
            assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(base + page[1], opened.getStringExtra("url"));
            // The -1 default makes this fail if the key was never written, so it proves a 0 was
            // stored.
            assertEquals(0, Prefs.getInt(app(), "badge_" + page[0], -1));
            assertEquals(page[0], View.GONE, badge(menu, page[0]).getVisibility());
        }

        cell(menu, "share").performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; its text is
        // /shop/ because the home click left the view there.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(base + "/shop/", send.getStringExtra(Intent.EXTRA_TEXT));
        cell(menu, "settings").performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        cell(menu, "reload").performClick();
        // Reload is expected both to reload the page and to clear the cache.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void prevAndNextFollowTheWebViewHistory() {
        MainActivity main = startMain();
        ByappsWebView webView = main.mainFragment.webView;
        TabMenu menu = main.mainFragment.bottomMenu;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // With an empty history, both arrows stay off even after a full progress report.
        chrome.onProgressChanged(webView, 100);
        assertFalse(cell(menu, "prev").isEnabled());
        assertFalse(cell(menu, "next").isEnabled());

        shadowOf(webView).pushEntryToHistory(url("/shop/"));
        // After two entries the product page is current, so only going back is possible.
        shadowOf(webView).pushEntryToHistory(url("/shop/product/P1001"));
        chrome.onProgressChanged(webView, 100);
        assertTrue(cell(menu, "prev").isEnabled());
        assertFalse(cell(menu, "next").isEnabled());

        cell(menu, "prev").performClick();
        chrome.onProgressChanged(webView, 100);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // One step back makes the first entry current: back turns off and forward turns on.
        assertFalse(cell(menu, "prev").isEnabled());
        assertTrue(cell(menu, "next").isEnabled());
        cell(menu, "next").performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // the home tab starts a new history once the home page has loaded
        cell(menu, "home").performClick();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }
}
