/*
 * Drives MyFireBaseMessagingService with data messages through receive, then checks what the
 * notification manager shows, what the stub server records and what opening the notification does.
 * A message is shown only with pushEnable on. Its content intent targets MainActivity and carries
 * the link as openurl, msg_idx as pushCheckIdx and msg_type as openType. A push_back of Y leads to
 * a receipt record, and is_alive messages get a receipt whether the push switch is on or off.
 * Opening, either by starting MainActivity or by handing the intent to the running one, loads the
 * link and records an open; a news message opens the news feed in WebviewActivity.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Push messages as Firebase hands them to MyFireBaseMessagingService, and opening them. */
public class NotiPushTest extends NotiTestBase {

    /**
     * Title, text and msg_idx 101 stay fixed, so tests vary only the type, image, link and
     * push_back; receive takes name/value pairs in order.
     */
    private void pushMessage(String type, String imageUrl, String shortCut, String pushBack) {
        receive("title", "Spring sale", "msg", "Up to 50% off today", "msg_type", type, "image_url", imageUrl,
                "short_cut", shortCut, "msg_idx", "101", "push_back", pushBack);
    }

    @Test
    public void pushMessagePostsNotificationWithImageAndReportsReceipt() {
        Prefs.putBoolean(app(), "pushEnable", true);
        Prefs.putString(app(), "app_uid", "uid-1");
        // A push_back of Y asks for the receipt report checked further down.
        pushMessage("notice", url("/img/push101.png"), url("/shop/event/spring"), "Y");

        idleUntil(() -> shown().size() == 1);
        Notification n = shown().get(0);
        // Notice messages go to the "message" channel, while retarget rounds use "retarget".
        assertEquals("message", n.getChannelId());
        assertEquals("Spring sale", text(n, Notification.EXTRA_TITLE));
        assertEquals("Up to 50% off today", text(n, Notification.EXTRA_TEXT));
        // The picture at image_url becomes the large icon.
        assertNotNull("the image is shown", n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url("/shop/event/spring"), open.getStringExtra("openurl"));
        assertEquals("101", open.getStringExtra("pushCheckIdx"));
        assertEquals("notice", open.getStringExtra("openType"));

        idleUntil(() -> server.records("receipt").size() == 1);
        Map<String, String> receipt = server.records("receipt").get(0);
        assertEquals("101", receipt.get("msg_idx"));
        assertEquals("notice", receipt.get("msg_type"));
        // The receipt carries the message's idx and type together with the stored app_uid.
        assertEquals("uid-1", receipt.get("app_uid"));
    }

    @Test
    public void imageThatFailsStillShowsWithoutItAndNoPushBackReportsNothing() {
        Prefs.putBoolean(app(), "pushEnable", true);
        // There is no push_back field here, and the image url is one whose load fails.
        receive("title", "Spring sale", "msg", "Up to 50% off today", "msg_type", "notice", "image_url", url("/img/gone.gif"),
                "msg_idx", "101");

        idleUntil(() -> shown().size() == 1);
        // The failed image leaves no large icon, but the notification and its text still appear.
        assertNull(shown().get(0).getLargeIcon());
        assertEquals("Up to 50% off today", text(shown().get(0), Notification.EXTRA_TEXT));
        // Idling 300 ms gives a report the chance to arrive before the test asserts that
        // push_checker.php got no call.
        idleFor(300);
        assertTrue(server.calls("push_checker.php").isEmpty());
    }

    @Test
    public void withPushOffNothingIsShownButIsAliveIsAnswered() {
        // With pushEnable never set, the message is dropped entirely: no notification and not a
        // single server call, even with push_back Y.
        pushMessage("notice", "", url("/shop/"), "Y");
        idleFor(300);
        assertTrue(shown().isEmpty());
        assertTrue(server.calls().isEmpty());

        // is_alive is answered even with push off.
        receive("msg_type", "is_alive", "msg_idx", "7", "short_cut", "");
        idleUntil(() -> server.records("receipt").size() == 1);
        assertEquals("is_alive", server.records("receipt").get(0).get("msg_type"));
        assertEquals("7", server.records("receipt").get(0).get("msg_idx"));

        // with push on it is answered too, and still shows nothing
        Prefs.putBoolean(app(), "pushEnable", true);
        receive("msg_type", "is_alive", "msg_idx", "8");
        // The second answer makes two receipts, and is_alive still posts no notification.
        idleUntil(() -> server.records("receipt").size() == 2);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tapOpensTheLinkReportsTheOpenAndShowsItsMessageAndPoints() {
        Prefs.putBoolean(app(), "pushEnable", true);
        pushMessage("notice", "", url("/shop/event/spring"), "N");
        idleUntil(() -> shown().size() == 1);

        // tap starts MainActivity from the content intent, as when the app is not running.
        MainActivity main = tap(shown().get(0));
        assertEquals(url("/shop/event/spring"), main.mainFragment.webView.getUrl());
        // Page 1 of the view pager holds the link, in front of the landing page.
        assertEquals("the link shows in front of the landing page", 1, main.viewPager.getCurrentItem());
        idleUntil(() -> server.records("open").size() == 1);
        assertEquals("101", server.records("open").get(0).get("msg_idx"));
        String appUid = pref("app_uid");
        assertEquals(appUid, server.records("open").get(0).get("app_uid"));
        // The open report's answer brings a toast with its message and points; the stored apppoint
        // must equal the server's points for "uid:" plus the uid, which is 100 here.
        idleUntil(() -> ShadowToast.showedToast("Thanks for reading the spring sale news: 100 points"));
        assertEquals(server.points("uid:" + appUid), Prefs.getInt(app(), "apppoint", 0));
        assertEquals(100, Prefs.getInt(app(), "apppoint", 0));
    }

    @Test
    public void newsPushOpensItsPageInASubWindow() {
        Prefs.putBoolean(app(), "pushEnable", true);
        // A news message with no short_cut still opens the news feed page.
        pushMessage("news", "", "", "N");
        idleUntil(() -> shown().size() == 1);
        // the app closed again (its answers in) before the page opens: nothing opens
        tap(shown().get(0));
        // Waiting for both the open report and the landing call, then 300 ms more, lets their
        // answers arrive before the activity is torn down.
        idleUntil(() -> server.records("open").size() == 1 && server.calls("app_landing.php").size() == 1);
        idleFor(300);
        mainController.pause().stop().destroy();
        // The activity is destroyed before the 1500 ms delay runs out, so no sub window may open.
        advance(1500);
        assertTrue(started(WebviewActivity.class).isEmpty());

        // The running flag is set by hand for the second tap; with it set, the feed opens after
        // 1500 ms.
        ByappsApplication.isRunning = true;
        tap(shown().get(0));
        advance(1500);
        List<Intent> subs = started(WebviewActivity.class);
        assertFalse("news opens a sub window", subs.isEmpty());
        // The last started WebviewActivity intent is the one checked.
        assertEquals(url("/API6.0/news_feed.php"), subs.get(subs.size() - 1).getStringExtra("url"));
    }

    @Test
    public void tapWhileTheAppRunsOpensTheLinkAndReportsTheOpen() {
        MainActivity main = startMain();
        Prefs.putBoolean(app(), "pushEnable", true);
        pushMessage("notice", "", url("/shop/event/new"), "N");
        idleUntil(() -> shown().size() == 1);

        // newIntent hands the saved content intent to the running activity, as a tap during use
        // would.
        mainController.newIntent(shadowOf(shown().get(0).contentIntent).getSavedIntent());
        assertEquals(url("/shop/event/new"), main.mainFragment.webView.getUrl());
        idleUntil(() -> server.records("open").size() == 1);
        assertEquals("101", server.records("open").get(0).get("msg_idx"));
    }

    @Test
    public void pageIsToldPushIsOffWhenTheSystemBlocksTheAppOrTheChannel() {
        MainActivity main = startMain();
        Prefs.putBoolean(app(), "pushEnable", true);
        Prefs.putBoolean(app(), "ps_retarget", true);
        pushMessage("notice", "", "", "N");
        idleUntil(() -> shown().size() == 1);
        WebView web = main.mainFragment.webView;

        // The reply calls the named function with two booleans: the first says whether the app may
        // notify at all, and the second also needs the retarget channel on.
        page(web, "byapps://isPushEnable?onPush");
        assertEquals("onPush(true,true);", shadowOf(web).getLastEvaluatedJavascript());

        // the user turns the reminders' channel off in the system settings
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("retarget");
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        page(web, "byapps://isPushEnable?onPush");
        assertEquals("onPush(true,false);", shadowOf(web).getLastEvaluatedJavascript());

        // and then all of the app's notifications
        shadowOf(manager).setNotificationsEnabled(false);
        page(web, "byapps://isPushEnable?onPush");
        assertEquals("onPush(false,false);", shadowOf(web).getLastEvaluatedJavascript());
    }
}
