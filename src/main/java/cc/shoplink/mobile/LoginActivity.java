/*
 * Shows the shop's member login page in a web view and, once closed, records what the app does
 * next. The page URL is built from the scheme and host of the stored home URL, or of
 * AppUtils.getHomeUrl when none is stored. returnMethod, which an opener such as SettingsActivity
 * sets before starting this screen, chooses between reloading and loading a URL. finish hands that
 * choice either to the pop-up web view that asked for the login or to MainActivity.pendingAction.
 */
package cc.shoplink.mobile;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    // "reload" or a URL: what the opener does once the login window has closed
    public static String returnMethod = "reload";

    private String logTag = "*>LoginActivity";

    private ByappsWebView webView;
    private boolean fromPopview = false;
    /**
     * Makes finish record the return action only once, even if finish is called again.
     */
    private boolean closed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.activityStack.registerActivity(this);
        setContentView(R.layout.activity_login);

        fromPopview = getIntent().getBooleanExtra("fromPopview", false);

        String txtencode = Prefs.getString(this, "txtencode", "utf-8");
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        webView = (ByappsWebView) findViewById(R.id.webview);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.screens_topbar_height);

        findViewById(R.id.screens_top_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // the shop's member login page, on the domain of the shop's home page
        String homeUrl = Prefs.getString(this, "homeurl", "");
        if (homeUrl.equals("")) homeUrl = AppUtils.getHomeUrl(this);
        Uri homeUri = Uri.parse(homeUrl);
        String loginUrl = homeUri.getScheme() + "://" + homeUri.getAuthority() + "/member/login.html";
        Log.d(logTag, "login:" + loginUrl + "/returnMethod:" + returnMethod + "/fromPopview:" + fromPopview);

        webView.initialize("login", txtencode, progressBar, marginTop, true, (TabMenu) findViewById(R.id.bottomMenu), false, null, null);
        webView.homeUrl = loginUrl;
        webView.loadPage(loginUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the login page's own history and closes the screen only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        if (!closed) {
            closed = true;
            String method = returnMethod;
            if (!MainActivity.pendingAction.equals("")) {
                // an action already set (closeAllActivity's URL) stays
                Log.d(logTag, "pendingAction kept:" + MainActivity.pendingAction);
            } else if (fromPopview && WebviewActivity.instance != null) {
                // the window that asked for the login takes the action when it is back on top
                ByappsWebView popView = ((WebviewActivity) WebviewActivity.instance).webView;
                // "reload" sets both the pop-up view's reload on resume and MainActivity's pending
                // action. Any other value is a URL and goes only to the pop-up view.
                if (method.equals("reload")) {
                    popView.shouldReloadOnResume = true;
                    MainActivity.pendingAction = "reload";
                } else {
                    popView.pendingUrl = method;
                }
            } else {
                // With no pop-up to return to, MainActivity takes the action, whether it is a URL
                // or "reload".
                MainActivity.pendingAction = method;
            }
        }
        super.finish();
        // Called after super.finish, so this closing animation replaces the default one.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the web view is destroyed, so it does not outlive this
        // window.
        webView.dismissLoadingDialog();
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
