/*
 * Shows the same live page as ShoppingLive, but can go on playing in a picture-in-picture window.
 * The page reports its sound state through setSoundState, and leaving the app with sound on enters
 * picture-in-picture. The "pipstatus" pref holds "Y" while in picture-in-picture and "N"
 * otherwise: onPictureInPictureModeChanged writes it, onStop reads it and finishLive resets it, so
 * closing the small window finishes the live.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

public class ShoppingLive2 extends AppCompatActivity {

    public static Activity instance;

    private String logTag = "*>ShoppingLive2";

    private ByappsWebView webView;
    // whether the live plays with sound (the page reports it through byapps://soundstate)
    private boolean soundOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppUtils.activityStack.registerActivity(this);
        setContentView(R.layout.activity_shopping_live);

        String url = getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "";
        Log.d(logTag, "url:" + url);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        webView = (ByappsWebView) findViewById(R.id.webview);
        webView.initialize("ShoppingLive", "utf-8", progressBar, 0, false, null, false, null, null);
        webView.homeUrl = url;
        webView.loadPage(url);
    }

    /**
     * Only stores the flag, which takes effect the next time the user leaves, in onUserLeaveHint.
     */
    public void setSoundState(boolean state) {
        Log.d(logTag, "soundstate:" + state);
        soundOn = state;
    }

    public void finishLive() {
        // The pref is reset before finish because onStop runs while the window finishes, and a
        // leftover "Y" would make it call finishLive a second time.
        Prefs.putString(this, "pipstatus", "N");
        finish();
    }

    // a live that plays with sound goes on in a picture-in-picture window when the user leaves
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The params builder needs API 26 (O); below that, or with the sound off, leaving just
        // sends the window to the background.
        if (soundOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 9:16 gives a portrait window; the platform throws IllegalStateException when
                // this window may not enter picture-in-picture, and that case is only logged.
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(9, 16))
                        .build());
            } catch (IllegalStateException e) {
                Log.d(logTag, "pip error:" + e.getMessage());
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.d(logTag, "pip:" + isInPictureInPictureMode);
        Prefs.putString(this, "pipstatus", isInPictureInPictureMode ? "Y" : "N");
        // Going back to full screen leaves the window at least STARTED, so leaving
        // picture-in-picture while only CREATED, that is already stopped, is treated as a close.
        if (!isInPictureInPictureMode && getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            // the picture-in-picture window was closed
            finishLive();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Prefs.getString(this, "pipstatus", "N").equals("Y")) {
            // stopped while in picture-in-picture: the window was closed
            finishLive();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Goes through finishLive so the pref is reset before the window closes.
            finishLive();
            overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        if (instance == this) instance = null;
        webView.dismissLoadingDialog();
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
