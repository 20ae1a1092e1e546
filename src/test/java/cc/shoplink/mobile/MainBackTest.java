/*
 * Robolectric tests of MainActivity.onBackPressed in each of its states. They cover going back in
 * the main web view's history, the two-press exit with a toast, closing the in-page popup window
 * opened through the chrome client's onCreateWindow, and the exit sequence of finish banner,
 * finish page and confirm dialog. start places the view pager on the main page and pushes two
 * history entries, so the main view can go back until a test turns that off. openWindow drives
 * onCreateWindow directly and checks that the popup adds exactly one child to the fragment's body
 * layout.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The back key: back in the page, out of the popup window, then out of the app. */
public class MainBackTest extends AppTestBase {

    /**
     * Set by start, which every test calls first.
     */
    private MainActivity main;
    private ByappsWebView webView;

    /** Starts on the main page (the user has moved past the landing page) with two pages in its history. */
    private void start() {
        main = startMain();
        // Page 1 of the view pager is the main page, so back presses reach the main web view and
        // not the landing page.
        main.viewPager.setCurrentItem(1);
        webView = main.mainFragment.webView;
        // Two shadow history entries make the main web view able to go back.
        shadowOf(webView).pushEntryToHistory(url("/shop/"));
        shadowOf(webView).pushEntryToHistory(url("/shop/product/P1001"));
    }

    @Test
    public void backGoesBackInThePageThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        useShop(shop -> {
            // With finish_popup off and no popups, the exit is neither intercepted by a banner nor
            // confirmed by a dialog.
            shop.getJSONObject("settings").put("finish_popup", "N");
            shop.put("popups", new JSONArray());
        });
        start();
        // Toasts from earlier runs or from startup may already be counted, so only the increase is
        // checked.
        int toasts = ShadowToast.shownToastCount();
        // The first press goes back in the page once and shows no toast.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(toasts, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertEquals(app().getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms, longer than the two-second window, makes the next press count as a
        // first press again: it shows another toast and does not finish.
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press falls within two seconds of the previous one, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A page opens a new window (target _blank): the in-page popup window, above the page. */
    private WebView openWindow(ViewGroup body, int views) {
        // The transport travels in a message on the main looper; onCreateWindow must fill it with
        // popupWebView and return true.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                new Handler(Looper.getMainLooper()).obtainMessage(0, transport)));
        assertTrue(webView.isPopupOpen);
        assertSame(webView.popupWebView, transport.getWebView());
        // The popup must add exactly one container to the body layout.
        assertEquals(views + 1, body.getChildCount());
        return transport.getWebView();
    }

    @Test
    public void newWindowOpensThePopupWindowWhichBackAndItsCloseButtonClose() {
        start();
        ViewGroup body = main.mainFragment.itemBodyLayout;
        int views = body.getChildCount();
        WebView popup = openWindow(body, views);
        int toasts = ShadowToast.shownToastCount();
        // The popup has its own history, so the first back press goes back inside the popup and
        // not in the main page.
        shadowOf(popup).pushEntryToHistory("https://pay.example/step1");
        shadowOf(popup).pushEntryToHistory("https://pay.example/step2");
        main.onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        // The next press asks the popup page to close itself by running self.close() in it,
        // instead of removing the view directly.
        main.onBackPressed();
        assertEquals("self.close()", shadowOf(popup).getLastEvaluatedJavascript());
        // Calling onCloseWindow stands for the page's own close; it removes the popup container
        // and clears isPopupOpen.
        shadowOf(webView).getWebChromeClient().onCloseWindow(popup); // the popup's page closes itself
        assertFalse(webView.isPopupOpen);
        assertEquals(views, body.getChildCount());
        // Throughout the popup's lifetime the main view never went back and no exit toast
        // appeared.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(toasts, ShadowToast.shownToastCount());

        popup = openWindow(body, views);
        // The close button is the first child of the container added at index views.
        Button close = (Button) ((ViewGroup) body.getChildAt(views)).getChildAt(0);
        assertEquals(app().getString(R.string.close_window), close.getText().toString());
        close.performClick();
        assertFalse(webView.isPopupOpen);
        assertEquals(views, body.getChildCount());
        // Closing by the button also destroys the popup web view.
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void exitShowsTheShopsFinishBannerThenItsFinishPageThenTheConfirm() {
        start();
        // With no history left, back presses go straight to the exit path.
        shadowOf(webView).setCanGoBack(false);
        // Drains an activity that may already have been started, so the next nextStarted returns
        // only launches caused by the back key.
        nextStarted();
        main.onBackPressed();
        main.onBackPressed();
        // Two presses, which would otherwise exit, start PopBannerActivity with the shop's finish
        // popup data.
        Intent banner = nextStarted();
        assertEquals(PopBannerActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("12", banner.getStringExtra("openidx"));
        assertEquals(url("/img/pop12.png"), banner.getStringExtra("imgurl"));
        assertEquals(url("/API6.0/app_finish_popup.php"), banner.getStringExtra("apiurl"));

        // The following press opens the finish page in WebviewActivity at the same API URL the
        // banner received.
        main.onBackPressed();
        Intent page = nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url("/API6.0/app_finish_popup.php"), page.getStringExtra("url"));

        // finish_popup is on: the exit is confirmed
        main.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof AppDialog && confirm.isShowing());
        // Answering no dismisses the dialog and keeps the activity; answering yes after a new
        // press finishes it.
        tapButton(string(android.R.string.no));
        assertFalse(confirm.isShowing() || main.isFinishing());
        main.onBackPressed();
        tapButton(string(android.R.string.yes));
        assertTrue(main.isFinishing());
    }
}
