package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startPostsAppLogAndLoadsTheHomePage() {
        MainActivity main = startMain();
        assertEquals(1, server.calls("app_log.php").size());
        assertTrue(main.mainFragment.webView.getUrl().startsWith(server.baseUrl() + "/shop/"));
    }
}
