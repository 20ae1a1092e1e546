/*
 * Tests of how the main web view's WebViewClient handles link URLs. Shop pages stay in the view,
 * with shouldOverrideUrlLoading returning false. tel, sms, mailto, market and intent: links start
 * other activities, with store pages or the link's fallback URL used when the target app is
 * absent. Order result pages make the app send an order stat once per order id, after a delay.
 * open asserts that page() handled the URL and returns the next started intent, checking its
 * action when one is given.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebViewClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Links the pages open: other apps' schemes, order results (new windows: MainBackTest). */
public class MainLinksTest extends AppTestBase {

    private ByappsWebView webView;
    private WebViewClient client;

    private void start() {
        webView = startMain().mainFragment.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent open(String url, String action) {
        assertTrue(url, page(webView, url));
        Intent intent = nextStarted();
        // A null action skips the action check, as for intent: links whose action varies.
        if (action != null) assertEquals(url, action, intent.getAction());
        return intent;
    }

    @Test
    public void linksOfOtherKindsOpenTheirApps() {
        // An installed package with this name lets the intent: link below open the app itself.
        PackageInfo pay = new PackageInfo();
        pay.packageName = "com.example.shoppay";
        shadowOf(app().getPackageManager()).installPackage(pay);
        start();
        assertFalse(client.shouldOverrideUrlLoading(webView, url("/shop/product/P1001")));
        assertEquals("tel:0200000000", open("tel:0200000000", Intent.ACTION_DIAL).getDataString());
        assertEquals("sms:0100000000", open("sms:0100000000", Intent.ACTION_SENDTO).getDataString());
        assertEquals("mailto:help@shop.example", open("mailto:help@shop.example", Intent.ACTION_SENDTO).getDataString());
        assertEquals("market://details?id=com.example.app", open("market://details?id=com.example.app", Intent.ACTION_VIEW).getDataString());

        // intent: links open the app when it is installed, else its store page, or the page's fallback
        Intent app = open("intent://pay?order=7#Intent;scheme=shoppay;package=com.example.shoppay;end", null);
        assertEquals("com.example.shoppay", app.getPackage());
        assertTrue("opened as a link from a page", app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("shoppay://pay?order=7", app.getDataString());
        // An absent package with no fallback opens that package's store page.
        assertEquals("market://details?id=com.example.missing",
                open("intent://pay#Intent;scheme=shoppay;package=com.example.missing;end", null).getDataString());
        // With a fallback URL, no activity starts and the web view loads the decoded fallback
        // instead.
        assertNull(open("intent://pay#Intent;scheme=shoppay;package=com.example.missing;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end", null));
        assertEquals("https://pay.example/web", webView.getUrl());

        // without a package: the app known from the link, else a message
        assertEquals("market://details?id=com.kakao.talk", open("intent:kakaolink://send?msg=hi#Intent;end", null).getDataString());
        // An unparsable intent: link starts nothing and shows the intent_scheme_type_error toast.
        assertNull(open("intent:#Intent;bad", null));
        assertEquals(app().getString(R.string.intent_scheme_type_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderResultPageSendsTheOrderStatOncePerOrder() throws Exception {
        start();
        String result = url("/shop/order/order_result.html?order_id=");
        // The same result URL is loaded twice, yet only one stat record is expected after the
        // delay.
        assertFalse(client.shouldOverrideUrlLoading(webView, result + "A100"));
        assertFalse(client.shouldOverrideUrlLoading(webView, result + "A100"));
        advance(3000); // the app sends the order stat after a delay
        idleUntil(() -> server.records("stat").size() == 1);
        // stat_data is a JSON string holding op order_loss and the order id taken from the URL.
        JSONObject data = new JSONObject(server.records("stat").get(0).get("stat_data"));
        assertEquals("order_loss", data.getString("op"));
        assertEquals("A100", data.getString("order_id"));

        // the same result page again sends nothing; the next order's does
        client.shouldOverrideUrlLoading(webView, result + "A100");
        advance(3000);
        idleFor(300);
        // Reloading A100's result page sends nothing new, so the stat count stays at one.
        assertEquals(1, server.records("stat").size());
        client.shouldOverrideUrlLoading(webView, result + "B200");
        advance(3000);
        // The new order B200 produces a second order record that contains its id.
        idleUntil(() -> server.records("order").size() == 2);
        assertTrue(server.records("order").get(1).get("stat_data").contains("B200"));

        // a stat of the next page still goes out after an order's
        page(webView, "byapps://shopStat?{\"op\":\"view\",\"prdno\":\"P1001\"}");
        // The page's own shopStat must still produce a third stat record after the order stats.
        idleUntil(() -> server.records("stat").size() == 3);
    }
}
