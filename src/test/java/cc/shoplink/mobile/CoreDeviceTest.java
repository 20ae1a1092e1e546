/*
 * Checks that a new push token goes to push_token.php with the app's ids and the session cookie
 * the start obtained. A repeat of the same token is not sent again. A changed token is sent with
 * the same cookie, and no new session is opened on the server.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.shoplink.stub.StubServer;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The device's push token and the API session cookie (the shop login's key: ScreenLoginTest). */
public class CoreDeviceTest extends AppTestBase {

    @Test
    public void newTokenIsRegisteredOnceWithTheSessionCookieOfTheStart() {
        startMain();
        List<String> issued = server.sessions();
        assertFalse(issued.isEmpty());
        MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);

        service.onNewToken("token-A");
        idleUntil(() -> server.calls("push_token.php").size() == 1);
        StubServer.Call call = server.calls("push_token.php").get(0);
        assertEquals("YOUR_APP_ID", call.get("app_id"));
        assertEquals("token-A", call.get("device_id"));
        assertEquals(UID, call.get("app_uid"));
        assertEquals("token-A", server.token(UID));
        assertEquals("token-A", pref("device_id"));
        assertTrue(call.cookie, issued.contains(call.cookie));

        // The same token again: half a second of idling must bring no second call.
        service.onNewToken("token-A");
        idleFor(500);
        assertEquals(1, server.calls("push_token.php").size());
        // that answer started no session and had no Set-Cookie: the cookie stays
        service.onNewToken("token-B");
        idleUntil(() -> server.calls("push_token.php").size() == 2);
        // The second send carries the first call's cookie, and the server's list of issued
        // sessions is unchanged.
        assertEquals(call.cookie, server.calls("push_token.php").get(1).cookie);
        assertEquals(issued, server.sessions());
    }
}
