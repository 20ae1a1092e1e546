/*
 * Robolectric tests that drive the app's start-up screens and settings switches, checking both
 * what the screens show and what reached the server. Each test starts the main screen with
 * startMain, then builds the activities the app asked to start, with open or with buildActivity on
 * their intent, so the test controls their lifecycle. Asynchronous work such as the splash
 * download and the push_state posts is awaited with idleUntil before asserting. Timed behaviour is
 * stepped with advance. The toast texts the tests wait for come from answered, in the same form
 * StubServer.pushState builds.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;
import androidx.appcompat.widget.SwitchCompat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, notice screen, push agreement; the settings screen's switches. */
public class ScreenStartTest extends AppTestBase {

    /**
     * True while a dialog with the push agreement text, filled in with the app name, is shown; the
     * splash test checks it both before and after the splash ends.
     */
    private boolean pushDialogShows() {
        return dialogShows(string(R.string.push_agree, string(R.string.app_name)));
    }

    /**
     * Finishing the splash lets the start flow go on to the notice or the push agreement, which
     * the callers then expect.
     */
    private void splashCloses() {
        open(SplashActivity.class).finish();
    }

    private static String answered(String op, boolean agreed) {
        // Gives, for example, "retarget notifications declined on " followed by today's date as
        // yyyy-MM-dd, the same text StubServer.pushState builds (it sends it URL-encoded), so a
        // toast with it shows the server's answer reached the screen.
        return op + " notifications " + (agreed ? "agreed" : "declined") + " on " + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void splashShowsTheDownloadedImageForShowtimeThenThePushAgreementFollows() throws Exception {
        // The value "3" is read as seconds: the checks below expect the close by 3000 ms and not
        // at 2900 ms.
        useShop(shop -> shop.getJSONObject("settings").put("splash_showtime", "3"));
        MainActivity main = startMain();
        Intent splashIntent = started(SplashActivity.class).get(0);
        // A non-empty newsplash preference marks the shop's splash image as downloaded, and the
        // request count below shows it was fetched only once.
        idleUntil(() -> !pref("newsplash").equals(""));
        assertEquals(1, server.calls("/img/splash.png").size());

        // its close is timed from its start, which lies between before and after
        long before = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        long after = SystemClock.uptimeMillis();
        ImageView image = splash.findViewById(R.id.screens_splash_image);
        // Waiting until the drawable no longer comes from the default resource makes sure the
        // downloaded image, not the built-in one, is on screen.
        idleUntil(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.screens_splash_default);
        // If the close timer started at t, with before <= t <= after, the close is due at t +
        // 3000; at before + 2900 it is still at least 100 ms away, so the splash must be open, and
        // advance moves the clock by the time left until then.
        advance(before + 2900 - SystemClock.uptimeMillis());
        assertFalse(splash.isFinishing());
        assertFalse(pushDialogShows());
        // At after + 3000 the due time t + 3000 has passed for any t in that window, so the splash
        // must be finishing, and only now may the push agreement appear.
        advance(after + 3000 - SystemClock.uptimeMillis());
        assertTrue(splash.isFinishing());
        assertEquals("the shop's splash_ani", R.anim.fade_out, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
        assertTrue(pushDialogShows());
    }

    @Test
    public void pushAgreementAgreedThenDeclined() {
        MainActivity main = startMain();
        splashCloses();
        // The toast with the server's answer is awaited because the push_state.php post completes
        // asynchronously.
        tapButton(string(R.string.agree));
        idleUntil(() -> ShadowToast.showedToast(answered("push", true)));
        // The default given to getBoolean is the opposite of the expected value, so a preference
        // that was never written fails the check; the decline below does the same the other way.
        assertTrue(Prefs.getBoolean(main, "pushEnable", false));
        assertEquals("1", server.calls("push_state.php").get(0).get("push_agree"));
        assertEquals("1", server.agreement(UID, "push"));

        // the shop's page asks again; this time the user declines
        page(main.mainFragment.webView, "byapps://pushAgree");
        assertTrue(pushDialogShows());
        tapButton(string(android.R.string.cancel));
        // Waiting on the agreement the server stored shows the decline reached push_state.php with
        // push_agree 0.
        idleUntil(() -> "0".equals(server.agreement(UID, "push")));
        assertFalse(Prefs.getBoolean(main, "pushEnable", true));
        assertEquals("0", server.calls("push_state.php").get(1).get("push_agree"));
    }

    @Test
    public void firstKoreanStartShowsTheNoticeBeforeThePushAgreement() {
        // The locale is set before startMain, so the start flow already sees Korean and puts the
        // notice screen first.
        Locale.setDefault(Locale.KOREA);
        MainActivity main = startMain();
        splashCloses();
        assertFalse(pushDialogShows());
        // The notice is started for a result, so its intent comes from the for-result queue, and
        // its answer must be fed back with receiveResult below.
        Intent noticeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, noticeIntent).setup().get();
        notice.findViewById(R.id.screens_notice_confirm).performClick();
        assertTrue(notice.isFinishing());
        assertEquals(AppUtils.getToday(), pref("notice_confirm"));
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
        // Robolectric does not deliver the result on its own, so the RESULT_OK and data the notice
        // set are handed to main here, which then shows the push agreement.
        shadowOf(main).receiveResult(noticeIntent, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        assertTrue(pushDialogShows());
    }

    @Test
    public void settingsSwitchesPostPushStateAndKeepTheAnsweredValue() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, "byapps://showSettings");
        SettingsActivity settings = open(SettingsActivity.class);
        int[] kinds = {R.id.screens_switch_retarget, R.id.screens_switch_reminder, R.id.screens_switch_etiquette};
        // The kind switches start disabled and become usable once push is switched on, which the
        // first click below does.
        assertFalse(settings.findViewById(kinds[0]).isEnabled());
        settings.findViewById(R.id.screens_switch_push).performClick();
        // Going by the toasts awaited next, these clicks turn push on and each kind off, one
        // push_state.php post per switch, four in all.
        for (int id : kinds) settings.findViewById(id).performClick();
        // the server's answers are shown, and the values kept
        idleUntil(() -> ShadowToast.showedToast(answered("push", true)) && ShadowToast.showedToast(answered("retarget", false))
                && ShadowToast.showedToast(answered("reminder", false)) && ShadowToast.showedToast(answered("etiquette", false)));
        assertEquals(4, server.calls("push_state.php").size());
        assertTrue(Prefs.getBoolean(main, "pushEnable", false));
        // The default true makes a missing ps_ preference fail the check.
        for (String op : new String[] {"retarget", "reminder", "etiquette"}) {
            assertEquals("0", server.agreement(UID, op));
            assertFalse(op, Prefs.getBoolean(main, "ps_" + op, true));
        }

        // Leaving and reopening the screen shows the switches come back from the kept values
        // rather than being reset.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        page(main.mainFragment.webView, "byapps://showSettings");
        settings = open(SettingsActivity.class);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.screens_switch_push)).isChecked());
        for (int id : kinds) {
            assertFalse(((SwitchCompat) settings.findViewById(id)).isChecked());
            assertTrue(settings.findViewById(id).isEnabled());
        }
    }
}
