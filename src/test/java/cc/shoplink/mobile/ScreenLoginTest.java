package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import cc.shoplink.stub.StubServer;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The shop's member login: LoginActivity, the login bridge calls, the auto login. */
public class ScreenLoginTest extends AppTestBase {

    private static String lastScript(ByappsWebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The form the auto login's script posts, as the page reads its string. */
    private static Map<String, String> postedForm(String script) throws Exception {
        // Takes the text between "body:'" (6 characters long) and "'}).then", then undoes the
        // script's escaping of single quotes; for example "body:'a=1&b=2'}).then" gives "a=1&b=2".
        String body = script.substring(script.indexOf("body:'") + 6, script.indexOf("'}).then")).replace("\\'", "'");
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            // Each pair splits at its first '=' before URL-decoding, so a decoded value may hold
            // '=' or '&'.
            form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        return form;
    }

    /** The auto login resumes 31 minutes after the last one. */
    private void resumeAfterHalfAnHour(MainActivity main) {
        // lastWebLoadTime is in seconds; moving it 31 minutes back passes the thirty-minute mark,
        // pause/resume runs the check, and 1000 ms lets the script be evaluated.
        ReflectionHelpers.setField(main, "lastWebLoadTime", System.currentTimeMillis() / 1000 - 31 * 60);
        mainController.pause().resume();
        advance(1000);
    }

    @Test
    public void shopLoginOpensTheLoginAndTheMainPageFollowsWhenItCloses() {
        MainActivity main = startMain();
        ByappsWebView web = main.mainFragment.webView;
        page(web, "byapps://shopLogin");
        LoginActivity login = open(LoginActivity.class);
        mainController.pause().stop();
        assertEquals(url("/member/login.html"), ((ByappsWebView) login.findViewById(R.id.webview)).getUrl());
        // The reload count is taken before the close, so closing with no page to return to must
        // add exactly one reload.
        int reloads = shadowOf(web).getReloadInvocations();
        login.findViewById(R.id.screens_top_close).performClick();
        assertTrue(login.isFinishing());
        mainController.restart().resume();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // with a page to return to
        page(web, "byapps://shopLogin?" + url("/shop/mypage"));
        login = open(LoginActivity.class);
        mainController.pause().stop();
        login.onBackPressed();
        mainController.restart().resume();
        assertEquals(url("/shop/mypage"), web.getUrl());
        // Going back with a return url loads that page instead, with no extra reload.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // not from a page of another site
        web.loadUrl("https://elsewhere.example/page");
        page(web, "byapps://shopLogin");
        // Once the view shows another site, shopLogin opens no LoginActivity.
        assertTrue(started(LoginActivity.class).isEmpty());
    }

    @Test
    public void certsStoreTheMemberAutoLoginPostsItAgainAfterThirtyMinutesLogoutClears() throws Exception {
        useShop(shop -> shop.getJSONObject("app").put("script_api", "Y"));
        MainActivity main = startMain();
        ByappsWebView web = main.mainFragment.webView;
        page(web, "byapps://loginCert?alice");
        idleUntil(() -> pref("byappsID").equals("alice"));
        assertEquals("cert", server.calls("login_cert_self.php").get(0).get("app_op"));
        assertEquals(UID, server.calls("login_cert_self.php").get(0).get("app_uid"));
        // The loginCert answer's points, 1200, are stored as apppoint.
        assertEquals(1200, Prefs.getInt(main, "apppoint", 0));
        // the page hands over the member's login: kept encrypted with the shop's key
        page(web, "byapps://autoLoginCert?" + Uri.encode("{\"mid\":\"bob\",\"pw\":\"p&ss=w'rd\",\"tid\":\"1\"}"));
        idleUntil(() -> pref("byappsID").equals("bob"));
        StubServer.Call cert = server.calls("login_cert_self.php").get(1);
        assertEquals("auto_cert", cert.get("app_op"));
        assertEquals("bob", cert.get("mem_id"));
        assertEquals(url("/shop/login"), pref("shop_login_exe"));
        // The stored key must not hold the password as plain text.
        assertFalse(pref("shop_key").contains("p&ss=w'rd"));

        // the page asks for the login: the app posts the member's values as they are to the shop from the page
        page(web, "byapps://autoLogin");
        advance(1000);
        String loginScript = lastScript(web);
        // The fetch goes to the login url stored from the cert answer as shop_login_exe.
        assertTrue(loginScript, loginScript.startsWith("fetch('" + url("/shop/login") + "'"));
        Map<String, String> form = postedForm(loginScript);
        assertEquals("bob", form.get("member_id"));
        // The password's '&', '=' and single quote survive the script's escaping and encoding
        // unchanged.
        assertEquals("p&ss=w'rd", form.get("member_passwd"));

        page(web, "byapps://getAppPoint?mark");
        mainController.pause().resume();
        advance(1000);
        // A resume within thirty minutes repeats no login, so the last script is still the
        // getAppPoint reply.
        assertEquals("mark(0);", lastScript(web));
        resumeAfterHalfAnHour(main);
        assertEquals(loginScript, lastScript(web));

        page(web, "byapps://shopLogout");
        for (String key : new String[] {"byappsID", "shop_key", "shop_host", "shop_login_exe", "shop_login_param", "shop_login_key"}) {
            assertEquals(key, "", pref(key));
        }
        page(web, "byapps://getAppPoint?mark");
        resumeAfterHalfAnHour(main);
        // After logout, even a resume past thirty minutes posts no login.
        assertEquals("mark(0);", lastScript(web));
    }

    @Test
    public void aShopWithoutLogoutPageKeepsTheLogin() throws Exception {
        useShop(shop -> {
            shop.getJSONObject("app").put("script_api", "Y");
            // An empty logout_url is what this test depends on.
            shop.getJSONObject("login").put("logout_url", "");
        });
        ByappsWebView web = startMain().mainFragment.webView;
        page(web, "byapps://autoLoginCert?" + Uri.encode("{\"mid\":\"bob\",\"pw\":\"s3cret\",\"tid\":\"1\"}"));
        // Waits for the cert answer's host, "shop", to be stored.
        idleUntil(() -> pref("shop_host").equals("shop"));
        // going to the shop's pages keeps the login
        page(web, url("/shop/product/P1001"));
        assertEquals("bob", pref("byappsID"));
    }
}
