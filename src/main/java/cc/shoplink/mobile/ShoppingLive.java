/*
 * Shows a live-shopping page in a web view, loading the "url" intent extra and keeping it as the
 * page's home. The window keeps itself in a static field while it exists. Back walks the page
 * history before closing, and onDestroy stops and destroys the web view.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class ShoppingLive extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this window, so a
     * newer window's reference survives an older one's destruction.
     */
    public static Activity instance;

    private String logTag = "*>ShoppingLive";

    private ByappsWebView webView;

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
        // page type "ShoppingLive": the channel's windows open as lives in ShoppingLive2
        webView.initialize("ShoppingLive", "utf-8", progressBar, 0, false, null, false, null, null);
        webView.homeUrl = url;
        webView.loadPage(url);
    }

    public void finishLive() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the window, with the slide-out animation, only from the first page of the
        // history; finishLive closes without setting an animation.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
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
