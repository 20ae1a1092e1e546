package cc.shoplink.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import cc.shoplink.stub.StubServer;
import com.android.volley.RequestQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh stand-in app server on this machine, with AppConfig pointed at it, on a
 * device with an ANDROID_ID; and the means the test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The device's ANDROID_ID, which the app keeps as app_uid. */
    protected static final String UID = "a1b2c3d4e5f60718";

    protected interface ShopEdit {
        void apply(JSONObject shop) throws Exception;
    }

    protected StubServer server;
    protected ActivityController<MainActivity> mainController;
    private final Locale locale = Locale.getDefault();

    /** Robolectric's ANDROID_ID is null: the app would then never store app_uid and resend app_log forever. */
    @Before
    public void startServer() throws Exception {
        server = startShop(shop -> { });
        AppConfig.apiHost = server.baseUrl();
        AppConfig.defaultHomeUrl = url("/shop/");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, UID);
    }

    /**
     * Closes the app and drops the answers still on their way, so that no late image or answer
     * lays out this test's views in the next test (Robolectric would fail it before it starts).
     */
    @After
    public void stopAll() {
        closeApp();
        RequestQueueProvider.getInstance(app()).getRequestQueue().cancelAll(request -> true);
        server.stop();
        Locale.setDefault(locale);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (Volley answers on it) until done holds; fails after 10 s. */
    protected void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that must not come. */
    protected void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Runs the main looper's clock ahead, for the app's delayed steps. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shop's data of the stand-in server, stubs/shop.json. */
    protected static JSONObject shopData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("shop.json", "stubs/shop.json"))), StandardCharsets.UTF_8));
    }

    /**
     * A new stand-in server answering from a copy of the shop's data changed by edit. The tests
     * run behind the app's service-end check: the copy's service has not ended unless edit says so.
     */
    protected static StubServer startShop(ShopEdit edit) throws Exception {
        JSONObject shop = shopData();
        shop.getJSONObject("app").put("expire", "N");
        edit.apply(shop);
        File file = File.createTempFile("shop", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), shop.toString().getBytes(StandardCharsets.UTF_8));
        return StubServer.start(file);
    }

    /** Replaces the test's server by one on changed shop data and points the app at it. */
    protected void useShop(ShopEdit edit) throws Exception {
        server.stop();
        server = startShop(edit);
        AppConfig.apiHost = server.baseUrl();
        AppConfig.defaultHomeUrl = url("/shop/");
    }

    /**
     * Starts MainActivity as the launcher does (or with intent), with the server's answers held back
     * until the screen is laid out, as on a device (Robolectric's setup() would otherwise hand an
     * answer to the activity before its first layout, when the pager has made no page yet).
     */
    protected MainActivity buildMain(Intent intent) {
        RequestQueue queue = RequestQueueProvider.getInstance(app()).getRequestQueue();
        queue.stop();
        try {
            mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } finally {
            queue.start();
        }
        return mainController.get();
    }

    /** buildMain(intent), then waits until the start is done (an answer applied) and the main page has its URL. */
    protected MainActivity startMain(Intent intent) {
        MainActivity main = buildMain(intent);
        idleUntil(() -> !ByappsApplication.isRunning && main.mainFragment != null
                && main.mainFragment.webView != null && main.mainFragment.webView.getUrl() != null);
        return main;
    }

    protected MainActivity startMain() {
        return startMain(null);
    }

    /** Starts the app and waits until the landing page showed page 1. */
    protected LandingFragment startLanding() {
        MainActivity main = startMain();
        LandingFragment landing = ((MainPagerAdapter) main.viewPager.getAdapter()).getSideFragment();
        idleUntil(() -> server.calls("app_landing.php").size() == 1 && landing.getView() != null);
        idleFor(300);
        return landing;
    }

    /** Closes the app (back key), once its delayed start steps (the start popup after 1 s) are done. */
    protected void closeApp() {
        if (mainController == null || mainController.get().isDestroyed()) return;
        advance(2000);
        mainController.close();
    }

    /** Closes the app and starts it again as a new process does (stored settings kept). */
    protected MainActivity relaunch() {
        closeApp();
        ByappsApplication.isRunning = true;
        return startMain();
    }

    /** The page in the web view goes to url (a link or location.href); whether the app took it. */
    protected static boolean page(WebView webView, String url) {
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    protected String url(String path) {
        return server.baseUrl() + path;
    }

    protected static String pref(String key) {
        return Prefs.getString(app(), key, "");
    }

    protected static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The activities of this class started since the last look. */
    protected static List<Intent> started(Class<?> cls) {
        List<Intent> list = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) list.add(intent);
        }
        return list;
    }

    /** The next activity started, past the splash screen the start opens. */
    protected static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith("SplashActivity"));
        return intent;
    }

    /** Opens the (first) started activity of the class as the system would. */
    protected static <T extends Activity> T open(Class<T> cls) {
        List<Intent> intents = started(cls);
        assertFalse(cls.getSimpleName() + " started", intents.isEmpty());
        return Robolectric.buildActivity(cls, intents.get(0)).setup().get();
    }

    /** Whether the latest dialog shows and holds the text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog.getWindow().getDecorView()).innerText().contains(text);
    }

    /** The buttons of a view tree, in order. */
    protected static List<Button> buttons(View view) {
        List<Button> list = new ArrayList<>();
        if (view instanceof Button) {
            list.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        }
        return list;
    }

    protected static Button button(View view, String text) {
        for (Button button : buttons(view)) {
            if (button.getText().toString().equals(text)) return button;
        }
        assertTrue("no button " + text, false);
        return null;
    }

    /** Taps the button with this text in the latest dialog. */
    protected static void tapButton(String text) {
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bottom tab menu's item of this name, and its badge. */
    protected static View cell(TabMenu menu, String name) {
        return menu.findViewWithTag(name);
    }

    protected static TextView badge(TabMenu menu, String name) {
        ViewGroup cell = (ViewGroup) cell(menu, name);
        return (TextView) cell.getChildAt(cell.getChildCount() - 1);
    }
}
