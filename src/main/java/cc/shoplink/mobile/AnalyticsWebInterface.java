package cc.shoplink.mobile;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The page's "AnalyticsWebInterface" bridge: the events and user properties the page reports
 * are written to the log.
 */
public class AnalyticsWebInterface {

    private String logTag = "*>AnalyticsWebInterface";
    public AnalyticsWebInterface(Context context) {
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Log.d(logTag, "logEvent:" + name + "/params:" + jsonParams);
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        Log.d(logTag, "setUserProperty:" + name + "/value:" + value);
    }
}
