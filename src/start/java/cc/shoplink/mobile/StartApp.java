/*
 * Runs the app once under Robolectric against a local StubServer and prints what a user would see:
 * the main web view's URL, the tab menu's tags, the landing grid's texts, each screen started, the
 * dialogs still showing, the latest toast and the posted notifications. The order of the steps
 * matters. AppConfig is pointed at the server and an ANDROID_ID is set before MainActivity is
 * built. The shared Volley queue is stopped while the activity is set up, so no answer arrives
 * before the first layout. The main looper is then pumped for five seconds, so answers posted from
 * Volley's threads are applied before anything is read.
 */
package cc.shoplink.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cc.shoplink.stub.StubServer;
import com.android.volley.RequestQueue;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here, where Robolectric is its host: the stand-in app server up on this
 * machine, MainActivity launched as the launcher does, the main looper run until the first
 * answers are in, then what the user would see is printed. An example, not a test:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // The app's API calls and its default home page both point at this one server.
        AppConfig.apiHost = server.baseUrl();
        AppConfig.defaultHomeUrl = server.baseUrl() + "/shop/";
        System.out.println("app server (stand-in): " + server.baseUrl());

        // the device's part: an ANDROID_ID (Robolectric has none), and the first layout done
        // before the network answers, as on a phone
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b0d9e8f70");
        // Stopping the shared queue keeps the requests made during setup() waiting in it.
        // Restarting it afterwards sends them only once the activity's views are laid out.
        RequestQueue queue = RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queue.start();
        // This is a fixed five-second wall-clock loop, not a condition. The main looper is idled
        // every 20 ms so that Volley answers posted to it get handled. Late answers fail nothing;
        // the printout just shows less.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("main web view: " + main.mainFragment.webView.getUrl());
        StringBuilder tabs = new StringBuilder();
        TabMenu menu = main.mainFragment.bottomMenu;
        // Each cell's tag serves as the tab's name, the same key the tests' cell() helper finds
        // cells by.
        for (int i = 0; i < menu.getChildCount(); i++) tabs.append(" [").append(menu.getChildAt(i).getTag()).append("]");
        System.out.println("tab menu:" + tabs);
        RecyclerView products = main.findViewById(R.id.recylerItem);
        // The grid is looked up on the activity and may not be there, so it is checked for null
        // before its rows are printed.
        if (products != null) {
            System.out.println("landing page products:");
            for (int i = 0; i < products.getChildCount(); i++) System.out.println("  " + texts(products.getChildAt(i)));
        }
        Intent started;
        // Each getNextStartedActivity call removes one recorded intent, so the loop ends once
        // every start recorded so far has been printed.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("screen opened: " + started.getComponent().getShortClassName() + " " + started.getExtras());
            if (started.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                // the system shows the splash; its time passes, it closes
                Robolectric.buildActivity(SplashActivity.class, started).setup();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
        }
        // getShownDialogs also keeps dialogs that were dismissed, so only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.stop();
    }

    /**
     * Flattens a view tree, depth first, into its texts joined by " | ". A TextView returns its
     * own text without looking further. Views that are neither a TextView nor a group give "", and
     * empty texts are skipped so no separator doubles up. A row holding a title "Linen shirt" and
     * a price "29,000" gives "Linen shirt | 29,000".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }
}
