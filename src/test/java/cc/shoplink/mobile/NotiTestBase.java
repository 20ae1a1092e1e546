package cc.shoplink.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The notification tests' means: the push host, the alarm, the page's reports, leaving and coming back. */
public abstract class NotiTestBase extends AppTestBase {

    protected List<Notification> shown() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    protected static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    protected List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Seconds from now until the next alarm goes off. */
    protected double secondsToAlarm() {
        return (alarms().get(0).triggerAtTime - System.currentTimeMillis()) / 1000.0;
    }

    /** Firebase hands a data message of these name/value pairs to the app. */
    protected void receive(String... fields) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("shop@fcm.googleapis.com");
        for (int i = 0; i < fields.length; i += 2) builder.addData(fields[i], fields[i + 1]);
        Robolectric.setupService(MyFireBaseMessagingService.class).onMessageReceived(builder.build());
    }

    /** The system delivers a broadcast to the app's receiver (a copy of the intent, as from another process). */
    protected void broadcast(Intent intent) {
        new NotiReceiver().onReceive(app(), new Intent(intent));
    }

    /** The next alarm goes off: its broadcast reaches the receiver. */
    protected void fireAlarm() {
        ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull("an alarm is armed", alarm);
        broadcast(shadowOf(alarm.operation).getSavedIntent());
    }

    /** The product page's report, as the shop's inject script sends it. */
    protected String productReport(String code, String title) {
        return "byapps://setProductItem?" + Uri.encode("{\"code\":\"" + code + "\",\"title\":\"" + title + "\",\"thum\":\""
                + url("/img/" + code + ".png") + "\",\"link\":\"" + url("/shop/product/" + code) + "\"}");
    }

    /** The user goes to the home screen. */
    protected void leave() {
        mainController.userLeaving();
        mainController.pause().stop();
    }

    protected void comeBack() {
        mainController.restart().resume();
    }

    /** The user taps the notification while the app is not running: MainActivity starts with its intent. */
    protected MainActivity tap(Notification n) {
        return startMain(shadowOf(n.contentIntent).getSavedIntent());
    }
}
