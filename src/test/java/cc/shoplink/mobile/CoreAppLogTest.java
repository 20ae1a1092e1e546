/*
 * Checks the app_log request the app sends at start and what it does with the server's answer. It
 * covers the stored settings, the badge counts and the launcher badge, the pager and the tab menu.
 * It also covers the fallback to the stored answer when a new one is malformed, and a second send
 * when the answer asks for init. Tests that look at a later start change the server's shop data
 * with useShop before relaunch(), so the second start meets a fresh server whose call list holds
 * only that start's requests.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import cc.shoplink.stub.StubServer;
import java.util.List;
import org.junit.Test;

/** The app log at the start: what the app sends and how it applies the server's answer. */
public class CoreAppLogTest extends AppTestBase {

    /** The launcher badge count the app last broadcast. */
    private int launcherBadge() {
        // Walks every broadcast recorded so far and keeps the count of the last
        // BADGE_COUNT_UPDATE, so a later broadcast overrides an earlier one; -1 means none was
        // sent.
        int count = -1;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) count = intent.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void startSendsTheDeviceAndAppliesTheAnswer() {
        MainActivity main = startMain();
        Context ctx = app();

        assertEquals(1, server.calls("app_log.php").size());
        StubServer.Call log = server.calls("app_log.php").get(0);
        assertEquals("android", log.get("app_os"));
        assertEquals("1.0", log.get("app_ver"));
        assertEquals(Build.MODEL, log.get("device_name"));
        assertEquals(Build.VERSION.RELEASE, log.get("device_ver"));
        assertEquals(ctx.getPackageName(), log.get("app_package"));
        assertEquals(UID, log.get("app_uid"));
        // A first start sends dau_mau and update "0"; the later-start test expects an empty
        // dau_mau and the stored update value instead.
        assertEquals("dau_mau", log.get("dau_mau"));
        assertEquals("0", log.get("update"));

        // the settings are stored
        assertEquals(url("/shop/"), Prefs.getString(ctx, "homeurl", ""));
        assertEquals(url("/shop/"), main.mainFragment.webView.getUrl());
        assertEquals("20250301", Prefs.getString(ctx, "update", ""));
        assertEquals(2, Prefs.getInt(ctx, "splash_showtime", 0));
        assertTrue(Prefs.getBoolean(ctx, "auto_login", false).booleanValue());
        assertEquals("ko", Prefs.getString(ctx, "app_lang", ""));
        // a first news, coupon and push each count one, and the launcher shows the sum
        assertEquals(1, Prefs.getInt(ctx, "badge_news", 0));
        assertEquals(1, Prefs.getInt(ctx, "badge_coupon", 0));
        assertEquals(1, Prefs.getInt(ctx, "badge_push", 0));
        // The launcher badge is the sum of the three stored counts: 1 + 1 + 1 = 3.
        assertEquals(3, launcherBadge());
        // the landing page in front of the main page, whose tab menu is the shop's
        assertEquals(2, main.viewPager.getAdapter().getCount());
        assertEquals(5, main.mainFragment.webView.tabMenu.getChildCount());
        assertFalse(ByappsApplication.isRunning);
    }

    @Test
    public void laterStartCountsOnlyNewerNewsAndSendsWhatIsStored() throws Exception {
        startMain();
        // The newnews value is newer than the one the first start stored, while the newcoupon
        // value is older than the stored coupon value, so only the news count should rise.
        useShop(shop -> shop.getJSONObject("versions").put("newnews", "20250302").put("newcoupon", "20250101"));
        relaunch();
        Context ctx = app();

        // News goes from 1 to 2 and its stored value is replaced. The coupon count and value stay,
        // so the launcher shows 2 + 1 + 1 = 4.
        assertEquals(2, Prefs.getInt(ctx, "badge_news", 0));
        assertEquals("20250302", Prefs.getString(ctx, "newnews", ""));
        assertEquals(1, Prefs.getInt(ctx, "badge_coupon", 0));
        assertEquals("20250215", Prefs.getString(ctx, "newcoupon", ""));
        assertEquals(4, launcherBadge());

        // Index 0 on the new server is the second start's log, which carries the update and
        // language values the first answer stored.
        StubServer.Call log = server.calls("app_log.php").get(0);
        assertEquals("", log.get("dau_mau"));
        assertEquals("20250301", log.get("update"));
        assertEquals("ko", log.get("app_lang"));
    }

    @Test
    public void malformedAnswerFallsBackToTheStoredOne() throws Exception {
        startMain();
        String stored = pref("applogData");
        // Runs the start popup's one-second delay. started() then drains the recorded starts, so
        // the later count covers only the relaunch's popup.
        advance(2000);
        started(PopBannerActivity.class);
        // an answer without "expire" does not parse; relaunch() returns only once an answer is applied
        useShop(shop -> shop.getJSONObject("app").remove("expire"));
        relaunch();

        // The malformed answer is still a single call on the new server. The stored applogData is
        // left as it was, and the relaunch still opens one popup, with openidx 11.
        assertEquals(1, server.calls("app_log.php").size());
        assertEquals(stored, pref("applogData"));
        advance(2000);
        List<Intent> pops = started(PopBannerActivity.class);
        assertEquals(1, pops.size());
        assertEquals("11", pops.get(0).getStringExtra("openidx"));
    }

    @Test
    public void answerAskingForInitSendsTheLogAgain() throws Exception {
        // This server answers with code "0" and init "Y"; the test expects a second app_log, and
        // the second one is sent to the regular server.
        StubServer initServer = startShop(shop -> shop.getJSONObject("app").put("code", "0").put("init", "Y"));
        try {
            AppConfig.apiHost = initServer.baseUrl();
            MainActivity main = buildMain(null);
            // the log goes out on Volley's thread; the answer waits on the main looper
            long deadline = System.currentTimeMillis() + 10000;
            while (initServer.calls("app_log.php").isEmpty()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            AppConfig.apiHost = server.baseUrl();
            idleUntil(() -> !server.calls("app_log.php").isEmpty() && main.mainFragment != null
                    && main.mainFragment.webView != null && main.mainFragment.webView.getUrl() != null);

            // Exactly one log reached initServer, and homeurl was stored from the regular server's
            // answer.
            assertEquals(1, initServer.calls("app_log.php").size());
            assertEquals(url("/shop/"), pref("homeurl"));
        } finally {
            initServer.stop();
        }
    }
}
