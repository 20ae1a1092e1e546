/*
 * Shows a web page in a window whose chrome is chosen by intent extras: a top bar with a title, a
 * popup bar, or a bottom tab menu built from the "tab_menu_sets" pref. It sets up ByappsWebView
 * with the encoding, top margin, buttons and menu, then loads the url. On resume it becomes the
 * current instance again and acts on the reload and pending-URL values set on the web view
 * elsewhere. Activity and permission results are passed on to the web view, and Back goes to an
 * open popup web view first.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.regex.Pattern;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Set in onCreate and again in onResume; cleared in onDestroy only while it still points to
     * this window.
     */
    public static Activity instance;

    private String logTag = "*>WebviewActivity";

    public ByappsWebView webView;
    public TextView titleView;
    /**
     * Defaults to "side"; "up" makes close slide the window down, and the value is also handed to
     * the web view as transitionType.
     */
    private String ani = "side";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppUtils.activityStack.registerActivity(this);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        boolean isApi = intent.getBooleanExtra("isApi", false);
        boolean isTopbar = intent.getBooleanExtra("isTopbar", false);
        boolean isBottom = intent.getBooleanExtra("isBottom", false);
        boolean fromSettings = intent.getBooleanExtra("fromSettings", false);
        String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        String url = intent.getStringExtra("url") != null ? intent.getStringExtra("url") : "";
        if (intent.getStringExtra("ani") != null) ani = intent.getStringExtra("ani");
        Log.d(logTag, "url:" + url + "/isApi:" + isApi + "/isTopbar:" + isTopbar + "/isBottom:" + isBottom + "/ani:" + ani);

        String txtencode = Prefs.getString(this, "txtencode", "utf-8");
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        webView = (ByappsWebView) findViewById(R.id.webview);
        titleView = (TextView) findViewById(R.id.screens_title);
        TabMenu bottomMenu = (TabMenu) findViewById(R.id.bottomMenu);

        // The top margin becomes the bar's height in pixels when the top bar shows, and stays 0
        // otherwise.
        int marginTop = 0;
        Button closeBtn = null;
        Button homeBtn = null;
        // The top bar wins over the popup bar. Its close button is passed as homeBtn with closeBtn
        // left null, and an API window with a bottom menu gets neither bar.
        if (isTopbar) {
            // the top bar: the page title and a close button
            findViewById(R.id.screens_topbar).setVisibility(View.VISIBLE);
            marginTop = getResources().getDimensionPixelSize(R.dimen.screens_topbar_height);
            titleView.setText(title.equals("") ? "pageTitle" : title);
            homeBtn = (Button) findViewById(R.id.screens_top_close);
        } else if (isApi && !isBottom) {
            // a popup of the app server: "not today" and close
            findViewById(R.id.screens_popup_bar).setVisibility(View.VISIBLE);
            closeBtn = (Button) findViewById(R.id.screens_popup_not_today);
            homeBtn = (Button) findViewById(R.id.screens_popup_close);
        }

        // Needs both the isBottom extra and the "bottom_menu_show" pref, which falls back to
        // AppConfig.BOTTOM_MENU_SHOW.
        boolean showBottomMenu = isBottom && Prefs.getBoolean(this, "bottom_menu_show", AppConfig.BOTTOM_MENU_SHOW).booleanValue();
        if (showBottomMenu) {
            String sets = Prefs.getString(this, "tab_menu_sets", "");
            bottomMenu.clearItems();
            // Items are separated by "{|}" and fields by "{}", in the order name, url, img; both
            // separators are quoted because braces and "|" are regex syntax.
            // "Home{}/home{|}Cart{}/cart{}icon" gives two items, the first with img "" and the
            // second with img icon, and empty segments are skipped.
            String[] set = sets.split(Pattern.quote("{|}"));
            for (int i = 0; i < set.length; i++) {
                if (!set[i].equals("")) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String set_array[] = set[i].split(Pattern.quote("{}"));
                    map.put("name", set_array[0]);
                    map.put("url", set_array.length >= 2 ? set_array[1] : "");
                    map.put("img", set_array.length >= 3 ? set_array[2] : "");
                    // Only a placeholder: the refresh at the end of buildMenu reads the real count
                    // from Prefs.
                    map.put("bcnt", 0);
                    bottomMenu.addItem(map);
                }
            }
            bottomMenu.buildMenu();
        }

        // the app server's own pages do not take the shop's injected script
        webView.initialize("webview", txtencode, progressBar, marginTop, !isApi, bottomMenu, showBottomMenu, closeBtn, homeBtn);
        webView.transitionType = ani;
        webView.closeSettingsOnMain = fromSettings;
        webView.homeUrl = url;
        webView.loadPage(url);
    }

    /**
     * Changes the title view whether or not the top bar is shown.
     */
    public void setPageTitle(String title) {
        if (titleView != null) titleView.setText(title);
    }

    private void close() {
        finish();
        if (ani.equals("up")) {
            overridePendingTransition(R.anim.scale_up, R.anim.slide_out_down);
        } else {
            overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // An open popup web view takes Back first: it goes back through its own history, then asks
        // its page to close itself by running self.close(). Only then does Back move through the
        // main page's history, and finally close the window.
        if (webView.isPopupOpen && webView.popupWebView != null) {
            if (webView.popupWebView.canGoBack()) {
                webView.popupWebView.goBack();
            } else {
                webView.popupWebView.evaluateJavascript("self.close()", null);
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the window on top: a window closed over this one had taken its place
        instance = this;
        // set by LoginActivity when the login was opened from this window
        if (webView.shouldReloadOnResume) {
            webView.shouldReloadOnResume = false;
            webView.reload();
        }
        // A queued URL is cleared before it loads, so it loads only once.
        if (!webView.pendingUrl.equals("")) {
            String url = webView.pendingUrl;
            webView.pendingUrl = "";
            webView.loadPage(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from this window are handed on to the web view after the
        // platform's own handling.
        webView.onActivityResultHandler(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.onPermissionResultHandler(requestCode, permissions, grantResults);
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
