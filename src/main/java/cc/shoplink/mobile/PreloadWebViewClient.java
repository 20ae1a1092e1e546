package cc.shoplink.mobile;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The client of the hidden preload web view: the ByappsWebView's link handling, and when a page
 * has loaded, its cookies are kept and the loading dialog goes away.
 */
public class PreloadWebViewClient extends ByappsWebView.UrlWebViewClient {

    private String logTag = "*>PreloadWebViewClient";
    private ByappsWebView byappsWebView;

    public PreloadWebViewClient(ByappsWebView webView) {
        webView.super();
        this.byappsWebView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(logTag, "onPageFinished:" + url);
        CookieManager.getInstance().flush();
        byappsWebView.dismissLoadingDialog();
    }
}
