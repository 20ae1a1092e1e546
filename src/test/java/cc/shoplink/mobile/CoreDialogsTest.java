/*
 * Checks the dialogs the start's answer can bring up. An update offer is tested in three
 * forceupdate modes, none is expected for an equal version, and a service-end alert appears when
 * expire is "Y". Each test swaps the shop data with useShop and starts MainActivity. It then takes
 * the latest dialog and clicks its buttons by their text through the base class's helpers,
 * checking the store intent and whether the activity finishes.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update and service-end dialogs the app log's answer brings up. */
public class CoreDialogsTest extends AppTestBase {

    private MainActivity startWithUpdate(String updatever, String forceupdate) throws Exception {
        useShop(shop -> shop.getJSONObject("versions").put("updatever", updatever).put("forceupdate", forceupdate));
        return startMain();
    }

    /**
     * Fails unless the latest dialog is an AppDialog that is still showing, so a dismissed dialog
     * or one of another kind does not pass.
     */
    private AppDialog shownAppDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no update dialog", dialog instanceof AppDialog && dialog.isShowing());
        return (AppDialog) dialog;
    }

    /**
     * A depth-first search for a TextView whose whole text equals the given one; partial matches
     * do not count.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Drains every recorded start and keeps the last ACTION_VIEW intent, then expects its data to
     * be the store page for the app's own package.
     */
    private void assertMarketOpened(MainActivity main) {
        Intent market = null;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) market = intent;
        }
        assertTrue("no store page opened", market != null);
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), market.getData());
    }

    @Test
    public void force1UpdateOffersOnlyTheStore() throws Exception {
        MainActivity main = startWithUpdate("1.1", "force1");
        AppDialog dialog = shownAppDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), main.getString(R.string.update_version_force, "1.1")));
        // force1 offers a single button, the one that opens the store.
        assertEquals(1, buttons(dialog.getWindow().getDecorView()).size());

        button(dialog.getWindow().getDecorView(), main.getString(android.R.string.yes)).performClick();
        assertMarketOpened(main);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void force2UpdateQuitClosesTheApp() throws Exception {
        MainActivity main = startWithUpdate("1.1", "force2");
        AppDialog dialog = shownAppDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), main.getString(R.string.update_version_force, "1.1")));

        button(dialog.getWindow().getDecorView(), main.getString(android.R.string.yes)).performClick();
        // Under force2, going to the store leaves the app open; only the quit button finishes it.
        assertMarketOpened(main);
        assertFalse(main.isFinishing());
        button(dialog.getWindow().getDecorView(), main.getString(R.string.quit)).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void normalUpdateCanBeDeclined() throws Exception {
        MainActivity main = startWithUpdate("1.1", "N");
        AppDialog dialog = shownAppDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), main.getString(R.string.update_version, "1.1")));

        button(dialog.getWindow().getDecorView(), main.getString(android.R.string.no)).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void sameOrOlderVersionShowsNoUpdate() throws Exception {
        // "1.0.0" is the app's own 1.0 though the texts differ
        startWithUpdate("1.0.0", "force1");
        // getShownDialogs also keeps dismissed dialogs, so an update dialog that was shown and
        // closed at once still fails here.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown) {
            assertFalse("update dialog shown", dialog instanceof AppDialog);
        }
    }

    @Test
    public void expiredServiceEndsTheApp() throws Exception {
        useShop(shop -> shop.getJSONObject("app").put("expire", "Y"));
        MainActivity main = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.service_end), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets anything the click posted to the main looper run before finishing is
        // checked.
        idleFor(50);
        assertTrue(main.isFinishing());
    }
}
