/*
 * Sends reminder intents straight to NotiReceiver through broadcast and checks the notifications
 * it posts. A reminder is shown only with pushEnable on and ps_reminder not set false, whatever
 * ps_retarget says. It uses the intent's own title, text, image and link. Tapping a popbanner
 * reminder reports a click to app_finish_popup.php instead of a push open.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

/** Reminder broadcasts: NotiReceiver shows their own content. */
public class NotiReminderTest extends NotiTestBase {

    /**
     * The intent is explicit for NotiReceiver with a fixed title, text, link and msg_idx 12; only
     * the type and the image url vary.
     */
    private Intent reminder(String type, String imageUrl) {
        Intent intent = new Intent(app(), NotiReceiver.class);
        intent.putExtra("msg_type", type);
        intent.putExtra("title", "New arrivals");
        intent.putExtra("msg", "New arrivals are waiting");
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("short_cut", url("/shop/event/new"));
        intent.putExtra("msg_idx", "12");
        return intent;
    }

    /**
     * Finds a notification by the openType its content intent carries, so the order of shown()
     * doesn't matter; it returns null when none matches.
     */
    private Notification shownOfType(String type) {
        for (Notification n : shown()) {
            if (type.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("openType"))) return n;
        }
        return null;
    }

    @Test
    public void reminderShowsItsOwnContentWhenPushAndRemindersAreOn() {
        Prefs.putBoolean(app(), "pushEnable", true);
        // Only the finish_reminder gets an image url; the popbanner's is empty.
        broadcast(reminder("finish_reminder", url("/img/pop12.png")));
        broadcast(reminder("popbanner", ""));

        idleUntil(() -> shown().size() == 2);
        Notification n = shownOfType("finish_reminder");
        assertEquals("New arrivals", text(n, Notification.EXTRA_TITLE));
        assertEquals("New arrivals are waiting", text(n, Notification.EXTRA_TEXT));
        assertNotNull("its image", n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(url("/shop/event/new"), open.getStringExtra("openurl"));
        assertEquals("12", open.getStringExtra("pushCheckIdx"));
        // The popbanner had an empty image url, so it has no large icon.
        assertNull(shownOfType("popbanner").getLargeIcon());
        // a reminder is not a retarget round: nothing asked or logged
        assertTrue(server.calls().stream().allMatch(call -> call.path.startsWith("/img/")));
    }

    @Test
    public void reminderFollowsThePushAndReminderSwitchesNotTheRetargetOne() {
        // pushEnable is still unset, so this first reminder is dropped; the next one is dropped
        // because ps_reminder is false.
        broadcast(reminder("finish_reminder", ""));
        Prefs.putBoolean(app(), "pushEnable", true);
        Prefs.putBoolean(app(), "ps_reminder", false);
        broadcast(reminder("popbanner", ""));
        idleFor(300);
        assertTrue(shown().isEmpty());

        Prefs.putBoolean(app(), "ps_reminder", true);
        // Turning ps_retarget off doesn't stop a reminder.
        Prefs.putBoolean(app(), "ps_retarget", false);
        broadcast(reminder("finish_reminder", ""));
        idleUntil(() -> shown().size() == 1);
    }

    @Test
    public void tappingAPopbannerReminderReportsTheClickToTheFinishPopup() {
        Prefs.putBoolean(app(), "pushEnable", true);
        broadcast(reminder("popbanner", ""));
        idleUntil(() -> shown().size() == 1);

        MainActivity main = tap(shown().get(0));
        assertEquals(url("/shop/event/new"), main.mainFragment.webView.getUrl());
        idleUntil(() -> server.records("click").size() == 1);
        // The click record carries the reminder's msg_idx as idx.
        assertEquals("12", server.records("click").get(0).get("idx"));
        assertEquals(1, server.calls("app_finish_popup.php").size());
        // The finish popup call replaces the push open report.
        assertTrue("not counted as a push opened", server.records("open").isEmpty());
    }
}
