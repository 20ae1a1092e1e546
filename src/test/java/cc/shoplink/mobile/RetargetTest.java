package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import cc.shoplink.stub.StubServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Retarget reminders: the products the pages report, the rounds the alarm runs, leaving and closing the app. */
public class RetargetTest extends NotiTestBase {

    /**
     * Each round makes one call to this path, so the count of calls marks the rounds run.
     */
    private List<StubServer.Call> checks() {
        return server.calls("app_retarget_check_new.php");
    }

    /** The alarm goes off and the round's check has been answered. */
    private void runRound() {
        // Counting before the alarm fires makes the wait end on this round's check, not an earlier
        // one; the extra 300 ms lets its answer be handled.
        int count = checks().size();
        fireAlarm();
        idleUntil(() -> checks().size() == count + 1);
        idleFor(300);
    }

    /** The start's answers have all arrived (a late one after the close is another matter). */
    private void settle() {
        // Waits for the landing call, then 500 ms more, so no answer from the start is still
        // pending when the app closes.
        idleUntil(() -> server.calls("app_landing.php").size() > 0);
        idleFor(500);
    }

    @Test
    public void productsReportedByThePageAreKeptAndAnOrderedOneIsDropped() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt"));
        page(main.mainFragment.webView, productReport("P1002", "Cotton pants"));
        // P1002 is ordered (prdno "P1002:1") after being reported, so only P1001 is left to be
        // asked about.
        page(main.mainFragment.webView, "byapps://shopStat?" + "{\"op\":\"order\",\"order_id\":\"A100\",\"prdno\":\"P1002:1\"}");
        leave();
        // pushEnable is set only after leaving, which shows the switch is read when the round
        // runs, not when the alarm is armed.
        Prefs.putBoolean(app(), "pushEnable", true);

        runRound();
        StubServer.Call check = checks().get(0);
        assertEquals("fetch", check.get("op"));
        // send_no counts the rounds: 1 here, and 2 on the second round of a later test.
        assertEquals("1", check.get("send_no"));
        assertEquals("P1001", check.get("send_code"));
        assertEquals(pref("app_uid"), check.get("app_uid"));
    }

    @Test
    public void leavingArmsTheReminderAndComingBackCancelsIt() {
        startMain();
        assertTrue("no reminder while the app is open", alarms().isEmpty());
        leave();
        assertEquals(1, alarms().size());
        // About 3600 s, with 5 s of slack for the time the test itself takes.
        assertEquals(3600, secondsToAlarm(), 5);
        Intent check = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(NotiReceiver.class.getName(), check.getComponent().getClassName());
        // The alarm's pending intent is an explicit NotiReceiver broadcast with msg_type
        // retarget_check.
        assertEquals("retarget_check", check.getStringExtra("msg_type"));

        comeBack();
        assertTrue("coming back cancels the reminder", alarms().isEmpty());

        leave();
        assertEquals("leaving again arms it again", 1, alarms().size());
        assertEquals(3600, secondsToAlarm(), 5);
    }

    @Test
    public void roundShowsTheProductArmsTheNextAndTheTapReportsTheClick() {
        MainActivity main = startMain();
        // The name saved here opens the notification text, "<name>, <title> is still waiting for
        // you".
        page(main.mainFragment.webView, "byapps://saveName?Alice");
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt $29"));
        leave();
        Prefs.putBoolean(app(), "pushEnable", true);

        runRound();
        idleUntil(() -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("retarget", n.getChannelId());
        assertEquals(app().getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals("Alice, Linen shirt $29 is still waiting for you", text(n, Notification.EXTRA_TEXT));
        assertNotNull("the product's picture", n.getLargeIcon());
        // the next round after the server's next_retarget_time (hours)
        assertEquals(1, alarms().size());
        // Two hours, from the server's next_retarget_time answer.
        assertEquals(2 * 3600, secondsToAlarm(), 5);

        main = tap(n);
        String link = url("/shop/product/P1001");
        assertEquals(link, main.mainFragment.webView.getUrl());
        idleUntil(() -> server.records("retarget_open").size() == 1);
        // The click report uses app_op retarget_click and sends the product link as retarget_url.
        assertEquals("retarget_click", server.records("retarget_open").get(0).get("app_op"));
        assertEquals(link, server.records("retarget_open").get(0).get("retarget_url"));
    }

    @Test
    public void orderedProductSkipsToTheNextRoundTenSecondsLater() {
        MainActivity main = startMain();
        // The stored byappsID goes with each check as mem_id.
        Prefs.putString(app(), "byappsID", "alice");
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt"));
        page(main.mainFragment.webView, productReport("P1003", "Canvas bag"));
        leave();
        Prefs.putBoolean(app(), "pushEnable", true);

        runRound();
        // The product reported last is asked about first, and its answer marks it ordered, so
        // nothing is shown.
        assertEquals("P1003", checks().get(0).get("send_code"));
        assertEquals("alice", checks().get(0).get("mem_id"));
        assertTrue("an ordered product is not shown", shown().isEmpty());
        assertEquals(1, alarms().size());
        assertEquals(10, secondsToAlarm(), 5);

        runRound();
        // The retry is round 2 and asks about the other product, which is then shown.
        assertEquals("2", checks().get(1).get("send_no"));
        assertEquals("P1001", checks().get(1).get("send_code"));
        idleUntil(() -> shown().size() == 1);
    }

    @Test
    public void roundsRunToTheShopsLastAndOtherResultsStop() throws Exception {
        // A retarget_rounds value of 1 allows a single round per leave.
        useShop(shop -> shop.put("retarget_rounds", 1));
        MainActivity main = startMain();
        page(main.mainFragment.webView, productReport("P9999", "Gone"));
        leave();
        Prefs.putBoolean(app(), "pushEnable", true);
        runRound();
        // An unknown product ends the cycle: no notification and no next alarm.
        assertTrue("an unknown product stops the reminders", alarms().isEmpty());
        assertTrue(shown().isEmpty());

        comeBack();
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt"));
        leave();
        // Leaving again starts a new first round for the newly reported product, and as the shop's
        // only round it arms nothing after.
        runRound();
        assertEquals("P1001", checks().get(1).get("send_code"));
        idleUntil(() -> shown().size() == 1);
        assertTrue("the shop's last round arms no other", alarms().isEmpty());
    }

    @Test
    public void clearServiceKeepsTheReminderArmedAfterTheAppIsClosed() {
        MainActivity main = startMain();
        leave();
        comeBack();
        page(main.mainFragment.webView, productReport("P1002", "Cotton pants"));
        // the back button closes the app: no leave hint (once the landing page has its answer)
        settle();
        closeApp();
        // Closing without the leave hint arms no alarm; a ClearService start is expected instead.
        assertTrue(alarms().isEmpty());

        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(ClearService.class.getName(), start.getComponent().getClassName());
        // Running ClearService by hand arms the hour-ahead alarm, and its round starts at send_no
        // 1 with the product reported after coming back.
        Robolectric.buildService(ClearService.class, start).create().startCommand(0, 1);
        assertEquals(1, alarms().size());
        assertEquals(3600, secondsToAlarm(), 5);

        Prefs.putBoolean(app(), "pushEnable", true);
        runRound();
        assertEquals("1", checks().get(0).get("send_no"));
        assertEquals("P1002", checks().get(0).get("send_code"));
    }

    @Test
    public void theRoundFollowsThePushAndRetargetSwitches() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt"));
        leave();
        // The armed alarm's intent is replayed by broadcast, so the switches can be tested without
        // waiting for the alarm.
        Intent check = shadowOf(alarms().get(0).operation).getSavedIntent();

        // The first replay has pushEnable unset, and the second has ps_retarget false; neither may
        // make a check call.
        broadcast(check);
        Prefs.putBoolean(app(), "pushEnable", true);
        Prefs.putBoolean(app(), "ps_retarget", false);
        broadcast(check);
        idleFor(500);
        assertTrue("push or retarget reminders off: no round", checks().isEmpty());

        Prefs.putBoolean(app(), "ps_retarget", true);
        broadcast(check);
        idleUntil(() -> checks().size() == 1);
    }

    /** On the shop's data changed by edit, a reported product, leaving and then closing the app arm no reminder. */
    private void leavingAndClosingArmNothing(ShopEdit edit) throws Exception {
        useShop(edit);
        MainActivity main = startMain();
        page(main.mainFragment.webView, productReport("P1001", "Linen shirt"));
        leave();
        assertTrue(alarms().isEmpty());
        settle();
        closeApp();
        Robolectric.buildService(ClearService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void shopWithoutRetargetArmsNothingWhenLeaving() throws Exception {
        leavingAndClosingArmNothing(shop -> shop.getJSONObject("app").put("retarget", "N"));
    }

    @Test
    public void emptyRetargetTimeArmsNoReminderWhenLeavingOrClosing() throws Exception {
        // An empty retarget_time also leaves everything unarmed.
        leavingAndClosingArmNothing(shop -> shop.getJSONObject("app").put("retarget_time", ""));
    }
}
