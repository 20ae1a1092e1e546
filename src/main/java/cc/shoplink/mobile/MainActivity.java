/*
 * Runs the main screen of a web-based shop app. A view pager holds the main web fragment and,
 * optionally, a side landing fragment; the activity handles startup, server settings, popups, push
 * registration, auto-login and back navigation around them. onCreate applies a saved locale,
 * starts the install-referrer connection, builds the pager from cached settings when they exist,
 * and posts an app-log request. The JSON reply goes through applyInitResponse into preferences and
 * then to onSettingsLoaded, which shows popups, update or expiry dialogs and shortcuts. Most state
 * lives in Prefs and in the static appContext, which code here casts back to MainActivity.
 * mainFragment must be set by setupPager before any call reaches mainFragment.webView, and most
 * API requests save the Set-Cookie header as a session value and send it back as Cookie.
 */
package cc.shoplink.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own install-referrer listener: onCreate starts the connection with this
 * activity as callback, and onInstallReferrerSetupFinished reads the referrer and ends the
 * connection.
 */
public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {

    private String logTag = "*>MainActivity";
    /**
     * Time in milliseconds of the back press that last showed the exit toast. A second press
     * within 2000 ms of it exits, or goes on to handleBackExit; onBackPressed and handleBackExit
     * share this one field.
     */
    private long lastBackPressTime;

    /**
     * Found lazily by id in onConfigurationChanged. onResume also posts through it, inside a try
     * block.
     */
    private TabMenu bottomMenu;
    /**
     * Set to the main fragment's body layout in applyStatusBarColor so the light-status-bar flag
     * can be added to its system UI visibility.
     */
    private RelativeLayout statusBarLayout;
    /**
     * Two separate dialog slots. popupDialog holds the update and exit confirmations and is
     * dismissed before a new update dialog replaces it. alertDialog holds server messages shown as
     * popups, and a new one is built only when the previous one is not showing.
     */
    private AppDialog popupDialog, alertDialog;

    /**
     * Built and connected in onCreate and closed in onInstallReferrerSetupFinished after the
     * referrer has been read.
     */
    InstallReferrerClient referrerClient;

    /**
     * URL that openPendingUrl opens after a delay and then clears. While a URL waits, the startup
     * popups are suppressed so the two do not stack.
     */
    private String pendingRetargetUrl = "";

    /**
     * Holds "init" until onSettingsLoaded first runs, then the value of AppUtils.getToday().
     * onResume uses it to skip badge refresh before any settings arrived, and to resend the app
     * log when the day has changed since the last load.
     */
    private String loadState = "init";
    /**
     * Set by applyInitResponse when the server's updatever differs from the installed version and
     * AppUtils.isNewerVersion rates it newer. forceUpdateType picks the dialog in
     * showUpdateDialog.
     */
    private boolean needsUpdate = false;
    private String forceUpdateType = "";

    /**
     * True when the server asked for the app popup page and no complete start banner was supplied.
     * onSettingsLoaded consumes it at most once per reply.
     */
    private boolean appPopupPending = false;
    /**
     * Set when the notice screen or a pending URL takes over startup. onSettingsLoaded then skips
     * both kinds of startup popup.
     */
    private boolean popupsSuppressed = false;
    /**
     * Raised when the server's clear_cache value differs from the stored clearDate;
     * onSettingsLoaded then clears the web view cache and cache directory.
     */
    private boolean cacheClearPending = false;
    /**
     * Lets the server exit page open at most once per activity instance. After it has opened, back
     * presses go through the normal exit flow.
     */
    private boolean finishAppPopupShown = false;

    /**
     * Start-banner id, image and link from the server. All three must be non-empty before
     * PopBannerActivity is launched, and showPopBanner clears them after launching it.
     */
    private String popIdx = "";
    private String popImg = "";
    private String popUrl = "";

    /**
     * Exit-banner data. When all three are set, handleBackExit shows this banner on the next
     * qualifying back press instead of exiting, then clears it.
     */
    private String epopIdx = "";
    private String epopImg = "";
    private String epopUrl = "";

    /**
     * Epoch seconds at which runLoginScript last issued a login script, or -1 before any. onResume
     * calls autoLogin again once 30 minutes have passed since it.
     */
    private long lastWebLoadTime = -1;
    /**
     * Request code for NoticeActivity, started for a result in checkStartupPopups. Its result,
     * like every other result, is forwarded to the web view in onActivityResult.
     */
    private int noticeRequestCode = 1001;

    /**
     * Static so other screens can queue one action for the next time this activity resumes.
     * "reload" reloads the main web view and any other value goes to AppUtils.openAction; onResume
     * clears it after one use.
     */
    public static String pendingAction = "";
    /**
     * Static handle to the current activity instance, set in onCreate. Code here casts it back to
     * MainActivity and passes it to helpers as their Context.
     */
    public static Context appContext;

    /**
     * Filled in by setupPager. mainFragment and its web view are nulled in onDestroy, so later
     * callbacks reach them only inside try blocks or null checks.
     */
    public CustomViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    public FragmentMain mainFragment;
    private LandingFragment sideFragment = null;

    // Follows the system auto-rotate setting
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        // Runs when the accelerometer-rotation system setting changes; the observer is registered
        // in onResume only when AppConfig.supportsRotation is set. It stores the current display
        // rotation on the application object, then calls AppUtils.applyOrientation with this
        // activity.
        @Override
        public void onChange(boolean selfChange) {
            ((ByappsApplication) MainActivity.this.getApplication()).rotation = MainActivity.this.getWindowManager()
                    .getDefaultDisplay().getRotation();
            AppUtils.applyOrientation(MainActivity.this);
        }
    };

    /**
     * The startup order matters. The locale is applied before setContentView so the layout
     * inflates with it, and appContext is set before any helper that reads it. The pager is built
     * here only when an earlier app-log reply is stored; otherwise applyInitResponse builds it
     * when the first reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        // set_lang holds language and country joined by an underscore. For example, "ko_KR"
        // becomes new Locale("ko", "KR"), which is set as the process default and in the resources
        // configuration.
        String localeData = Prefs.getString(this, "set_lang", "");
        if (!localeData.equals("")) {
            String[] localeSet = localeData.split("_");
            Locale newLocale = new Locale(localeSet[0], localeSet[1]);
            Locale.setDefault(newLocale);
            Configuration config = new Configuration();
            config.setLocale(newLocale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // Locks portrait unless the build enables rotation. With rotation enabled, orientation
        // follows the settings observer registered in onResume.
        if (!AppConfig.supportsRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Resizes the window when the soft keyboard opens, so the web content is laid out above
        // the keyboard instead of behind it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        appContext = this;
        CookieManager.getInstance().setAcceptCookie(true);

        // The referrer connection is asynchronous. The outcome arrives later in
        // onInstallReferrerSetupFinished on this same object.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(this);

        setContentView(R.layout.main_viewpager);
        viewPager = (CustomViewPager) findViewById(R.id.vpPager);

        // A stored app-log reply means an earlier launch already got settings, so the pager is
        // built at once from the cached app_landing flag. On a first launch this is skipped, and
        // applyInitResponse calls setupPager once the server replies.
        String appLogData = Prefs.getString(appContext, "applogData", "");
        if (!appLogData.equals("")) {
            setupPager(Prefs.getString(appContext, "app_landing", "N"));
        }

        // When the build enables the root check, rooted devices get a blocking dialog that closes
        // the activity.
        if (AppConfig.rootCheck) {
            showRootWarning();
        }

        // Must exist before sendAppLog's reply arrives: applyInitResponse schedules retargeting
        // through it, and onSettingsLoaded restores it.
        AppUtils.retargetManager = new RetargetManager(appContext);

        // The splash screen starts on top of this activity while identifiers, the app-log request
        // and the inject-script download proceed behind it.
        openSplashActivity();
        initDeviceState();
        sendAppLog();
        fetchInjectScript();

        // A launch intent whose openType is "naverlive" opens the live shopping screen directly.
        // onNewIntent handles the same extra when the activity already exists.
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("openType") && intent.getStringExtra("openType").equals("naverlive")) {
                openNaverLive();
            }
        } catch (Exception e) {
            Log.d(logTag, "naver live error:" + e.getMessage());
            AppUtils.logException(e);
        }
    }

    /**
     * Launches the banner screen with the banner id, link, image and the API URL it reports to,
     * then clears the start-banner fields so the same banner is not shown again. handleBackExit
     * clears the exit-banner fields itself after calling this.
     */
    private void showPopBanner(String openIdx, String openUrl, String imgUrl, String apiUrl) {
        Intent i = new Intent(appContext, PopBannerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("openidx", openIdx);
        i.putExtra("openurl", openUrl);
        i.putExtra("imgurl", imgUrl);
        i.putExtra("apiurl", apiUrl);
        this.startActivity(i);

        popIdx = "";
        popUrl = "";
        popImg = "";
    }

    /**
     * Asks Firebase for the instance ID token. A non-empty token is passed to registerDeviceToken
     * and the notice topics are subscribed. Failures and exceptions are ignored; initDeviceState
     * calls this on every launch, so a later launch asks again.
     */
    private void fetchPushToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    String tokenData = result.getToken();
                    if (tokenData != null && !tokenData.equals("")) {
                        registerDeviceToken(tokenData);
                        setNoticeSubscription(true);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Signs the stored member back into the shop inside the web view. The saved password is
     * decrypted with the stored login key and posted as JSON to the shop's encryption endpoint. A
     * non-empty reply is stored as shop_token and sent, encrypted again, to the configured login
     * URL. An empty reply or a network error falls back to posting id and password to the member
     * login path, and an id without a password leads to the social login instead.
     */
    private void loginCafe24() {
        String byappsId = Prefs.getString(getApplicationContext(), "byappsID", "");
        String encString = Prefs.getString(getApplicationContext(), "shop_key", "");
        String key = Prefs.getString(getApplicationContext(), "shop_login_key", "");
        // If decryption throws, encString keeps the value read from preferences, and the checks
        // below use it as it is.
        if (!encString.equals("")) {
            try {
                encString = AppUtils.decrypt(encString, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!byappsId.equals("") && !encString.equals("")) {
            // User agent of the default HTTP stack. The request sends it as its User-Agent header,
            // and the token login appends it to its parameters.
            final String userAgent = System.getProperty("http.agent");

            // Login form fields as a JSON string, posted as auth_string together with auth_mode
            // "encrypt" by getParams below.
            final String authString = "{\"adminLoginForm::member_id\":\"" + byappsId + "\",\"adminLoginForm::member_passwd\":\"" + encString + "\",\"adminLoginForm::check_save_id\":\"\"}";
            final String memberEmail = byappsId;
            final String memberPassword = encString;
            String urlString = "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php";

            StringRequest stringReq = new StringRequest(Request.Method.POST, urlString,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The endpoint's reply body is the token. An empty body means no
                            // token, so the plain form login is used instead.
                            if (!response.equals("")) {
                                Prefs.putString(getApplicationContext(), "shop_token", response);
                                String shopNo = Prefs.getString(getApplicationContext(), "mem_type", "1");
                                String clientId = Prefs.getString(getApplicationContext(), "shop_client_id", "");
                                String loginExe = Prefs.getString(getApplicationContext(), "shop_login_exe", "");
                                String loginUrl = "";
                                if (!loginExe.equals("")) {
                                    loginUrl = loginExe;
                                }
                                // Parameters for the token login: the shop number taken from
                                // mem_type (default "1"), the client id, the user agent with the
                                // vendor suffix, and the returned token encrypted again with
                                // AppUtils.encrypt.
                                String paramString = "shop_no=" + shopNo + "&client_id=" + clientId + "&app_user_agent=" + System.getProperty("http.agent") + "from@APP_VENDOR_ANDROID&encrypted_str=" + AppUtils.encrypt(response);
                                runLoginScript(loginUrl, paramString, "reload", 1000);
                            } else {
                                // Plain form login fallback with the id and password URL-encoded.
                                // runLoginScript reloads the page after a successful POST.
                                runLoginScript("/exec/front/Member/login/", "member_id=" + Uri.encode(memberEmail) + "&member_passwd=" + Uri.encode(memberPassword), "reload", 1000);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    runLoginScript("/exec/front/Member/login/", "member_id=" + Uri.encode(memberEmail) + "&member_passwd=" + Uri.encode(memberPassword), "reload", 1000);
                }
            }) {
                // Volley calls this when the body is built and form-encodes the map, matching the
                // Content-Type header below.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("auth_string", authString);
                    params.put("auth_mode", "encrypt");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> header = new HashMap<>();
                    header.put("Content-Type", "application/x-www-form-urlencoded");
                    header.put("User-Agent", userAgent);
                    return header;
                }
            };
            // Queued on the shared request queue. The listeners run on the main thread after the
            // response, which is where runLoginScript posts its delayed work.
            RequestQueueProvider.getInstance(appContext).getRequestQueue().add(stringReq);
        } else {
            if (!byappsId.equals("")) {
                openSnsLogin();
            }
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS. For a problem the user can
     * resolve, it also shows a toast with the result code; any other failure simply returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int code = gapi.isGooglePlayServicesAvailable(appContext);
        if (code != ConnectionResult.SUCCESS) {
            if (gapi.isUserResolvableError(code)) {
                showMessage("Google Play is Not available(" + code + ")", false);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks a fixed list of places where su binaries or superuser packages are commonly
     * installed. The first path that exists returns true, and false means none of them exist.
     */
    private static boolean hasSuBinaryFile() {
        String[] paths = new String[]{"/sbin/su", "/system/su", "/system/bin/su", "/system/sbin/su", "/system/xbin/su",
                "/system/xbin/mu", "/system/bin/.ext/.su", "/system/usr/su-backup", "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk", "/system/app/su.apk", "/system/bin/.ext", "/system/xbin/.ext", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (int i = 0; i < paths.length; i++) {
            if (new File(paths[i]).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * First tries to launch su directly, then falls back to the file, PATH and build-tag checks in
     * isRooted. On a positive result it shows a non-cancelable dialog whose only button closes the
     * activity.
     */
    private void showRootWarning() {
        boolean isRoot = false;
        try {
            // exec throws when no su program can be started, so reaching the next line means one
            // was launched.
            Runtime.getRuntime().exec("su");
            isRoot = true;
        } catch (Exception e) {
        }

        if (!isRoot) {
            isRoot = isRooted();
        }

        if (isRoot) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rooting_check))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * The checks short-circuit from left to right, so the file check runs first and each later
     * check runs only while all earlier ones return false.
     */
    public static boolean isRooted() {
        return hasSuBinaryFile() || canExecSu() || hasSuInPath() || hasTestKeys();
    }

    /**
     * Counts a successful launch of su as root. Both an Error and an Exception from exec count as
     * not rooted.
     */
    private static boolean canExecSu() {
        try {
            Runtime.getRuntime().exec("su");
            return true;
        } catch (Error error) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs "which su" and counts any output line as a found su binary. The process is destroyed in
     * finally whether reading succeeded or not, and any Throwable gives false.
     */
    private static boolean hasSuInPath() {
        Process whichSuProcess = null;
        try {
            whichSuProcess = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(whichSuProcess.getInputStream()));
            if (in.readLine() != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable th) {
            return false;
        } finally {
            if (whichSuProcess != null) {
                whichSuProcess.destroy();
            }
        }
    }

    /**
     * Build tags containing "test-keys" mark a build signed with test keys rather than release
     * keys. A null TAGS value counts as not rooted.
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Loads the stored social login URL in a hidden iframe through runLoginScript's "sns" mode,
     * one second later. Does nothing when no URL is stored.
     */
    private void openSnsLogin() {
        String loginUrl = Prefs.getString(appContext, "sns_login_url", "");
        if (!loginUrl.equals("")) {
            runLoginScript(loginUrl, "", "sns", 1000);
        }
    }

    /**
     * Downloads the server's splash image only when its URL differs from savedsplash, which the
     * save methods set to the URL they last saved. An unchanged splash is therefore not fetched on
     * every launch.
     */
    private void updateSplash() {
        String splashUrl = Prefs.getString(appContext, "splash", "");
        String savedSplash = Prefs.getString(appContext, "savedsplash", "");
        if (!splashUrl.equals("") && !splashUrl.equals(savedSplash)) {
            loadSplashImage(splashUrl, "Splash");
        }
    }

    /**
     * Posts the app id, device uid, language and versions to the inject-script endpoint and stores
     * a non-empty reply as inject_js_set. Half a second later it sets injectScriptChanged on the
     * main web view. The delay and the two try blocks mean that, if the web view does not exist
     * yet, the flag is simply not set and only the stored script changes.
     */
    private void fetchInjectScript() {
        final String appUid = Prefs.getString(appContext, "app_uid", "");
        final String appLang = AppUtils.getLanguage(appContext);
        final String appVer = AppUtils.getAppVersion(appContext);
        Log.d(logTag, "download_inject_script:" + AppConfig.apiHost + AppConfig.injectScriptPath);

        StringRequest scriptReq = new StringRequest(Request.Method.POST, AppConfig.apiHost + AppConfig.injectScriptPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            Prefs.putString(appContext, "inject_js_set", response);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // webView.post runs the flag change on the view's own UI
                                        // thread, in order with the view's other work.
                                        mainFragment.webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mainFragment.webView.injectScriptChanged = true;
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            }, 500);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Saves the raw Set-Cookie header as the session cookie. Volley calls this on its
                // network thread, before the listener runs, so the cookie is stored before the
                // reply is handled.
                String cookies = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(appContext, "cookie", cookies);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // The stored session cookie is sent back only when non-empty, so the first request
                // of a session goes out without a Cookie header.
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getSessionValue(appContext, "cookie").equals("")) {
                    header.put("Cookie", AppUtils.getSessionValue(appContext, "cookie"));
                }
                return header;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("byapps_ver", "6.0");
                params.put("app_ver", appVer);
                return params;
            }
        };
        RequestQueueProvider.getInstance(appContext).getRequestQueue().add(scriptReq);
    }

    /**
     * GIF URLs (any URL containing ".gif") are streamed to a file by SplashGifDownloader, because
     * a decoded Bitmap would keep only one frame. Other images are decoded by Volley and saved as
     * PNG; max width and height of 0 mean the image is not scaled down. The type argument is not
     * read.
     */
    private void loadSplashImage(String mediaUrl, final String type) {
        if (mediaUrl.contains(".gif")) {
            new SplashGifDownloader().execute(mediaUrl);
        } else {
            Response.Listener<Bitmap> responseListener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    saveSplashBitmap(response);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };

            ImageRequest imageReq = new ImageRequest(mediaUrl, responseListener, 0, 0,
                    ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);

            RequestQueueProvider.getInstance(appContext).getRequestQueue().add(imageReq);
        }
    }

    /**
     * Writes the bitmap to splash.png in internal storage, overwriting any earlier file. It then
     * records that path as newsplash and the current splash URL as savedsplash. On an I/O error
     * neither preference changes, so updateSplash tries again on the next launch.
     */
    private void saveSplashBitmap(Bitmap bm) {
        String dirPath = getFilesDir().getAbsolutePath();
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath + "/splash.png");
        try {
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            // Quality 100 has no effect for PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            String oldPath = Prefs.getString(appContext, "splash", "");
            Prefs.putString(appContext, "newsplash", (dirPath + "/splash.png"));
            Prefs.putString(appContext, "savedsplash", oldPath);
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * The splash is started with flags that bring an existing instance to the front rather than
     * stacking a second one.
     */
    private void openSplashActivity() {
        Intent i = new Intent(appContext, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
    }

    /**
     * Stores ANDROID_ID as app_uid and mirrors it into a seven-day bars_uuid cookie on the home
     * domain. With checkNotice true, as called from onSettingsLoaded, it also opens any pending
     * URL and resends the app log so the server receives the new id.
     */
    private void storeOpenUdid(Boolean checkNotice) {
        Log.d(logTag, "storeOpenUDID:" + checkNotice);
        try {
            String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Prefs.putString(appContext, "app_uid", uuid);
            setCookieForDays("bars_uuid=" + uuid, 7);
        } catch (Exception e) {
        }
        if (checkNotice) {
            openPendingUrl();
            sendAppLog();
        }
    }

    /**
     * Sets a cookie on the home URL's domain, using AppUtils.getHomeUrl when homeurl has not been
     * stored yet. The expiry is the day count in seconds; for example, 7 days is 7*24*60*60 =
     * 604800 s, handed to AppUtils.getCookieExpires. flush writes the cookie store to disk so the
     * cookie outlives the process.
     */
    private void setCookieForDays(String cookieValue, int days) {
        String homepageUrl = Prefs.getString(appContext, "homeurl", "");
        if (homepageUrl.equals("")) {
            homepageUrl = AppUtils.getHomeUrl(appContext);
        }
        String host = AppUtils.getDomain(homepageUrl);
        String expDate = AppUtils.getCookieExpires((days * 24 * 60 * 60));
        CookieManager.getInstance().setCookie(host, cookieValue + "; expires=" + expDate);
        CookieManager.getInstance().flush();
    }

    /**
     * Subscribing covers four notice topics: the general one, its language variant, and the
     * trigger topics with and without the language. Turning notices off removes the general and
     * language topics. The language suffix comes from AppUtils.getLanguage at call time.
     */
    private void setNoticeSubscription(Boolean isSet) {
        String langSet = AppUtils.getLanguage(appContext);
        try {
            if (isSet) {
                FirebaseMessaging.getInstance().subscribeToTopic("vendor-notice-YOUR_APP_ID");
                FirebaseMessaging.getInstance().subscribeToTopic("vendor-notice-YOUR_APP_ID-" + langSet);
                FirebaseMessaging.getInstance().subscribeToTopic("vendor-notice-YOUR_APP_ID-trigger");
                FirebaseMessaging.getInstance().subscribeToTopic("vendor-notice-YOUR_APP_ID-trigger-" + langSet);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("vendor-notice-YOUR_APP_ID");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("vendor-notice-YOUR_APP_ID-" + langSet);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When a URL is waiting, it blocks startup popups and opens the URL in WebviewActivity 1.5 s
     * later, clearing the field once opened.
     */
    private void openPendingUrl() {
        if (!pendingRetargetUrl.equals("")) {
            popupsSuppressed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWebview(pendingRetargetUrl);
                    pendingRetargetUrl = "";
                }
            }, 1500);
        }
    }

    /**
     * "Y" builds a two-page adapter with the side landing page and keeps one page off screen on
     * each side of the current one, so the side page stays alive. Any other flag builds a one-page
     * pager with only the main fragment, and sideFragment stays null.
     */
    private void setupPager(String sideFlag) {
        if (sideFlag.equals("Y")) {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 2);
            mainFragment = pagerAdapter.getMainFragment();
            sideFragment = pagerAdapter.getSideFragment();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
        } else {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 1);
            mainFragment = pagerAdapter.getMainFragment();
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Rebuilds the launcher's dynamic shortcuts from appShortcut, for example
     * "Cart{}/cart{|}Coupons{}/coupon". Each entry becomes shortcut appshortcutN whose intent
     * reopens this activity with an openurl extra. setDynamicShortcuts replaces any earlier set,
     * so removing an entry on the server removes its shortcut.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createDynamicShortcuts() {
        String appShortcut = Prefs.getString(appContext, "appShortcut", "");
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        Intent shortcutIntent = new Intent(appContext, MainActivity.class);
        // Entries are separated by "{|}", label and url by "{}"
        String[] s = appShortcut.split(Pattern.quote("{|}"));
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        for (int i = 0; i < s.length; i++) {
            // Empty entries, such as those left by a trailing "{|}", are skipped, and so are
            // entries with an empty label or URL.
            if (s[i].equals("")) {
                continue;
            }
            // The label comes before "{}" and the URL after it.
            String[] thisShortcut = s[i].split(Pattern.quote("{}"));
            if (thisShortcut[0].equals("") || thisShortcut[1].equals("")) {
                continue;
            }
            int mIcon = R.drawable.icon_shortcut;
            // The icon comes from the first keyword found in the lowercased URL, in the order
            // tested. For example, "/order/cart" gets the cart icon, because "cart" is checked
            // before "order"; a URL with no keyword keeps the generic icon.
            String thisHost = thisShortcut[1].toLowerCase();
            if (thisHost.contains("cart") || thisHost.contains("basket")) {
                mIcon = R.drawable.icon_shortcut_cart;
            } else if (thisHost.contains("coupon")) {
                mIcon = R.drawable.icon_shortcut_coupon;
            } else if (thisHost.contains("push")) {
                mIcon = R.drawable.icon_shortcut_push;
            } else if (thisHost.contains("news")) {
                mIcon = R.drawable.icon_shortcut_news;
            } else if (thisHost.contains("settings")) {
                mIcon = R.drawable.icon_shortcut_settings;
            } else if (thisHost.contains("delivery") || thisHost.contains("ship")) {
                mIcon = R.drawable.icon_shortcut_delivery;
            } else if (thisHost.contains("order")) {
                mIcon = R.drawable.icon_shortcut_order;
            } else if (thisHost.contains("mypage") || thisHost.contains("myshop")) {
                mIcon = R.drawable.icon_shortcut_mypage;
            }
            // The loop index forms the id, so ids stay unique within one list, and the same entry
            // position keeps the same id across rebuilds.
            shortcuts.add(new ShortcutInfo.Builder(appContext, "appshortcut" + String.valueOf(i))
                    .setIntent(shortcutIntent.setAction(Intent.ACTION_MAIN)
                            .putExtra("openurl", "" + thisShortcut[1]))
                    .setShortLabel("" + thisShortcut[0])
                    .setIcon(Icon.createWithResource(appContext, mIcon))
                    .build());
        }
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * On Android O and later it asks the launcher to pin a shortcut through ShortcutManager, when
     * pinning is supported. Older versions broadcast the legacy INSTALL_SHORTCUT intent with
     * duplicate set to false, so a launcher that honours it does not add a second icon.
     * onSettingsLoaded calls this at most once, guarded by the isShortcut preference.
     */
    private void createHomeShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(appContext, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.setAction(Intent.ACTION_MAIN);
            ShortcutManager shortcutManager;
            shortcutManager = getSystemService(ShortcutManager.class);

            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(appContext, getString(R.string.app_name))
                        .setIntent(i)
                        .setShortLabel(getString(R.string.app_name))
                        .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                        .build();
                Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                // The result intent is wrapped in a broadcast PendingIntent and handed to the
                // launcher as the callback for the pin request.
                PendingIntent successCallback = PendingIntent.getBroadcast(appContext, 0, pinnedShortcutCallbackIntent, 0);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            }
        } else {
            String appName = appContext.getPackageName();
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Targets this activity by class name under the app's package, in a new task, as a
            // launcher start would.
            shortcutIntent.setClassName(appContext, appName + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

            Intent.ShortcutIconResource iconResource;
            iconResource = Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher);

            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        }
    }

    /**
     * Closes any open popupDialog, then shows one update prompt with the server's updatever
     * (default "1.0"). "force1" has only a yes button, which opens the store and closes the
     * dialog. "force2" stays open after the store opens, and its other button quits the activity.
     * Any other type gives a dismissible yes/no.
     */
    private void showUpdateDialog() {
        String appUpdateVer = Prefs.getString(appContext, "updatever", "1.0");
        if (popupDialog != null && popupDialog.isShowing())
            popupDialog.dismiss();
        if (forceUpdateType.equals("force1")) {
            popupDialog = new AppDialog(appContext, getString(R.string.app_name),
                    String.format(getString(R.string.update_version_force), appUpdateVer),
                    "",
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            openMarketPage();
                            popupDialog.dismiss();
                        }
                    });
        } else if (forceUpdateType.equals("force2")) {
            popupDialog = new AppDialog(appContext, getString(R.string.app_name),
                    String.format(getString(R.string.update_version_force), appUpdateVer),
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    getString(R.string.quit),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            openMarketPage();
                        }
                    },
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            popupDialog.dismiss();
                            finish();
                        }
                    });
        } else {
            popupDialog = new AppDialog(appContext, getString(R.string.app_name),
                    String.format(getString(R.string.update_version), appUpdateVer),
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            openMarketPage();
                            popupDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            popupDialog.dismiss();
                        }
                    });
        }
        popupDialog.show();
    }

    /**
     * Decides what the final back press does, in priority order. An exit banner comes first if one
     * is loaded. Next, the server exit page opens once when finish_app_popup is on and not muted
     * for today. Otherwise a confirm dialog (finish_popup) or the two-press toast rule applies.
     * Exiting also ends any open live shopping screens.
     */
    private void handleBackExit() {
        Boolean closePop = Prefs.getBoolean(appContext, "finish_popup", false);
        Boolean closeAppPop = Prefs.getBoolean(appContext, "finish_app_popup", false);
        String updatedRetargetNoti = Prefs.getString(appContext, "notToday_rp", "");

        if (!epopIdx.equals("") && !epopImg.equals("") && !epopUrl.equals("")) {
            showPopBanner(epopIdx, epopUrl, epopImg, AppConfig.apiHost + "/API6.0/app_finish_popup.php");
            epopIdx = "";
            epopUrl = "";
            epopImg = "";
        } else {
            // Example: with finish_app_popup on, notToday_rp not equal to today and the page not
            // yet shown, the else branch opens the exit page and sets finishAppPopupShown. The
            // next back press then takes this branch.
            if (finishAppPopupShown || !closeAppPop || updatedRetargetNoti.equals(AppUtils.getToday())) {
                if (!closePop) {
                    // onBackPressed has just passed its own two-press check on the same
                    // lastBackPressTime, so this normally finishes at once. The toast appears here
                    // only if more than 2 s passed in between.
                    if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                        lastBackPressTime = System.currentTimeMillis();
                        Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                    } else {
                        // The live shopping screens hold static instances, so they are finished
                        // explicitly instead of being left running after this activity closes.
                        finish();
                        if (ShoppingLive.instance != null)
                            ((ShoppingLive) ShoppingLive.instance).finishLive();
                        if (ShoppingLive2.instance != null)
                            ((ShoppingLive2) ShoppingLive2.instance).finishLive();
                    }
                } else {
                    popupDialog = new AppDialog(appContext, getString(R.string.app_name),
                            String.format(getString(R.string.back_finish_popup), getString(R.string.app_name)),
                            Gravity.CENTER,
                            getString(android.R.string.yes),
                            getString(android.R.string.no),
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    finish();
                                    if (ShoppingLive.instance != null)
                                        ((ShoppingLive) ShoppingLive.instance).finishLive();
                                    if (ShoppingLive2.instance != null)
                                        ((ShoppingLive2) ShoppingLive2.instance).finishLive();
                                    popupDialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Choosing no clears loginCancelled, so the next back press in
                                    // onBackPressed is handled as a normal one.
                                    mainFragment.webView.loginCancelled = false;
                                    popupDialog.dismiss();
                                }
                            });
                    popupDialog.show();
                }
            } else {
                // The exit page is an API page, so openWebview shows it in WebviewActivity with
                // the slide-up animation.
                openWebview(AppConfig.apiHost + "/API6.0/app_finish_popup.php");
                finishAppPopupShown = true;
            }
        }
    }

    /**
     * Uses the server's packagename, or this app's own package when none is stored. The value
     * "vendor" opens a fixed store web page; any other value opens the store's details page
     * through the market: scheme.
     */
    private void openMarketPage() {
        String appPackageName = Prefs.getString(appContext, "packagename", "");
        if (appPackageName.equals("")) {
            appPackageName = appContext.getPackageName();
        }
        if (appPackageName.equals("vendor")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/market/?id=YOUR_APP_ID")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
    }

    /**
     * Prepares identifiers on every launch: it requests the push token, creates app_uid from
     * ANDROID_ID when missing (or refreshes its cookie), and starts the advertising-id lookup when
     * none is stored. The token is requested again after a Play services check when the stored
     * device id is empty, starts with "APA9", or has been reset by the two-week rule.
     */
    private void initDeviceState() {
        String appUid = Prefs.getString(appContext, "app_uid", "");
        String deviceId = Prefs.getString(appContext, "device_id", "");
        String appGaid = Prefs.getString(appContext, "app_gaid", "");
        Long regTime = Prefs.getLong(appContext, "reg_time", 0L);

        fetchPushToken();

        if (appUid.equals("")) {
            storeOpenUdid(false);
        } else {
            // An existing uid only gets its seven-day cookie renewed, so the cookie does not lapse
            // for a user who opens the app at least once a week.
            setCookieForDays("bars_uuid=" + appUid, 7);
        }

        if (AppConfig.resetAfterTwoWeeks) {
            // The reset clears only the local copies, not the preferences. For example, reg_time
            // 1,000,000 expires once the clock passes 1,000,000 + 1,209,600 s; registerDeviceToken
            // then stores a fresh reg_time.
            if (!deviceId.equals("") && (regTime + (14 * 24 * 60 * 60)) < (System.currentTimeMillis() / 1000)) {
                deviceId = "";
                appGaid = "";
            }
        }

        if (deviceId.equals("")
                || deviceId.startsWith("APA9")) {
            if (checkPlayServices()) {
                fetchPushToken();
            }
        }

        // An empty advertising id, including one just reset above, starts GaidLoader, which stores
        // the id only if it gets one.
        if (appGaid.equals("")) {
            new GaidLoader().execute();
        }
    }

    /**
     * Runs after a successful app-log reply has been written to preferences. It restores
     * retargeting and the status bar color, and returns early when the main web view does not
     * exist yet. Otherwise it refreshes badges and the splash, queues at most one startup popup 1
     * s later unless suppressed, records today in loadState, shows the expiry or update dialog,
     * and applies cache clearing and shortcuts.
     */
    private void onSettingsLoaded() {
        Log.d(logTag, "loaded_settings");
        AppUtils.retargetManager.restore();
        applyStatusBarColor();
        if (mainFragment.webView == null) {
            return;
        }
        ((MainActivity) appContext).updateBadges();
        updateSplash();

        // Popups are queued only while the application's isRunning flag is set. That flag is
        // cleared at the end of this method, so later settings loads in the same run show no
        // startup popup. An image banner takes priority over the popup page.
        if (!popupsSuppressed) {
            Log.d(logTag, "sPopIdx:" + popIdx + "/sPopImg:" + popImg + "/sPopUrl:" + popUrl);
            if (!popIdx.equals("") && !popImg.equals("") && !popUrl.equals("") && ByappsApplication.isRunning) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainFragment == null) return; // the app closed in the meantime
                        mainFragment.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                showPopBanner(popIdx, popUrl, popImg, AppConfig.apiHost + "/API6.0/app_popup.php");
                            }
                        });
                    }
                }, 1000);
            } else if (appPopupPending && ByappsApplication.isRunning) {
                appPopupPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openWebview(AppConfig.apiHost + "/API6.0/app_popup.php");
                    }
                }, 1000);
            }
        }

        // Records that settings arrived today. onResume compares this with the current day to
        // resend the app log after the day changes.
        loadState = AppUtils.getToday();

        // Server flag expire "Y" shows a non-cancelable notice whose button closes the activity.
        // The update dialog is considered only when the service has not expired.
        if (Prefs.getString(appContext, "expire", "").equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.service_end))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        } else if (needsUpdate) {
            showUpdateDialog();
        }

        // app_uid still empty here means the ANDROID_ID read in initDeviceState failed. Retrying
        // with true also opens the pending URL and resends the log with the new id.
        if (Prefs.getString(appContext, "app_uid", "").equals("")) {
            storeOpenUdid(true);
        }

        // Clears both the WebView cache and the cache directory when the server's clear_cache date
        // has changed since the last clearing.
        if (cacheClearPending) {
            mainFragment.webView.clearCache(true);
            mainFragment.webView.clearCacheDir(null);
        }

        // isShortcut records that a home shortcut was requested, so the request happens only once
        // even though isAddShortcut is rewritten by every reply.
        boolean isShortcut = Prefs.getBoolean(appContext, "isShortcut", false);
        if (Prefs.getBoolean(appContext, "isAddShortcut", AppConfig.addShortcutDefault) && !isShortcut) {
            Prefs.putBoolean(appContext, "isShortcut", true);
            createHomeShortcut();
        }

        // Dynamic shortcuts are rebuilt on every settings load, so changes to the server's list
        // reach the launcher on the next launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDynamicShortcuts();
        }

        // Cleared last, so the popups above are queued only on the first settings load. onResume
        // returns early while the flag is set.
        ByappsApplication.isRunning = false;
    }

    /**
     * Opens the ShoppingLive screen on the channel page built from the stored channel_id, without
     * a top bar and with the side slide-in animation.
     */
    public void openNaverLive() {
        String channelId = Prefs.getString(getBaseContext(), "channel_id", "");
        String naverShoppingOpen = "https://shoppinglive.naver.com/externals/byapps/channels/" + channelId;
        Log.d("naverShoppingOpen>>", naverShoppingOpen);
        Intent i = new Intent(this.getBaseContext(), ShoppingLive.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("isApi", false);
        i.putExtra("isTopbar", false);
        i.putExtra("title", "네이버");
        i.putExtra("url", naverShoppingOpen);
        i.putExtra("fromSettings", false);
        i.putExtra("ani", "side");
        startActivity(i);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Opens url in WebviewActivity as an API page. Retarget URLs first tag the session with
     * "retarget_" plus the current epoch seconds and store the same value in a seven-day
     * bars_vcode cookie. Feed, coupon, reward and feedback pages slide in from the side with a top
     * bar; all others slide up without one.
     */
    public void openWebview(String url) {
        // Resetting loginCancelled here means a back press that follows this page returns to
        // normal handling.
        mainFragment.webView.loginCancelled = false;
        Boolean isTopbar = false;
        String anim = "up";
        if (url.contains("/API6.0/app_retarget_cart.php") || url.contains("byapps_retarget_service")) {
            String visitTime = "" + (System.currentTimeMillis() / 1000);
            ((ByappsApplication) getApplication()).sessionTag = "retarget_" + visitTime;
            setCookieForDays("bars_vcode=" + visitTime, 7);
        }
        if (url.contains("/API6.0/news_feed.php")
                || url.contains("/API6.0/push_feed.php")
                || url.contains("/API6.0/app_coupon.php")
                || url.contains("/API6.0/reward_list.php")
                || url.contains("/API6.0/app_feedback.php")) {
            anim = "side";
            isTopbar = true;
        }
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", true);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("url", url);
        intent.putExtra("ani", anim);
        startActivity(intent);
        this.overridePendingTransition(anim.equals("side") ? R.anim.slide_in_right : R.anim.slide_in_up, R.anim.scale_down);
    }

    /**
     * Reports a banner click to url with op click_pop, the banner idx, the member id and type,
     * after tagging the session "pop_" plus idx. The reply and errors are ignored.
     */
    public void sendPopClick(final String idx, String url) {
        ((ByappsApplication) getApplication()).sessionTag = "pop_" + idx;
        final String appLang = AppUtils.getLanguage(appContext);
        final String appUid = Prefs.getString(appContext, "app_uid", "");
        final String memberId = Prefs.getString(appContext, "byappsID", "");
        final String memberType = Prefs.getString(appContext, "mem_type", "");

        StringRequest stringReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookies = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(appContext, "cookie", cookies);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getSessionValue(appContext, "cookie").equals("")) {
                    header.put("Cookie", AppUtils.getSessionValue(appContext, "cookie"));
                }
                return header;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("idx", idx);
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                return params;
            }
        };
        RequestQueueProvider.getInstance(appContext).getRequestQueue().add(stringReq);
    }

    /**
     * Sends a push consent change to push_state.php. For op "" or "push", a non-empty reply
     * subscribes or unsubscribes the notice topics according to the pushEnable value read when
     * this request was built. For other ops it stores the consent as ps_<op>, true when pushAgree
     * is "1". The reply text is URL-decoded and shown as a toast.
     */
    public void sendPushState(final String op, final String pushAgree) {
        final String appUid = Prefs.getString(appContext, "app_uid", "");
        final String deviceId = Prefs.getString(appContext, "device_id", "");
        final String mem_id = Prefs.getString(appContext, "byappsID", "");
        final String mem_type = Prefs.getString(appContext, "mem_type", "1");
        final Boolean pushEnable = Prefs.getBoolean(appContext, "pushEnable", false);
        final String appLang = AppUtils.getLanguage(appContext);
        String urlString = AppConfig.apiHost + "/API6.0/push_state.php";
        StringRequest pushStateReq = new StringRequest(Request.Method.POST, urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            if (op.equals("") || op.equals("push")) {
                                setNoticeSubscription(pushEnable);
                            } else {
                                Prefs.putBoolean(appContext, "ps_" + op, pushAgree.equals("1"));
                            }
                            try {
                                String dec = URLDecoder.decode(response, "utf-8");
                                showMessage(dec, false);
                            } catch (UnsupportedEncodingException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookies = response.headers.get("Set-Cookie");
                AppUtils.putSessionValue(appContext, "cookie", cookies);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getSessionValue(appContext, "cookie").equals("")) {
                    header.put("Cookie", AppUtils.getSessionValue(appContext, "cookie"));
                }
                return header;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("device_id", deviceId);
                params.put("op", op);
                params.put("push_agree", pushAgree);
                params.put("mem_id", mem_id);
                params.put("mem_type", mem_type);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("app_ver", AppUtils.getAppVersion(appContext));
                return params;
            }
        };

        RequestQueueProvider.getInstance(appContext).getRequestQueue().add(pushStateReq);
    }

    /**
     * Builds the launch report for app_log.php: versions, device, identifiers, referrer, installer
     * package, a Base64 SHA-1 of the signing certificate, push consent and the daily or monthly
     * active marker. Its reply feeds applyInitResponse, which is how this screen gets its
     * settings. It is called on launch, after storeOpenUdid with true, after a reply whose entry
     * has an init key, and from onResume on a new day.
     */
    public void sendAppLog() {
        final String appVer = AppUtils.getAppVersion(appContext);
        final String deviceVer = Build.VERSION.RELEASE;
        final String deviceName = Build.MODEL;
        final String deviceProduct = Build.DEVICE;
        final String appLang = AppUtils.getLanguage(appContext);
        final String appUid = Prefs.getString(appContext, "app_uid", "");
        final String appGaid = Prefs.getString(appContext, "app_gaid", "");
        final String appPirt = Prefs.getString(appContext, "enliple_au_id", "");
        final String deviceId = Prefs.getString(appContext, "device_id", "");
        final String appRefer = Prefs.getString(appContext, "app_refer", "");
        final String mem_id = Prefs.getString(appContext, "byappsID", "");
        final String mem_type = Prefs.getString(appContext, "mem_type", "1");
        final String update = Prefs.getString(appContext, "update", "0");
        String appInstaller = "";
        String appCert = "";

        Boolean pushEnable = Prefs.getBoolean(appContext, "pushEnable", false);

        // A missing pushEnable preference counts as enabled. AppUtils.isNotificationEnabled with
        // "message" can still turn it off, so push_agree reflects the system notification setting
        // as well.
        if (!Prefs.contains(appContext, "pushEnable")) {
            pushEnable = true;
        }

        if (pushEnable) {
            pushEnable = AppUtils.isNotificationEnabled(appContext, "message");
        }

        final String pushAgree = (pushEnable ? "1" : "0");

        // Sent as leave_time; it is 0 when no leaveTime has been stored.
        final long leaveTime = Prefs.getLong(appContext, "leaveTime", 0L);

        // First launch of a day reports "dau", first launch of a month "dau_mau"
        String dauMau = "";
        final String storedDauMau = Prefs.getString(appContext, "dau_mau", "");
        final String curTime = AppUtils.getToday();
        // The marker is sent at most once per day value: it is stored right away, so a second
        // report on the same day sends an empty dau_mau. Values sharing their first six characters
        // with the stored one send "dau"; an empty stored value or a different prefix sends
        // "dau_mau".
        if (!storedDauMau.equals(curTime)) {
            dauMau = (!storedDauMau.equals("") && storedDauMau.substring(0, 6).equals(curTime.substring(0, 6))) ? "dau" : "dau_mau";
            Prefs.putString(appContext, "dau_mau", curTime);
        }

        PackageManager pm = getPackageManager();

        String appPackage = appContext.getPackageName();
        // The installer package is null when the platform does not know the installer, for example
        // after a manual install; an empty app_installer is then sent.
        String installer = pm.getInstallerPackageName(appPackage);
        if (installer != null) {
            appInstaller = installer;
        }

        String sign = null;
        try {
            // Hashes the first signing certificate with SHA-1 and Base64-encodes it;
            // Base64.DEFAULT ends the text with a newline. Any failure leaves app_cert empty.
            PackageInfo info = pm.getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(signature.toByteArray());
            sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "send_data_init - PackageManager.NameNotFoundException error" + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.d(logTag, "send_data_init - NoSuchAlgorithmException error" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(logTag, "send_data_init PackageInfo error:" + e.getMessage());
        }

        if (sign != null) {
            appCert = sign;
        }

        final String fInstaller = appInstaller;
        final String fCert = appCert;
        final String fDauMau = dauMau;

        Log.d(logTag, "url:" + AppConfig.apiHost + "/API6.0/app_log.php");

        StringRequest appLogRequest = new StringRequest(Request.Method.POST, AppConfig.apiHost + "/API6.0/app_log.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every successful reply, good or not, goes through applyInitResponse,
                        // which handles an unparsable body by replaying the cached one.
                        applyInitResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "send_data_init onErrorResponse:" + error.getMessage());
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String cookies = response.headers.get("Set-Cookie");
                    AppUtils.putSessionValue(appContext, "cookie", cookies);
                } catch (Exception e) {
                    Log.d(logTag, "send_data_init parseNetworkResponse error:" + e.getMessage());
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                try {
                    header.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppUtils.getSessionValue(appContext, "cookie").equals("")) {
                        header.put("Cookie", AppUtils.getSessionValue(appContext, "cookie"));
                    }
                } catch (Exception e) {
                    Log.d(logTag, "send_data_init getHeaders error:" + e.getMessage());
                }
                return header;
            }

            // The values were captured when sendAppLog ran, so a setting changed between queuing
            // and sending is not reflected until the next report.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", appUid);
                    params.put("app_gaid", appGaid);
                    params.put("enliple_au_id", appPirt);
                    params.put("app_os", "android");
                    params.put("app_lang", appLang);
                    params.put("byapps_ver", "6.0");
                    params.put("app_ver", appVer);
                    params.put("app_package", appPackage);
                    params.put("app_refer", appRefer);
                    params.put("app_installer", fInstaller);
                    params.put("app_cert", fCert);
                    params.put("push_agree", pushAgree);
                    params.put("device_id", deviceId);
                    params.put("device_name", deviceName);
                    params.put("device_ver", deviceVer);
                    params.put("mem_id", mem_id);
                    params.put("mem_type", mem_type);
                    params.put("update", update);
                    params.put("dau_mau", fDauMau);
                    params.put("leave_time", "" + leaveTime);
                    Log.d(logTag, "param:" + params.toString());
                } catch (Exception e) {
                    Log.d(logTag, "send_data_init getParams error:" + e.getMessage());
                }

                return params;
            }
        };
        RequestQueueProvider.getInstance(appContext).getRequestQueue().add(appLogRequest);
    }

    /**
     * Asks the page for its EC_SDE_SHOP_NUM global. When it is defined, the page navigates to the
     * app's shop-number scheme URL with the value appended. runOnUiThread is needed because
     * evaluateJavascript must run on the UI thread.
     */
    public void sendShopNumber() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainFragment.webView.evaluateJavascript("if(typeof EC_SDE_SHOP_NUM !== 'undefined'){self.location.href='byapps://cafe24ECNUM?'+EC_SDE_SHOP_NUM;}", null);
                } catch (Exception e) {
                    Log.d(logTag, "setShopNumber-runOnUiThread error:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Turns swiping between the pager's pages on or off.
     */
    public void setPagingEnabled(Boolean enabled) {
        viewPager.setSwipeEnabled(enabled);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a'b becomes a\'b, and a null value passes through
        // unchanged.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Runs a login inside the main web view after delayMs, so the request carries the page's own
     * cookies. Mode "sns" loads url in a 1-pixel iframe with the current page as returnUrl and
     * ignores memberParams. Any other mode POSTs memberParams to url with fetch. On an OK response
     * it sets location.href to "" for "reload", which reloads the current page, or to the mode
     * string itself. Issuing the script resets lastWebLoadTime and with it onResume's 30-minute
     * timer.
     */
    public void runLoginScript(final String url, final String memberParams, final String mode, int delayMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainFragment.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String scriptStr;
                        if (mode.equals("sns")) {
                            scriptStr = "(function(){var iframe=document.createElement('iframe');iframe.setAttribute('src', '" + escapeJs(url) + "?returnUrl='+encodeURIComponent(location.href));iframe.setAttribute('frameborder', '0');iframe.style.width='1px';iframe.style.height='1px';document.body.appendChild(iframe);})();";
                        } else {
                            scriptStr = "fetch('" + escapeJs(url) + "',{method: \"POST\",headers: {\"Content-Type\": \"application/x-www-form-urlencoded\"},body:'" + escapeJs(memberParams) + "'}).then((res)=>{if(res.ok) location.href='" + (mode.equals("reload") ? "" : mode) + "';});";
                        }
                        mainFragment.webView.evaluateScript(scriptStr);
                        lastWebLoadTime = (System.currentTimeMillis() / 1000);
                    }
                });
            }
        }, delayMs);
    }

    /**
     * Parses the app-log reply {"result":[{...}]} and applies its first entry. With code "1" it
     * writes badges, settings and popup data, calls onSettingsLoaded and caches the whole reply as
     * applogData. Any other code resends the log only if the entry has an init key. A
     * JSONException, including a missing required key, replays the cached applogData, so a broken
     * reply falls back to the last good settings.
     */
    public void applyInitResponse(String responses) {
        Log.d(logTag, "set_init response:" + responses);
        String appVer = AppUtils.getAppVersion(appContext);
        String notTodayDate = Prefs.getString(appContext, "notToday", "");
        String notTodayRpDate = Prefs.getString(appContext, "notToday_rp", "");
        int badgeNews = Prefs.getInt(appContext, "badge_news", 0);
        String newNews = Prefs.getString(appContext, "newnews", "");
        int badgeCoupon = Prefs.getInt(appContext, "badge_coupon", 0);
        String newCoupon = Prefs.getString(appContext, "newcoupon", "");
        int badgePush = Prefs.getInt(appContext, "badge_push", 0);
        String newPush = Prefs.getString(appContext, "newpush", "");
        // Popup state is reset before parsing, so a reply without popups leaves none from an
        // earlier reply. The ids are only replaced when new complete banners arrive.
        appPopupPending = false;
        popImg = "";
        popUrl = "";
        epopImg = "";
        epopUrl = "";
        try {
            JSONObject json = new JSONObject(responses);
            JSONArray resultArray = json.getJSONArray("result");
            JSONObject result = resultArray.getJSONObject(0);

            if (result.getString("code").equals("1")) {
                Prefs.putString(appContext, "expire", result.getString("expire"));
                // Badge counters grow by one only when the reply's marker is non-empty, differs
                // from the stored one, and either none was stored or
                // AppUtils.isNewerVersion(stored, reply) is true. For example, badge_news 2
                // becomes 3, and an unchanged marker adds nothing.
                if (!result.getString("newnews").equals("")) {
                    if (!result.getString("newnews").equals(newNews)) {
                        if (newNews.equals("") || AppUtils.isNewerVersion(newNews, result.getString("newnews"))) {
                            ++badgeNews;
                            Prefs.putInt(appContext, "badge_news", badgeNews);
                            Prefs.putString(appContext, "newnews", result.getString("newnews"));
                        }
                    }
                }
                if (!result.getString("newcoupon").equals("")) {
                    if (!result.getString("newcoupon").equals(newCoupon)) {
                        if (newCoupon.equals("") || AppUtils.isNewerVersion(newCoupon, result.getString("newcoupon"))) {
                            ++badgeCoupon;
                            Prefs.putInt(appContext, "badge_coupon", badgeCoupon);
                            Prefs.putString(appContext, "newcoupon", result.getString("newcoupon"));
                        }
                    }
                }
                // Push markers skip the newer-version check: any different non-empty value adds
                // one, and the marker and count are written even when the marker is unchanged.
                if (!result.getString("newpush").equals("")) {
                    if (!result.getString("newpush").equals(newPush)) {
                        ++badgePush;
                    }
                    Prefs.putInt(appContext, "badge_push", badgePush);
                    Prefs.putString(appContext, "newpush", result.getString("newpush"));
                }
                Prefs.putInt(appContext, "apppoint", Integer.parseInt(result.getString("point")));
                // Both "Y" and "V" turn the login point flag on; any other value turns it off.
                Prefs.putBoolean(appContext, "loginPoint", result.getString("loginpoint").equals("Y") || result.getString("loginpoint").equals("V"));
                Prefs.putString(appContext, "updatever", result.getString("updatever"));
                Prefs.putString(appContext, "txtencode", result.getString("txtencode"));
                Prefs.putBoolean(appContext, "isAddShortcut", result.getString("addshortcut").equals("Y"));
                Prefs.putString(appContext, "appShortcut", result.getString("appshortcut"));
                Prefs.putString(appContext, "packagename", result.getString("packagename"));
                Prefs.putString(appContext, "app_loading_bar", result.getString("loading_bar"));
                Prefs.putString(appContext, "app_loading_bar_bg", result.getString("loading_bar_bg"));
                Prefs.putString(appContext, "app_lang", result.getString("app_lang"));

                // This block is written only when update is non-empty, so a reply with an empty
                // update keeps the previously stored layout and menus. The stored update value is
                // sent back in the next app log.
                if (!result.getString("update").equals("")) {
                    Prefs.putBoolean(appContext, "auto_login", result.getString("auto_login").equals("Y"));
                    Prefs.putString(appContext, "cscall", result.getString("cscall"));
                    Prefs.putString(appContext, "settings_menu", result.getString("settings_menu"));
                    Prefs.putString(appContext, "settings_links", result.getString("settings_links"));
                    Prefs.putString(appContext, "splash", result.getString("splash"));
                    Prefs.putInt(appContext, "splash_showtime", Integer.parseInt(result.getString("splash_showtime")));
                    Prefs.putString(appContext, "splash_ani", result.getString("splash_ani"));
                    Prefs.putInt(appContext, "push_confirm", Integer.parseInt(result.getString("push_confirm")));
                    Prefs.putString(appContext, "status_set", result.getString("status_set"));
                    Prefs.putString(appContext, "navi_set", result.getString("navi_set"));
                    Prefs.putString(appContext, "tabstyle", result.getString("tabstyle"));
                    Prefs.putBoolean(appContext, "bottom_menu_show", result.getString("bottom_menu_show").equals("Y"));
                    Prefs.putBoolean(appContext, "bottom_menu_ani", result.getString("bottom_menu_ani").equals("Y"));
                    Prefs.putString(appContext, "tab_menu_sets", result.getString("tab_menu_set"));
                    Prefs.putBoolean(appContext, "finish_popup", result.getString("finish_popup").equals("Y"));
                    Prefs.putBoolean(appContext, "finish_app_popup", result.getString("finish_app_popup").equals("Y"));
                    Prefs.putString(appContext, "homeurl", result.getString("homeurl"));
                    Prefs.putString(appContext, "lc_title1", result.getString("lc_title1"));
                    Prefs.putString(appContext, "lc_url1", result.getString("lc_url1"));
                    Prefs.putString(appContext, "lc_title2", result.getString("lc_title2"));
                    Prefs.putString(appContext, "lc_url2", result.getString("lc_url2"));
                    Prefs.putString(appContext, "update", result.getString("update"));
                }

                Prefs.putString(appContext, "retarget_time", result.getString("retarget_time"));
                Prefs.putString(appContext, "retarget", result.getString("retarget"));
                // Retargeting is rescheduled on every good reply, using the server's list and its
                // time parsed by AppUtils.parseTime.
                AppUtils.retargetManager.schedule(result.getString("retarget"), AppUtils.parseTime(result.getString("retarget_time")));
                Prefs.putString(appContext, "script_api", result.getString("script_api"));
                Prefs.putString(appContext, "adid_prevent", result.getString("adid_prevent"));
                Prefs.putString(appContext, "channel_id", result.getString("channel_id"));
                Prefs.putString(appContext, "http_block", result.getString("http_block"));
                // Optional keys are checked with has(), so replies without them still parse and
                // fall back to "N" or "".
                Prefs.putString(appContext, "app_landing", (result.has("app_landing") && result.getString("app_landing").equals("Y")) ? "Y" : "N");
                Prefs.putString(appContext, "debug_ip", (result.has("debug_ip")) ? result.getString("debug_ip") : "");
                Prefs.putString(appContext, "public_ip", (result.has("public_ip")) ? result.getString("public_ip") : "");
                Prefs.putString(appContext, "uuid_enable", (result.has("uuid_enable")) ? result.getString("uuid_enable") : "N");
                Prefs.putString(appContext, "secret_key", (result.has("secret_key")) ? result.getString("secret_key") : "N");

                // Badges refresh before the pager exists on a first launch; updateBadges checks
                // each view for null and still sets the launcher badge count.
                updateBadges();

                // On a fresh install the pager is built here, because onCreate skipped it without
                // applogData. It must exist before onSettingsLoaded below reads mainFragment.
                if (Prefs.getString(appContext, "applogData", "").equals("")) {
                    setupPager((result.has("app_landing") && result.getString("app_landing").equals("Y")) ? "Y" : "N");
                }

                // Only a differing updatever is compared. needsUpdate ends up true only if
                // AppUtils.isNewerVersion rates the server version newer than the installed one.
                if (!result.getString("updatever").equals(appVer)) {
                    needsUpdate = AppUtils.isNewerVersion(appVer, result.getString("updatever"));
                    forceUpdateType = result.getString("forceupdate");
                }

                // A complete start banner wins over the popup page. Both are skipped when the user
                // muted popups for today (notToday).
                if (!result.getString("spop_idx").equals("") && !result.getString("spop_img").equals("") && !result.getString("spop_url").equals("") && !notTodayDate.equals(AppUtils.getToday())) {
                    popIdx = result.getString("spop_idx");
                    popImg = result.getString("spop_img");
                    popUrl = result.getString("spop_url");
                } else {
                    if (result.getString("appopup").equals("Y") && !notTodayDate.equals(AppUtils.getToday())) {
                        appPopupPending = true;
                    }
                }

                // The exit banner is muted separately, through notToday_rp, which handleBackExit
                // also checks for the exit page.
                if (!result.getString("epop_idx").equals("") && !result.getString("epop_img").equals("") && !result.getString("epop_url").equals("") && !notTodayRpDate.equals(AppUtils.getToday())) {
                    epopIdx = result.getString("epop_idx");
                    epopImg = result.getString("epop_img");
                    epopUrl = result.getString("epop_url");
                    String epop_title = result.getString("epop_title");
                    String epop_reminder = result.getString("epop_reminder");
                }

                if (!result.getString("msg").equals("")) {
                    // msg_pop "1" shows the message in a dialog; otherwise, or when the key is
                    // missing, it is a toast.
                    Boolean msgPopup = (result.has("msg_pop") && result.getString("msg_pop").equals("1"));
                    showMessage(result.getString("msg"), msgPopup);
                }
                if (!result.getString("clear_cache").equals("")) {
                    String storedDate = Prefs.getString(appContext, "clearDate", "");
                    String newDate = result.getString("clear_cache");
                    // The server sends a clearing date. The cache is cleared once per new value,
                    // which is stored at once so later replies with the same value do nothing.
                    if (!newDate.equals(storedDate)) {
                        cacheClearPending = true;
                        Prefs.putString(appContext, "clearDate", newDate);
                    }
                }
                // isDebug "Y" turns on WebView debugging for the whole process. Code here only
                // ever switches it on.
                if (result.has("isDebug") && result.getString("isDebug").equals("Y")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    ByappsApplication.isDebug = true;
                }

                onSettingsLoaded();
                // Cached only after onSettingsLoaded returns, so the replay in the catch block
                // uses a reply that already went through this code without a JSONException.
                Prefs.putString(appContext, "applogData", responses);
            } else {
                if (result.has("init")) {
                    sendAppLog();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Falls back to the last good reply. Nothing is done when none is cached, which leaves
            // the pager unbuilt on a first launch.
            String applogData = Prefs.getString(appContext, "applogData", "");
            if (!applogData.equals("")) {
                applyInitResponse(applogData);
            }
        }
    }

    /**
     * status_set holds the status bar color first, optionally followed by "|" and more values; for
     * example, "#ffffff|..." colors the bar white. Empty settings default to white.
     * Color.parseColor throws on a malformed value.
     */
    public void applyStatusBarColor() {
        String tempSet = Prefs.getString(appContext, "status_set", "");
        if (tempSet.equals("")) {
            tempSet = "#ffffff";
        }
        String[] statusSet = tempSet.split(Pattern.quote("|"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect
            // on Lollipop and later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(statusSet[0]));
            // Dark status bar icons on a light background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.isDarkColor(statusSet[0])) {
                // The flag is added to the main fragment's layout, inside a try block, because
                // that layout may not exist before the pager is built.
                try {
                    statusBarLayout = mainFragment.itemBodyLayout;
                    statusBarLayout.setSystemUiVisibility(statusBarLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * With as_popup, a dialog is shown unless one is already showing. In that case, and whenever
     * as_popup is false, the message appears as a short toast.
     */
    public void showMessage(String message, boolean as_popup) {
        if (as_popup) {
            if (alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
                alertDialog = new AppDialog(appContext, getString(R.string.app_name), message, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
        }
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the token to push_token.php, keyed by ANDROID_ID, only when it differs from the stored
     * device_id. The token and reg_time (epoch seconds) are stored either way, so the 14-day rule
     * in initDeviceState counts from the latest call even when nothing was sent.
     */
    public void registerDeviceToken(final String regId) {
        Long tsLong = System.currentTimeMillis() / 1000;
        String storedDeviceId = Prefs.getString(appContext, "device_id", "");
        if (!storedDeviceId.equals(regId)) {
            StringRequest pushTokenReq = new StringRequest(Request.Method.POST, AppConfig.apiHost + "/API6.0/push_token.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(logTag, "storeRegistrationId ssend token:" + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String cookies = response.headers.get("Set-Cookie");
                    AppUtils.putSessionValue(appContext, "cookie", cookies);
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> header = new HashMap<>();
                    header.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppUtils.getSessionValue(appContext, "cookie").equals("")) {
                        header.put("Cookie", AppUtils.getSessionValue(appContext, "cookie"));
                    }
                    return header;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    params.put("device_id", regId);
                    return params;
                }
            };
            RequestQueueProvider.getInstance(appContext).getRequestQueue().add(pushTokenReq);
        }
        Prefs.putString(appContext, "device_id", regId);
        Prefs.putLong(appContext, "reg_time", tsLong);
    }

    /**
     * Asks the main web view to show the push consent dialog when the fragment and web view exist;
     * otherwise it does nothing.
     */
    public void resetWebView() {
        if (mainFragment != null && mainFragment.webView != null) {
            mainFragment.webView.showPushAgreeDialog();
        }
    }

    /**
     * Parses the referrer string as a query by placing it after a fixed URL prefix. It keeps
     * utm_source, utm_medium and utm_campaign as app_refer, for example
     * "utm_source=a&utm_medium=b". An openurl parameter is saved as app_refer_openurl only while
     * the notice screen has not been confirmed. The connection is ended for every response code.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(logTag, "onInstallReferrerSetupFinished:" + responseCode);
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if (response != null) {
                    String referrerUrl = response.getInstallReferrer();
                    if (!referrerUrl.equals("")) {
                        Uri referUri = Uri.parse("http://referrer.example?" + referrerUrl);
                        String utmInfo = "";
                        String noticeUrl = "";
                        if (referUri.getQueryParameter("utm_source") != null) {
                            utmInfo += "&utm_source=" + referUri.getQueryParameter("utm_source");
                        }
                        if (referUri.getQueryParameter("utm_medium") != null) {
                            utmInfo += "&utm_medium=" + referUri.getQueryParameter("utm_medium");
                        }
                        if (referUri.getQueryParameter("utm_campaign") != null) {
                            utmInfo += "&utm_campaign=" + referUri.getQueryParameter("utm_campaign");
                        }

                        // The parts are collected with a leading "&", so the first character is
                        // dropped; an empty result stays empty.
                        if (!utmInfo.equals("")) {
                            utmInfo = utmInfo.substring(1);
                        }
                        if (referUri.getQueryParameter("openurl") != null) {
                            noticeUrl += referUri.getQueryParameter("openurl");
                        }

                        Prefs.putString(appContext, "app_refer", utmInfo);
                        Prefs.putString(appContext, "app_refer_openurl", (Prefs.getString(appContext, "notice_confirm", "").equals("")) ? noticeUrl : "");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        referrerClient.endConnection();
    }

    /**
     * The launcher badge is the sum of the news, push and coupon counts; for example, 2 + 1 + 0
     * shows 3. The tab menu and the side page are asked to refresh when they exist.
     */
    public void updateBadges() {
        int totalBadge = Prefs.getInt(appContext, "badge_news", 0) + Prefs.getInt(appContext, "badge_push", 0) + Prefs.getInt(appContext, "badge_coupon", 0);
        if (mainFragment != null && mainFragment.webView != null && mainFragment.webView.tabMenu != null) {
            mainFragment.webView.tabMenu.refresh();
        }
        if (sideFragment != null) {
            sideFragment.updateBadges();
        }
        AppUtils.setBadgeCount(appContext, totalBadge);
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Forwards every result to the main web view's handler without calling super, including the
     * result of the notice screen started in checkStartupPopups. Errors, such as a missing web
     * view, are swallowed.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            mainFragment.webView.onActivityResultHandler(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    /**
     * When the pager is not on page 0 with exactly two child views, back walks the web view. An
     * open popup window goes back, or is closed with self.close(); then the main history goes
     * back; at the start of history the two-press rule leads to handleBackExit. On page 0 of a
     * two-child pager the two-press rule applies directly.
     */
    @Override
    public void onBackPressed() {
        try {
            if (viewPager.getCurrentItem() != 0 || viewPager.getChildCount() != 2) {
                if (mainFragment.webView.isPopupOpen && mainFragment.webView.popupWebView.canGoBack()) {
                    mainFragment.webView.popupWebView.goBack();
                } else if (mainFragment.webView.isPopupOpen) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.webView.popupWebView.evaluateJavascript("self.close()", null);
                        }
                    });
                } else if (mainFragment.webView.canGoBack()) {
                    mainFragment.webView.loginCancelled = false;
                    mainFragment.webView.goBack();
                } else if (!mainFragment.webView.loginCancelled && !mainFragment.webView.canGoBack()) {
                    // The first press only shows the toast and stores its time. A second press
                    // within 2000 ms goes on to handleBackExit, which may still show a banner or
                    // dialog instead of exiting.
                    if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                        lastBackPressTime = System.currentTimeMillis();
                        Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                    } else {
                        handleBackExit();
                    }
                } else {
                    if (!mainFragment.webView.loginCancelled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ByappsApplication.isRunning = false;
                        }
                    }
                    // Reached when loginCancelled is set at the start of history: this press only
                    // clears the flag and does nothing else.
                    mainFragment.webView.loginCancelled = false;
                }
            } else if (!mainFragment.webView.loginCancelled) {
                if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                } else {
                    handleBackExit();
                }
            } else {
                // A set loginCancelled swallows exactly one back press on the main page and is
                // then cleared.
                mainFragment.webView.loginCancelled = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the web view height to the display height for the new orientation. On phones, it tells
     * the web view to ignore the viewport height unless the rotation is 0 or 2 (portrait or upside
     * down). 400 ms later it asks the web view to update the bottom menu, unless scrolling is
     * locked, in which case that update is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int height = 0;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Display dis = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                dis.getSize(size);
                height = size.y;
                Log.d(logTag, "세로모드" + height);

                try {
                    ViewGroup.LayoutParams layoutParams = mainFragment.webView.getLayoutParams();
                    layoutParams.height = height;
                    mainFragment.webView.setLayoutParams(layoutParams);
                } catch (Exception e) {
                }
            }
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Display dis = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                dis.getSize(size);
                height = size.y;
                Log.d(logTag, "가로모드" + height);

                try {
                    ViewGroup.LayoutParams layoutParams = mainFragment.webView.getLayoutParams();
                    layoutParams.height = height;
                    mainFragment.webView.setLayoutParams(layoutParams);
                } catch (Exception e) {
                }
            }
            // Tablets keep their current viewport handling; only phones switch it by rotation.
            if (!AppUtils.isTablet(appContext)) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == 0 || rotation == 2) {
                    mainFragment.webView.ignoreViewportHeight = false;
                } else {
                    mainFragment.webView.ignoreViewportHeight = true;
                }
            }

            if (mainFragment.webView.scrollLocked) {
                return;
            }
            if (bottomMenu == null)
                bottomMenu = (TabMenu) findViewById(R.id.bottomMenu);
            // The 400 ms delay lets the new layout settle before the menu is measured again; the
            // update runs through bottomMenu.post on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.webView.updateBottomMenu();
                        }
                    });
                }
            }, 400);
        } catch (Exception e) {
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            mainFragment.webView.onPermissionResultHandler(requestCode, permissions, grantResults);
        } catch (Exception e) {
        }
    }

    /**
     * Hands ClearService the retargeting flag, list and time and the ps_etiquette setting (default
     * true), then tears down the main web view: cache, clients, child views and the view itself.
     * Finally it nulls mainFragment and resets the rotation and session tag on the application
     * object.
     */
    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestory");
        try {
            Intent clearService = new Intent(this.getBaseContext(), ClearService.class);
            clearService.putExtra("retarget_yn", AppUtils.retargetManager.retargetYn);
            clearService.putExtra("retarget_mlist", AppUtils.retargetManager.retargetList.toString());
            clearService.putExtra("retarget_time", Prefs.getString(appContext, "retarget_time", "0"));
            clearService.putExtra("ps_etiquette", Prefs.getBoolean(appContext, "ps_etiquette", Boolean.TRUE));
            startService(clearService);

            mainFragment.webView.clearCache(true);
            mainFragment.webView.clearCacheDir(null);
            mainFragment.webView.stopLoading();
            mainFragment.webView.setWebChromeClient(null);
            mainFragment.webView.setWebViewClient(null);
            mainFragment.webView.removeAllViews();
            mainFragment.webView.destroy();
            // Nulling the references lets the destroyed web view be collected; later callbacks in
            // this class reach it only inside try blocks or null checks.
            mainFragment.webView = null;
            mainFragment = null;
            if (AppConfig.supportsRotation) {
                // The observer is registered only in onResume. Unregistering it here, in onPause
                // and in onUserLeaveHint keeps it from outliving the visible screen.
                getContentResolver().unregisterContentObserver(settingsObserver);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            ((ByappsApplication) MainActivity.this.getApplication()).rotation = 0;
            ((ByappsApplication) MainActivity.this.getApplication()).sessionTag = "";
            if (ShoppingLive.instance != null)
                ((ShoppingLive) ShoppingLive.instance).finishLive();
            if (ShoppingLive2.instance != null)
                ((ShoppingLive2) ShoppingLive2.instance).finishLive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(logTag, "ondestory - -end");
        super.onDestroy();
    }

    /**
     * Handles launches into the existing activity. Live shopping intents open that screen.
     * Otherwise a pushCheckIdx goes to the main fragment, and a URL is chosen in this order: the
     * data URI's openurl parameter, the openurl extra, the whole data string, then the home URL
     * for a plain MAIN launch. mainFragment.openLink receives the result even when it is still
     * empty.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.d(logTag, "onNewIntent");
        if (i != null) {
            try {
                // setIntent makes later getIntent calls return this intent instead of the one that
                // first created the activity.
                setIntent(i);
                Log.d(logTag, "opentype:" + i.getStringExtra("openType"));
                Log.d(logTag, "pushCheckIdx:" + i.getStringExtra("pushCheckIdx"));
                Log.d(logTag, "openurl:" + i.getStringExtra("openurl"));
                if (i.hasExtra("openType") && i.getStringExtra("openType").equals("naverlive")) {
                    MainActivity mainActivity = (MainActivity) appContext;
                    mainActivity.openNaverLive();
                } else {
                    if (i.hasExtra("pushCheckIdx")) {
                        String pushCheckIdx = i.getStringExtra("pushCheckIdx");
                        Log.d(logTag, "pushCheckIdx:" + pushCheckIdx);
                        if (!pushCheckIdx.equals("")) {
                            mainFragment.checkPush(pushCheckIdx);
                        }
                    }
                    String openUrl = "";
                    if (i.hasExtra("openurl")) {
                        openUrl = i.getStringExtra("openurl");
                    }
                    // The data URI's openurl parameter overrides the extra, so a deep link with
                    // openurl wins over an extra set on the same intent.
                    if (i.getData() != null && i.getData().getQueryParameter("openurl") != null) {
                        openUrl = i.getData().getQueryParameter("openurl");
                    }
                    if (openUrl.equals("")) {
                        if (i.getDataString() != null) {
                            openUrl = i.getDataString();
                        }
                    }
                    // Looks for "action.MAIN" in the intent's string form, which matches a plain
                    // launcher start that carries no URL.
                    if (openUrl.equals("") && i.toString().contains("action.MAIN")) {
                        String homeUrl = Prefs.getString(appContext, "homeurl", "");
                        if (!homeUrl.equals("")) {
                            openUrl = homeUrl;
                        }
                    }
                    mainFragment.openLink(openUrl, true);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pauses the web view and its JavaScript timers and stops observing the rotation setting.
     * pauseTimers applies to every WebView in the process.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            mainFragment.webView.onPause();
            mainFragment.webView.pauseTimers();
            if (AppConfig.supportsRotation) {
                getContentResolver().unregisterContentObserver(settingsObserver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once while the application's isRunning flag is set; onSettingsLoaded clears it.
     * After that it resumes the web view and timers and re-registers the rotation observer. It
     * also deactivates an active retargeting, resets landscape viewport handling back in portrait,
     * refreshes badges, may auto-login, resends the app log on a new day, and runs any
     * pendingAction.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume isRunning:" + ByappsApplication.isRunning);
        if (ByappsApplication.isRunning) {
            return;
        }
        try {
            mainFragment.webView.onResume();
            mainFragment.webView.resumeTimers();
            mainFragment.bottomMenu.resume();
            if (AppConfig.supportsRotation) {
                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, settingsObserver);
            }

            // A resume while retargeting is active switches it off through the manager, so it does
            // not fire while the user is in the app.
            if (((ByappsApplication) getApplication()).isRetargetActive()) {
                AppUtils.retargetManager.setActive(false);
            }

            // Coming back in portrait after leaving in landscape clears ignoreViewportHeight and
            // marks the system UI as changed, so the bottom menu is updated below.
            if (mainFragment.webView.ignoreViewportHeight && !AppUtils.isTablet(appContext)) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == 0 || rotation == 2) {
                    mainFragment.webView.ignoreViewportHeight = false;
                    mainFragment.webView.systemUiChanged = true;
                }
            }

            if (mainFragment.webView.systemUiChanged) {
                mainFragment.webView.systemUiChanged = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomMenu.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainFragment.webView.updateBottomMenu();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }, 400);
            }

            if (!loadState.equals("init")) {
                updateBadges();
            }

            // Log in again after 30 minutes
            if (AppUtils.isAutoLoginEnabled(appContext) && lastWebLoadTime != -1 && (lastWebLoadTime + (30 * 60)) < (System.currentTimeMillis() / 1000)) {
                // For example, a login script issued at 10,000 s makes any resume after 11,800 s
                // call autoLogin. The value -1 means no script has run in this instance, so
                // nothing happens.
                autoLogin();
            }

            // Both checks skip resumes before settings arrive. A resume on a later day resends the
            // log, and its reply sets loadState to the new day.
            if (!loadState.equals("init") && !loadState.equals(AppUtils.getToday())) {
                sendAppLog();
            }

            // pendingAction is consumed only on a resume that gets past the isRunning check, so an
            // action queued before settings load waits for a later resume.
            if (!pendingAction.equals("")) {
                if (pendingAction.equals("reload")) {
                    mainFragment.webView.reload();
                } else {
                    AppUtils.openAction(pendingAction);
                }
                pendingAction = "";
            }
        } catch (Exception e) {
            Log.d(logTag, "onresume error:" + e.getMessage());
        }
    }

    /**
     * Called when the user leaves the screen, for example with Home. It stops following the
     * rotation setting and forces portrait. When the application reports isLeaving, it saves the
     * retargeting state and calls scheduleFirst with the stored retarget_time.
     */
    @Override
    protected void onUserLeaveHint() {
        Log.d(logTag, "onUserLeaveHint:" + ((ByappsApplication) getApplication()).isLeaving());
        super.onUserLeaveHint();
        if (AppConfig.supportsRotation) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (((ByappsApplication) getApplication()).isLeaving()) {
            if (AppUtils.retargetManager != null) {
                AppUtils.retargetManager.save();
                AppUtils.retargetManager.scheduleFirst(Prefs.getString(appContext, "retarget_time", "0"));
            }
        }
    }

    /**
     * Chooses the login path by shop_host: the matching host value uses the token login above.
     * Other hosts post the decrypted stored password to shop_login_exe. Without a password or a
     * login URL, an id alone leads to the social login instead, and with no id nothing happens.
     */
    public void autoLogin() {
        String host = Prefs.getString(appContext, "shop_host", "");
        if (host.equals("cafe24")) {
            loginCafe24();
        } else {
            String byappsId = Prefs.getString(appContext, "byappsID", "");
            String shopKey = Prefs.getString(appContext, "shop_key", "");
            String loginKey = Prefs.getString(appContext, "shop_login_key", "");
            if (!shopKey.equals("")) {
                try {
                    shopKey = AppUtils.decrypt(shopKey, loginKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String loginUrl = Prefs.getString(appContext, "shop_login_exe", "");
            String postString;
            if (byappsId.equals("") || shopKey.equals("") || loginUrl.equals("")) {
                if (!byappsId.equals("")) {
                    openSnsLogin();
                }
                return;
            } else {
                // Parameter names for id and password, followed by fixed extra parameters
                String loginParam = Prefs.getString(appContext, "shop_login_param", "");
                // shop_login_param names the id and password fields separated by "|", with any
                // further items appended as they are. For example, "uid|pw|keep=1" gives
                // uid=<id>&pw=<password>&keep=1.
                String[] loginArr = loginParam.split(Pattern.quote("|"));
                postString = loginArr[0] + "=" + Uri.encode(byappsId) + "&" + loginArr[1] + "=" + Uri.encode(shopKey);
                if (loginArr.length > 2) {
                    for (int i = 2; i < loginArr.length; i++) {
                        postString = postString + "&" + loginArr[i];
                    }
                }
            }
            runLoginScript(loginUrl, postString, "reload", 1000);
        }
    }

    /**
     * Same as handleUrl with an empty referer.
     */
    public void handleSchemeUrl(String url) {
        handleUrl(url,"");
    }

    public void handleUrl(String url, String referer) {
        try {
            if (url.startsWith("byapps://")) {
                if (url.startsWith("byapps://js_")) {
                    final String sJavaScriptRes = url.replaceFirst("byapps://js_", "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.webView.evaluateJavascript(sJavaScriptRes, null);
                        }
                    });
                } else if (url.equals("byapps://clearCache")) {
                    mainFragment.webView.clearCache(true);
                    mainFragment.webView.clearCacheDir(null);
                    Toast.makeText(appContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
                } else if (url.equals("byapps://deBug")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                } else if (url.equals("byapps://showSettings")) {
                    mainFragment.webView.openSettings();
                } else {
                    String newUrl = url.replaceFirst("byapps://", "http://");
                    AppUtils.openUrl(newUrl, "", true);
                }
            } else {
                AppUtils.openUrl(url, referer, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the startup consent flow. Users who confirmed the notice, or whose default locale is
     * not Locale.KOREA, see the push consent dialog when push is off and it was never asked, or
     * push_confirm days have passed since it was. Everyone else gets NoticeActivity for a result,
     * with startup popups suppressed. Either way, a pending URL is then opened.
     */
    public void checkStartupPopups() {
        String loadPushDate = Prefs.getString(appContext, "pushAgreeCheckDate", "");
        Boolean isPushEnable = Prefs.getBoolean(appContext, "pushEnable", false);
        int pushConfirm = Prefs.getInt(appContext, "push_confirm", 0);
        String confirmedNotice = Prefs.getString(appContext, "notice_confirm", "");

        applyStatusBarColor();

        // With push on and ps1 or ps2 missing, ps1, ps2 and ps4 all default to true.
        if (isPushEnable && (!Prefs.contains(appContext, "ps1") || !Prefs.contains(appContext, "ps2"))) {
            Prefs.putBoolean(appContext, "ps1", true);
            Prefs.putBoolean(appContext, "ps2", true);
            Prefs.putBoolean(appContext, "ps4", true);
        }

        if (isPushEnable) {
            isPushEnable = AppUtils.isNotificationEnabled(appContext, "message");
        }

        if (!confirmedNotice.equals("")
                || !Locale.getDefault().equals(Locale.KOREA)) {
            if (!isPushEnable) {
                if (loadPushDate.equals("")) {
                    resetWebView();
                } else if (pushConfirm > 0 && AppUtils.daysSince(loadPushDate) >= pushConfirm) {
                    resetWebView();
                }
            }
        } else {
            popupsSuppressed = true;
            Intent intent = new Intent(appContext, NoticeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, noticeRequestCode);
        }

        openPendingUrl();
    }

    /**
     * Reads the advertising id off the main thread, because AdvertisingIdClient blocks. With limit
     * ad tracking on, or on any failure, the result is empty and nothing is stored, so
     * initDeviceState starts another lookup on the next launch.
     */
    private class GaidLoader extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String gaid = "";
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                if (!info.isLimitAdTrackingEnabled()) {
                    gaid = info.getId();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return gaid;
        }

        @Override
        protected void onPostExecute(String gaid) {
            if (!gaid.equals("")) {
                Prefs.putString(appContext, "app_gaid", gaid);
            }
        }
    }

    /**
     * Streams a GIF splash to splash.gif in internal storage on a background thread, copying
     * 2048-byte chunks until read returns -1. It then records newsplash and savedsplash the same
     * way saveSplashBitmap does. Any failure is swallowed, and the preferences are left unchanged
     * when the copy fails.
     */
    private class SplashGifDownloader extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String downloadUrl = params[0];
            String dirPath = getFilesDir().getAbsolutePath();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dirPath + "/splash.gif");
            try {
                file.createNewFile();
                InputStream is = new URL(downloadUrl).openStream();
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] b = new byte[2048];
                        int length;
                        while ((length = is.read(b, 0, b.length)) >= 0) {
                            os.write(b, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                } catch (Throwable t) {
                    is.close();
                    throw t;
                }
                try {
                    is.close();
                    String oldPath = Prefs.getString(appContext, "splash", "");
                    Prefs.putString(appContext, "newsplash", (dirPath + "/splash.gif"));
                    Prefs.putString(appContext, "savedsplash", oldPath);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            return null;
        }
    }
}
