/*
 * Robolectric tests of the zoomable image viewer and of the live shopping pages, each opened from
 * a command sent to a web view. The pinch helper builds two-pointer MotionEvents (first finger
 * down, second down, ten moves, second up, first up) through touch and dispatches them to the
 * image, and matrix reads the resulting scale back. The live test goes from a push intent to the
 * channel page, then to a second live page that the channel page's onCreateWindow starts. openLive
 * fakes that tap with a WebView answering requestFocusNodeHref with a chosen link.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The image viewer (TouchImageViewActivity) and the live pages (ShoppingLive, ShoppingLive2). */
public class ScreenViewerTest extends AppTestBase {

    /**
     * index is one of the Matrix constants into the nine values of the 3x3 matrix; MSCALE_X is the
     * horizontal scale the viewer applies.
     */
    private static float matrix(ImageView image, int index) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[index];
    }

    /** Two fingers across the middle of the view, moving apart (or together) from x pair "from" to "to". */
    private static void pinch(ImageView view, float[] from, float[] to) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        // Pointer index 1 is shifted into the action's index bits so that POINTER_DOWN and
        // POINTER_UP name the second finger, not the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone at from[0]; touch reads only as many x values as the
        // pointer count.
        touch(view, MotionEvent.ACTION_DOWN, 1, props, from);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 2, props, from);
        // Both fingers move in a straight line over ten steps; for from {60, 260} and to {10,
        // 310}, step 5 puts them at {35, 285}.
        for (int step = 1; step <= 10; step++) {
            touch(view, MotionEvent.ACTION_MOVE, 2, props, new float[] {from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10});
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 2, props, to);
        touch(view, MotionEvent.ACTION_UP, 1, props, to);
    }

    private static void touch(ImageView view, int action, int count, MotionEvent.PointerProperties[] props, float[] x) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
            // Every pointer sits on the view's vertical middle, so only the x distance between the
            // fingers changes during a pinch.
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
        }
        // Down and event times are 0, precisions 1, and meta, button, device, edge, source and
        // flags 0; only action, pointer count, properties and coordinates vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void viewImageOpensTheImageAndPinchZooms() {
        MainActivity main = startMain();
        page(main.mainFragment.webView, "byapps://viewImage?" + url("/img/review1.png"));
        TouchImageViewActivity viewer = open(TouchImageViewActivity.class);
        ImageView image = viewer.findViewById(R.id.screens_zoom_image);
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(1, server.calls("/img/review1.png").size());
        // The fitted scale is read once the image is set, as the base both pinches are measured
        // against.
        float fitted = matrix(image, Matrix.MSCALE_X);

        // The fingers go from 200 to 300 pixels apart, a ratio of 1.5, so a scale above 1.2 times
        // fitted leaves margin below that ratio.
        pinch(image, new float[] {60, 260}, new float[] {10, 310});
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertTrue(matrix(image, Matrix.MSCALE_X) > fitted * 1.2f);
        // zoomed out past the fitted size it stays fitted
        pinch(image, new float[] {10, 310}, new float[] {110, 210});
        // This pinch brings the fingers from 300 to 100 apart, a third, which from about 1.5 times
        // fitted would land near half the fitted scale; the viewer must hold it at the fitted
        // scale, within 1 percent.
        assertEquals(fitted, matrix(image, Matrix.MSCALE_X), fitted * 0.01f);

        viewer.findViewById(R.id.screens_zoom_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    /** The live channel page opens a link in a new window; the engine gives the link's address. */
    private ActivityController<ShoppingLive2> openLive(ByappsWebView liveView, String link) {
        // This view is never attached to a window, where View.getHandler gives null, so it hands
        // back a main-looper handler to any code that builds a message from it.
        WebView tapped = new WebView(liveView.getContext()) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message hrefMsg) {
                // WebView puts the tapped link under "url" in the message's data; here it is
                // always the link passed in.
                hrefMsg.getData().putString("url", link);
            }
        };
        // isDialog false and isUserGesture true describe a link the user tapped; false means no
        // window was made in this view, and ShoppingLive2 must have been started instead, whose
        // first intent is then built and set up.
        assertFalse(shadowOf(liveView).getWebChromeClient().onCreateWindow(tapped, false, true, Message.obtain()));
        return Robolectric.buildActivity(ShoppingLive2.class, started(ShoppingLive2.class).get(0)).setup();
    }

    private static ByappsWebView webOf(Activity live) {
        return live.findViewById(R.id.webview);
    }

    @Test
    public void livePagesOpenSwitchSoundAndFinishWithTheApp() throws Exception {
        // The channel id is put into the shop data so the channel page's address can be checked
        // for it.
        useShop(shop -> shop.getJSONObject("app").put("channel_id", "ch42"));
        MainActivity main = startMain();
        // a push of the live channel
        mainController.newIntent(new Intent(main, MainActivity.class).putExtra("openType", "naverlive"));
        ShoppingLive live = open(ShoppingLive.class);
        assertEquals("https://shoppinglive.naver.com/externals/byapps/channels/ch42", webOf(live).getUrl());

        ActivityController<ShoppingLive2> first = openLive(webOf(live), "https://view.shoppinglive.naver.com/lives/777?fm=channel");
        // The live page turns the tapped link into the /externals/byapps/lives/777 form; only the
        // part up to "?" is checked, so its query may differ.
        assertTrue(webOf(first.get()).getUrl().startsWith("https://view.shoppinglive.naver.com/externals/byapps/lives/777?"));
        // muted, leaving the app leaves the live; with sound it goes on in a small window
        first.userLeaving();
        assertFalse(first.get().isInPictureInPictureMode());
        // The sound state must reach the page before leaving; the same userLeaving call before it
        // did not enter picture-in-picture.
        page(webOf(first.get()), "byapps://soundstate?Y");
        first.userLeaving();
        assertTrue(first.get().isInPictureInPictureMode());

        // After main finishes and closeApp runs, the channel page and the live page opened from it
        // must both finish, and pipstatus must read N.
        main.finish();
        closeApp();
        assertTrue(live.isFinishing());
        assertTrue(first.get().isFinishing());
        assertEquals("N", pref("pipstatus"));
    }
}
