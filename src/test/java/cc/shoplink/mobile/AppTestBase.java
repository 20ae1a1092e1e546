package cc.shoplink.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import cc.shoplink.stub.StubServer;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test gets a fresh stand-in app server on this machine, with AppConfig pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws IOException {
        server = StubServer.start();
        AppConfig.apiHost = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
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

    /** Launches MainActivity as the launcher does and waits until the app log's answer built the main page. */
    protected MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idleUntil(() -> main.mainFragment != null && main.mainFragment.webView != null
                && main.mainFragment.webView.getUrl() != null);
        return main;
    }
}
