package cc.shoplink.mobile;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

/**
 * The client of every ByappsWebView: shows the progress while a page loads, ends it when the
 * page has loaded, and with useBridge injects the app's script into the page.
 */
public class MainWebViewClient extends ByappsWebView.UrlWebViewClient {

    private String logTag = "*>MainWebViewClient";
    private ByappsWebView byappsWebView;
    private boolean useBridge;

    public MainWebViewClient(ByappsWebView webView, Boolean useBridge) {
        webView.super();
        this.byappsWebView = webView;
        this.useBridge = useBridge.booleanValue();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(logTag, "onPageStarted:" + url);
        // the same three ways as onPageLoaded ends it: pull refresh, progress bar, loading dialog
        if (!byappsWebView.isRefreshing) {
            if (byappsWebView.progressBar != null) {
                byappsWebView.startProgress();
            } else if (!byappsWebView.loadingDialog.isShowing()) {
                byappsWebView.loadingDialog.show();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(logTag, "onPageFinished:" + url);
        byappsWebView.onPageLoaded();

        if (useBridge) {
            if (byappsWebView.injectScriptChanged) {
                byappsWebView.buildInjectedScript();
                byappsWebView.injectScriptChanged = false;
            }
            if (!byappsWebView.injectedScript.equals("")) {
                view.evaluateJavascript(byappsWebView.injectedScript, null);
            }
        }

        if (Prefs.getString(view.getContext(), "shop_host", "").equals("cafe24")) {
            ((MainActivity) MainActivity.appContext).sendShopNumber();
        }
    }
}
