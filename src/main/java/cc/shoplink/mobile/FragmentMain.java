/*
 * Hosts the main web page screen: it fills the bottom tab menu from a stored settings string, sets
 * up the web view and a full-screen keyboard-watching layer, and then decides from the launching
 * Intent which URL to open. loadStartUrl is the hub. It reads the Intent's openurl, data URI,
 * pushCheckIdx and openType values, and it maps fixed in-app links to API pages that open later in
 * a WebviewActivity. It then fires the matching tracking request and finally passes the chosen URL
 * to openLink. The three tracking methods post form fields through the shared Volley queue and set
 * the application's sessionTag. Between requests they share one session cookie: each response's
 * Set-Cookie value is stored through AppUtils and sent back as the Cookie header. initViews runs
 * from onCreateView once the layout is inflated, because the keyboard and tracking callbacks use
 * the views it looks up.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment {

    private String logTag = "*>FragmentMain";

    /**
     * Set in initViews. The keyboard listeners and postBannerPoint use it, so they rely on
     * initViews having run first.
     */
    public ByappsWebView webView;
    public RelativeLayout itemBodyLayout;
    public TabMenu bottomMenu;
    private AppDialog dialog;
    /**
     * Added to the activity's content view rather than to this fragment's layout, so the fragment
     * must detach it itself when its view goes away.
     */
    private KeyboardLayout foregroundLayer;

    /**
     * URL of an API page to open in a WebviewActivity after a delay. An empty value means nothing
     * is pending, and the delayed task clears it once the page is started.
     */
    private String pendingUrl = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(logTag, "onAttach");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        itemBodyLayout = rootView.findViewById(R.id.itemBody);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView adds a new layer through initViews, so without this removal the
        // recreated views would stack full-screen layers over the activity.
        if (foregroundLayer != null && foregroundLayer.getParent() != null) ((ViewGroup) foregroundLayer.getParent()).removeView(foregroundLayer);
    }




    // retarget check api
    private void requestRetargetCheck(final String openurl, final String checkUrlOp, final String retarget_idx) {
        // Reports a retarget open to the server. When checkUrlOp is retarget_click the request
        // goes to the push checker; any other value goes to the retarget check endpoint. Stored
        // values are read here and captured by getParams, which Volley calls later when it builds
        // the body.
        String appLang = AppUtils.getLanguage(getContext());
        String uid = Prefs.getString(getContext(), "app_uid", "");
        String member_id = Prefs.getString(getContext(), "byappsID", "");
        String mem_type = Prefs.getString(getContext(), "mem_type", "");
        int retargetNo = Prefs.getInt(getContext(), "retarget_no", 0);
        String url;
        if (checkUrlOp.equals("retarget_click")) {
            url = AppConfig.apiHost + "/API6.0/push_checker.php";
        } else {
            url = AppConfig.apiHost + "/API6.0/app_retarget_check_new.php";
        }
        String retarget_idx_set;
        // With no retarget_idx, the current time in seconds since the epoch becomes the visit
        // code. That code only names the session tag and cookie; getParams sends retarget_idx only
        // when the caller passed one.
        if (retarget_idx.equals("")) {
            retarget_idx_set = "" + (System.currentTimeMillis() / 1000);
        } else {
            retarget_idx_set = retarget_idx;
        }
        ByappsApplication app = ((ByappsApplication) getActivity().getApplication());
        // The tag is set before the request is queued, for example retarget_42 for an index of 42.
        app.sessionTag = "retarget_" + retarget_idx_set;
        // The same code is written into the web view's cookie store for the home domain, so pages
        // loaded there carry it.
        String cookieSet = "bars_vcode=" + retarget_idx_set;
        // a cookie that lasts 7 days
        setExpiryCookie(cookieSet, 7);

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A bare ok body means there is nothing to apply; any other body is parsed
                        // as a JSON object, and a parse failure is only printed.
                        if (response != null && !response.equals("ok")) {
                            JSONObject obj;
                            try {
                                obj = new JSONObject(response);
                                if (obj.has("point")) {
                                    // The reply's point replaces the stored apppoint outright,
                                    // while checkPush only ever raises it.
                                    Prefs.putInt(getContext(), "apppoint", Integer.parseInt(obj.getString("point")));
                                }
                                if (obj.has("msg") && !obj.getString("msg").equals("")) {
                                    boolean showDialog = false;
                                    // A msg_pop of 1 asks for a modal dialog; any other value, or
                                    // no value, shows a short toast.
                                    if (obj.has("msg_pop") && obj.getString("msg_pop").equals("1")) {
                                        showDialog = true;
                                    }
                                    showMessage(obj.getString("msg"), showDialog);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }

        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Each response's Set-Cookie value is stored as the session cookie, and getHeaders
                // in this and the other request builders sends it back on later requests.
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(getContext(), "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The Cookie header is added only once a non-empty session cookie has been stored.
                if (!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", checkUrlOp);
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", AppUtils.getAppVersion(getContext()));
                params.put("app_lang", appLang);
                params.put("retarget_url", openurl);
                params.put("mem_id", member_id);
                // retarget_no is sent only when a positive number is stored, and retarget_idx only
                // when the caller supplied one.
                if (retargetNo > 0) {
                    params.put("retarget_no", "" + retargetNo);
                }
                if (!retarget_idx.equals("")) {
                    params.put("retarget_idx", retarget_idx);
                }
                params.put("mem_type", mem_type);

                return params;
            }
        };
        // Volley delivers the listener callbacks above on the main thread, so showMessage may
        // touch the UI.
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(strReq);
    }

    /**
     * Writes cookieSet into the WebView cookie store for the domain of the saved home URL, and
     * falls back to the configured home URL when none is saved.
     */
    private void setExpiryCookie(String cookieSet, int days) {

        String homeurl = Prefs.getString(getContext(), "homeurl", "");
        if (homeurl.equals("")) homeurl = AppUtils.getHomeUrl(getContext());

        homeurl = AppUtils.getDomain(homeurl);


        // For days = 7 this gives 60*60*24*7 = 604800 seconds, which AppUtils turns into the
        // expires attribute.
        int expirySeconds = 60 * 60 * 24 * days;
        String expire_time = AppUtils.getCookieExpires(expirySeconds);
        CookieManager.getInstance().setCookie(homeurl, cookieSet + "; expires=" + expire_time);
        // flush writes the cookie to persistent storage now instead of waiting for the periodic
        // sync.
        CookieManager.getInstance().flush();
    }

    private void showMessage(String content, boolean isModal) {

        // A dialog is shown only when isModal is set and no dialog is currently showing. Every
        // other case, including a modal request while one is already open, falls back to a toast.
        if (isModal && (dialog == null || (dialog != null && !dialog.isShowing()))) {
            dialog = new AppDialog(getActivity()
                    , getString(R.string.app_name)
                    , content
                    , ""
                    , Gravity.CENTER
                    , getString(android.R.string.yes)
                    , new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This reads the dialog field at click time, so the click closes the dialog
                    // most recently assigned there.
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the banner credit request through the web view itself, so the server's reply is loaded
     * as the page in the web view.
     */
    public void postBannerPoint(final String rid) {

        String checkPointUrl = AppConfig.apiHost + "/API6.0/check_banner_point.php";
        String app_ver = AppUtils.getAppVersion(getContext());
        String appLang = AppUtils.getLanguage(getContext());
        String uid = Prefs.getString(getContext(), "app_uid", "");
        String member_id = Prefs.getString(getContext(), "byappsID", "");
        String mem_type = Prefs.getString(getContext(), "mem_type", "");

        // Only mem_id and rid are URL-encoded. The other values are joined as they are, so they
        // must not contain & or =.
        String postData = "app_id=YOUR_APP_ID" + "&app_os=" + "android" + "&app_ver=" + app_ver + "&app_uid=" + uid + "&app_lang=" + appLang + "&mem_id=" + Uri.encode(member_id) + "&mem_type=" + mem_type + "&rid=" + Uri.encode(rid);
        webView.postUrl(checkPointUrl, postData.getBytes());
    }

    public void openLink(String url, boolean refererFlag) {

        if (!url.equals("") && url.contains("byapps://bannerLink")) {
            // Everything after the bannerLink? marker becomes rid; for example bannerLink?abc
            // gives rid abc, and a link with no marker text after it gives an empty rid. Banner
            // links are never passed to AppUtils.openUrl.
            String[] openlinkArray = url.split(Pattern.quote("byapps://bannerLink?"));
            postBannerPoint(openlinkArray.length > 1 ? openlinkArray[1] : "");


        } else {
            String check_url = "checkActionPoint()";

            if (url.contains("byapps_mai_retarget")) {
                check_url = "retarget-push";
            }

            AppUtils.openUrl(url, AppConfig.apiHost + "/" + check_url, refererFlag);
        }

    }

    /**
     * Reads the stored settings, fills the tab menu, wires the keyboard handling and starts the
     * web view, ending with loadStartUrl.
     */
    public void initViews(View rootView) {
        String txtencode = Prefs.getString(getContext(), "txtencode", "utf-8");
        ProgressBar progressBar;
        // The stored setting wins over the default from AppConfig. The keyboard listeners below
        // capture this value, so a later change to the preference does not reach them.
        boolean showBottomMenu = Prefs.getBoolean(getContext(), "bottom_menu_show", AppConfig.BOTTOM_MENU_SHOW);
        String  sets = Prefs.getString(getContext(), "tab_menu_sets", "");
        // initial_url
        String set_url = Prefs.getString(getContext(), "homeurl", "");
        if (set_url.equals("")) {
            set_url = AppUtils.getHomeUrl(getContext());
        }

        // initial_url end
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_horizontal);
        itemBodyLayout = (RelativeLayout) rootView.findViewById(R.id.itemBody);
        webView = (ByappsWebView) rootView.findViewById(R.id.webview);
        bottomMenu = (TabMenu) rootView.findViewById(R.id.bottomMenu);

        bottomMenu.clearItems();
        // tab_menu_sets separates items with {|} and each item's fields with {}, in the order
        // name, url, img. For example, Home{}/index{}home.png{|}Cart{}/cart gives two items, the
        // second with an empty img. Empty items are skipped.
        String[] set = sets.split(Pattern.quote("{|}"));
        for (int i = 0; i < set.length; i++) {
            if (!set[i].equals("")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                String set_array[] = set[i].split(Pattern.quote("{}"));
                map.put("name", set_array[0]);
                map.put("url", set_array.length >= 2 ? set_array[1] : "");
                map.put("img", set_array.length >= 3 ? set_array[2] : "");
                map.put("bcnt", 0);
                bottomMenu.addItem(map);
            }
        }
        // buildMenu runs only after every item has been added.
        bottomMenu.buildMenu();
        foregroundLayer = new KeyboardLayout(getActivity());
        // The layer fills the whole activity, above the fragment's views, so it can detect the
        // soft keyboard over the full screen.
        getActivity().addContentView(foregroundLayer,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );
        // keyboard shown
        foregroundLayer.setOnShownKeyboard(new KeyboardLayout.OnShownKeyboardListener() {
            @Override
            public void onKeyboardShown() {
                // While the keyboard is up, web view scrolling is locked and the bottom menu is
                // hidden, but only if the menu is enabled and currently visible. The
                // hidden-keyboard listener reverses both.
                webView.scrollLocked = true;
                if (showBottomMenu && bottomMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.setVisibility(View.GONE);
                }
            }
        });
        // keyboard hidden
        foregroundLayer.setOnHiddenKeyboard(new KeyboardLayout.OnHiddenKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                webView.scrollLocked = false;
                if (showBottomMenu && bottomMenu.getVisibility() == View.GONE) {
                    bottomMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setFragmentMain(this);
        webView.initialize("fragmentmain", txtencode, progressBar, 0, true, bottomMenu, showBottomMenu, null, null);
        // set_url was already given the configured fallback above, so homeUrl receives the stored
        // or configured home URL.
        webView.homeUrl = set_url.equals("") ? AppUtils.getHomeUrl(getContext()) : set_url;
        // loadStartUrl may replace this home URL with one taken from the launching Intent.
        loadStartUrl(set_url);
    }

    /**
     * Records a popup click by posting op=click_pop with the popup index to actionUrl. The
     * response body is ignored, but its Set-Cookie value still updates the shared session cookie.
     */
    public void clickPopup(final String idx, final String actionUrl) {
        String appLang = AppUtils.getLanguage(getContext());
        String uid = Prefs.getString(getContext(), "app_uid", "");
        String member_id = Prefs.getString(getContext(), "byappsID", "");
        String mem_type = Prefs.getString(getContext(), "mem_type", "");
        ByappsApplication app = ((ByappsApplication) getActivity().getApplication());
        // For example, the tag becomes pop_7 for index 7.
        app.sessionTag = "pop_" + idx;

        StringRequest strReq = new StringRequest(Request.Method.POST, actionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }

        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(getContext(), "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("idx", idx);
                params.put("mem_id", member_id);
                params.put("mem_type", mem_type);

                return params;
            }
        };
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(strReq);
    }

    /**
     * Reports that push message msg_idx was opened; only a result entry whose code is 1 applies
     * its point and msg.
     */
    public void checkPush(final String msg_idx) {
        String url = AppConfig.apiHost + "/API6.0/push_checker.php";
        String appLang = AppUtils.getLanguage(getContext());
        final String uid = Prefs.getString(getContext(), "app_uid", "");
        final String member_id = Prefs.getString(getContext(), "byappsID", "");
        final String mem_type = Prefs.getString(getContext(), "mem_type", "");
        ByappsApplication app = ((ByappsApplication) getActivity().getApplication());
        app.sessionTag = "push_" + msg_idx;
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(logTag, "pushchecker response:" + response);
                        if (response != null && !response.equals("ok")) {
                            JSONObject obj;
                            try {
                                obj = new JSONObject(response);
                                JSONArray data = obj.getJSONArray("result");
                                // only the first result is evaluated
                                obj = data.getJSONObject(0);
                                int apppoint = Prefs.getInt(getContext(), "apppoint", 0);
                                // A missing code, point or msg key throws JSONException, which
                                // skips the rest and is only printed.
                                if (obj.getString("code").equals("1")) {
                                    // Stored points only rise here: a reply point of 50 keeps a
                                    // stored 80, but raises a stored 30 to 50.
                                    if (apppoint < Integer.parseInt(obj.getString("point"))) {
                                        Prefs.putInt(getContext(), "apppoint", Integer.parseInt(obj.getString("point")));
                                    }
                                    if (!obj.getString("msg").equals("")) {
                                        boolean showDialog = false;
                                        if (obj.has("msg_pop") && obj.getString("msg_pop").equals("1")) {
                                            showDialog = true;
                                        }
                                        showMessage(obj.getString("msg"), showDialog);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "pushchecker error:" + error.toString());
            }
        }

        ) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(getContext(), "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uid);
                params.put("app_os", "android");
                params.put("app_ver", AppUtils.getAppVersion(getContext()));
                params.put("app_lang", appLang);
                params.put("msg_idx", msg_idx);
                params.put("mem_id", member_id);
                params.put("mem_type", mem_type);

                return params;
            }
        };
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().add(strReq);
    }

    /**
     * The hosting activity must be a MainActivity, or the cast throws ClassCastException.
     */
    public void notifyMainActivity(boolean is_enabled) {
        ((MainActivity) getActivity()).setPagingEnabled(is_enabled);
    }

    /**
     * Precedence for the start URL: an openurl extra comes first, then a data URI carrying an
     * openurl query parameter or an http(s) address, then a stored app_refer_openurl, then url, or
     * the home URL when url is empty. refererFlag is true when an external source chose the URL.
     */
    public void loadStartUrl(String url) {
        String openurl = "";
        boolean refererFlag = false;
        String set_url = url;
        Log.d(logTag, "set_url>>" + set_url);
        if (set_url.equals("")) {
            set_url = AppUtils.getHomeUrl(getContext());
        }
        Intent intent = getActivity().getIntent();
        if (intent.getStringExtra("openurl") == null) {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    refererFlag = true;
                    if (data.toString().contains("openurl")) {
                        // If the URI text contains openurl but has no such query parameter,
                        // set_url keeps its default.
                        set_url = data.getQueryParameter("openurl") != null ? data.getQueryParameter("openurl") : set_url;
                    } else if (data.toString().startsWith("http://") || data.toString().startsWith("https://")) {
                        set_url = data.toString();
                    } else {
                        // A data URI of any other kind leaves set_url unchanged and refererFlag
                        // false.
                        refererFlag = false;
                    }

                } else {
                    String app_refer_openurl = Prefs.getString(getContext(), "app_refer_openurl", "");
                    Log.d(logTag, "app_refer_openurl:" + app_refer_openurl);
                    if (!app_refer_openurl.equals("")) {
                        set_url = app_refer_openurl;
                        refererFlag = true;
                    }
                }
            }
        } else {
            openurl = intent.getStringExtra("openurl");
            refererFlag = true;
        }
        String pushCheckIdx = "";
        if (intent.getStringExtra("pushCheckIdx") != null) {
            pushCheckIdx = intent.getStringExtra("pushCheckIdx");
        }

        String openType = "";
        if (intent.getStringExtra("openType") != null) {
            openType = intent.getStringExtra("openType");
        }
        Log.d(logTag, "openurl:" + openurl + ":::" + pushCheckIdx);
        if (!openurl.equals("")) {
            Log.d(logTag, "openurl2:" + openurl + ":::" + pushCheckIdx);
            // && binds tighter than ||, so this matches a retarget openType whose URL is the
            // retarget cart page, or any appreport or appcart openType. In each of these cases the
            // URL opens later as pendingUrl.
            if (openType.equals("retarget") && openurl.contains("/API6.0/app_retarget_cart.php") || openType.equals("appreport") || openType.equals("appcart")) {

                pendingUrl = openurl;
            } else if (openurl.equals("byapps://shopNews")) {
                // The fixed links below map to API pages opened later as pendingUrl, while set_url
                // keeps the home page.
                pendingUrl = AppConfig.apiHost + "/API6.0/news_feed.php";
            } else if (openurl.equals("byapps://shopPush")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/push_feed.php";
            } else if (openurl.equals("byapps://shopCoupon")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/app_coupon.php";
            } else if (openurl.equals("byapps://appPointList")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/reward_list.php";
            } else if (openurl.equals("byapps://ccf")) {
                // pushCheckIdx goes in as pidx, for example pidx=12, and stays empty when the
                // Intent had none.
                pendingUrl = AppConfig.apiHost + "/API6.0/app_feedback.php?pidx=" + pushCheckIdx;
            } else if (openurl.equals("byapps://plc")) {
                pendingUrl = "";
                int retargetNo = Prefs.getInt(getContext(), "retarget_no", 0);
                // The home URL gains retarget UTM fields: a URL that already has a query gets
                // &utm_source=..., one without gets /?utm_source=..., followed by byapps_reno from
                // the stored retarget_no, such as 3.
                String setUrlPlc = set_url + (set_url.contains("?") ? "&" : "/?");
                set_url = setUrlPlc + "utm_source=byapps_mai_retarget&byapps_reno=" + retargetNo;
            } else if (openurl.startsWith("byapps://window")) { //webview
                // What follows the window? prefix is the page to show in a WebviewActivity.
                openurl = openurl.replaceFirst("byapps:\\/\\/window\\?", "");

                pendingUrl = openurl;
            } else if (openurl.startsWith("byapps://safari")) { //safari
                // What follows the safari? prefix opens in an external app through ACTION_VIEW,
                // and the main page stays on set_url.
                openurl = openurl.replaceFirst("byapps:\\/\\/safari\\?", "");

                if (!openurl.equals("")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openurl));
                    startActivity(browserIntent);
                }
                pendingUrl = "";
            } else {

                // Any other openurl becomes the main page URL itself.
                set_url = openurl;
            }

            refererFlag = true;
        }

        // These openType fallbacks apply only when nothing is pending yet, so a mapped openurl
        // wins over news, push or coupon.
        if (pendingUrl.equals("")) {
            if (openType.equals("news")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/news_feed.php";
            } else if (openType.equals("push")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/push_feed.php";
            } else if (openType.equals("coupon")) {
                pendingUrl = AppConfig.apiHost + "/API6.0/app_coupon.php";
            }
        }
        if (!pendingUrl.equals("")) {
            // the page opens in a WebviewActivity over the main page
            Log.d(logTag, pendingUrl);
            // The Handler is tied to the current thread's looper, which is the main thread here.
            // The page opens 1500 ms later, after the main page load below has already been
            // started.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may have closed in the meantime.
                    if (!isAdded()) return;

                    Intent intent = new Intent(getContext(), WebviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("isApi", true);
                    intent.putExtra("isTopbar", true);
                    // pendingUrl is read when the task runs, not when it is posted, and is cleared
                    // after the activity starts.
                    intent.putExtra("url", pendingUrl);
                    intent.putExtra("ani", "up");
                    startActivity(intent);
                    pendingUrl = "";
                }
            }, 1500);
        }


        // Tracking choice: retarget_mai with an index reports mai_click. Any other index goes to
        // the popup or push check. A retarget openType with no index reports retarget_click,
        // except for the retarget cart page.
        if (openType.equals("retarget_mai") && !pushCheckIdx.equals("")) {
            requestRetargetCheck(set_url, "mai_click", pushCheckIdx);
        } else if (!pushCheckIdx.equals("")) {
            if (openType.equals("popbanner")) {
                clickPopup(pushCheckIdx, AppConfig.apiHost + "/API6.0/app_finish_popup.php");
            } else {
                checkPush(pushCheckIdx);
            }
        } else if (openType.equals("retarget") && !set_url.contains("/API6.0/app_retarget_cart.php")) {

            requestRetargetCheck(set_url, "retarget_click", "");
        }


        // Opening comes last, so set_url already holds any plc UTM fields or openurl replacement.
        openLink(set_url, refererFlag);
    }

}
