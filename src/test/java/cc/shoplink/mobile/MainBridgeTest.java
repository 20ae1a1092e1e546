package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** byapps:// commands from the page, by URL and by the byappsJSI bridge. */
public class MainBridgeTest extends AppTestBase {

    private TabMenu menu;
    private ByappsWebView webView;

    private void start() {
        // The ids are stored before startMain so the activity finds them from its start.
        Prefs.putString(app(), "app_uid", "uid-7");
        Prefs.putString(app(), "app_gaid", "gaid-7");
        MainActivity main = startMain();
        menu = main.mainFragment.bottomMenu;
        webView = main.mainFragment.webView;
    }

    private void command(String command) {
        // page must report the command URL as handled by the app rather than loaded.
        assertTrue(page(webView, "byapps://" + command));
    }

    /** The page calls byappsJSI.callAPI(key, params). */
    private void callApi(String key, String params) {
        ((ByappsWebView.JsInterface) shadowOf(webView).getJavascriptInterface("byappsJSI")).callAPI(key, params);
        // The bridge call's effect is checked only after a short idle, giving queued work on the
        // main looper time to run.
        idleFor(50);
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCommandsRunByUrlAndByBridge() {
        start();
        command("getDeviceInfo?onDevice");
        // The query names the callback, which is called with the uid and the ad id as quoted
        // strings.
        assertEquals("onDevice('uid-7','gaid-7');", lastScript());

        command("badgeCart?3");
        // The count is stored in badge_cart and also shown on the bottom menu's cart badge.
        assertEquals(3, Prefs.getInt(app(), "badge_cart", 0));
        assertEquals("3", badge(menu, "cart").getText().toString());
        assertEquals(View.VISIBLE, badge(menu, "cart").getVisibility());

        command("showMsg?Welcome%20back");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());

        command("hideBottomMenu");
        // Hiding is checked only after the clock advances one second, whereas showing is checked
        // at once.
        advance(1000);
        assertEquals(View.GONE, menu.getVisibility());
        command("showBottomMenu");
        assertEquals(View.VISIBLE, menu.getVisibility());

        Prefs.putString(app(), "updatever", "1.0.1");
        command("checkUpdate?onVersions");
        // The callback receives the app's own version 1.0 and the stored updatever 1.0.1.
        assertEquals("onVersions('1.0','1.0.1');", lastScript());

        command("saveName?Kim%20Minji");
        assertEquals("Kim Minji", pref("userName"));
        callApi("setLocale", "ja");
        // "ja" is stored as ja_JP; the unknown "xx" leaves the previous locale untouched.
        assertEquals("ja_JP", pref("set_lang"));
        callApi("setLocale", "xx");
        assertEquals("ja_JP", pref("set_lang"));

        // Takes the start popup off the started queue, so the final assertNull concerns only the
        // two commands below.
        started(PopBannerActivity.class); // the start popup, 1 s after the start
        String page = webView.getUrl();
        String script = lastScript();
        int toasts = ShadowToast.shownToastCount();
        // Both an unknown command and an empty one still count as handled, yet change neither the
        // URL nor the script nor the toasts, and start no activity.
        command("noSuchCommand?x");
        command("");
        assertEquals(page, webView.getUrl());
        assertEquals(script, lastScript());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(nextStarted());
    }

    @Test
    public void deviceIdsGoOnlyToTheShopsOwnPagesAndTheAdIdOnlyWhenAllowed() {
        start();
        // a page of another site may not read them while the shop's script_api is off
        webView.loadUrl("https://tracker.example/page");
        // Neither the URL command nor the bridge call produces a script for the other site's page
        // while script_api is off.
        command("getDeviceInfo?steal");
        callApi("getDeviceId", "steal");
        assertNull(lastScript());

        // With script_api on, the same page gets the uid; adid_prevent on blanks the ad id to an
        // empty string.
        Prefs.putString(app(), "script_api", "Y");
        Prefs.putString(app(), "adid_prevent", "Y");
        command("getDeviceInfo?onDevice");
        assertEquals("onDevice('uid-7','');", lastScript());
        // getDeviceId answers with the uid only.
        callApi("getDeviceId", "onId");
        assertEquals("onId('uid-7');", lastScript());
    }

    @Test
    public void badgeCountsStayValidAndMessagesKeepTheirText() {
        start();
        command("badgeCart?1");
        command("badgeCart?down");
        // "down" decrements the count: from 1, two decrements stay at 0 instead of going negative,
        // and a zero count hides the badge.
        command("badgeCart?down");
        assertEquals(0, Prefs.getInt(app(), "badge_cart", -1));
        assertEquals(View.GONE, badge(menu, "cart").getVisibility());
        // A negative number is stored as 0.
        command("badgeCart?-5");
        assertEquals(0, Prefs.getInt(app(), "badge_cart", -1));

        // the page encodes its text once (encodeURIComponent): a "%" in it stays
        command("showMsg?50%25%20off%20today");
        assertEquals("50% off today", ShadowToast.getTextOfLatestToast());
    }
}
