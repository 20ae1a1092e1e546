package cc.shoplink.mobile;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ByappsWebView extends WebView {

    // Set in initialize from the fragment's activity or the hosting context. Used for permission
    // requests, window flags, the context menu, finishAffinity and the Application lookup in
    // sendStat, so none of those work before initialize.
    Activity activity;
    // Alias for this view, so anonymous listeners and runnables can call WebView methods without
    // writing ByappsWebView.this.
    WebView webView = this;
    // Created in onCreateWindow for each window.open and handed to the requesting page through
    // WebViewTransport. Destroyed in closeWebview, or when a newer popup replaces it.
    public WebView popupWebView;
    // Assigned from initialize's tView argument. Bottom-menu code reads it for visibility,
    // animation, styles, badges and the prev/next disabled state.
    public TabMenu tabMenu;
    // Hidden second WebView built in setupPreloadWebView. It copies the main user agent and is
    // driven by PreloadWebViewClient.
    public WebView preloadWebView;
    // Found by R.id.swipe_layout in the root view during initialize. Its layout height is what
    // adjustWebViewHeight changes when the bottom menu slides.
    private SwipeRefreshLayout swipeRefresh;
    // The R.id.itemBody container. Popup circles, banners, the window.open container and the
    // preload WebView are added to it and removed from it.
    private RelativeLayout rootLayout;
    private Context appContext;
    // Spinner dialog created in initialize. Network requests and popup page loads call isShowing
    // and dismiss on it without a null check, so initialize must run before any of them.
    Dialog loadingDialog;
    // Rebuilt by buildInjectedScript from stored preferences each time that method runs.
    String injectedScript = "";
    // Set by the error callbacks. onPageLoaded consumes it once and blanks the document body.
    private boolean clearBodyOnLoad = false;
    // Periodic task and timer that tick the progress bar every 10 ms. startProgress replaces both
    // and stopProgress cancels both.
    private TimerTask progressTask;
    private Timer progressTimer;
    ProgressBar progressBar;
    // Single-Uri file callback, answered and cleared when a result with request code 1 arrives.
    private ValueCallback<Uri> fileChooserCallback;
    // Multi-Uri callback from onShowFileChooser. It is answered for request code 2 and set to null
    // afterwards, so a later chooser can tell whether an earlier one is still pending.
    private ValueCallback<Uri[]> filePathCallback;
    private RelativeLayout popupContainer;
    private Button closeWindowButton;
    // Content or file Uri of the photo capture target. onActivityResultHandler uses it when the
    // chooser result carries no data of its own.
    private Uri outputUri = null;
    private File photoFile = null;
    private File videoFile = null;
    public ValueCallback<Uri> uploadCallback;
    // Geolocation prompt waiting for permission request 1002. The origin is kept alongside so the
    // answer can be sent to the right page.
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin = "";
    // Shared by the login guide and the SSL prompt. The SSL path checks isShowing first so the two
    // prompts do not stack.
    private AppDialog alertDialog;
    // Holds the dialog for the current JavaScript alert or confirm, so its button listeners can
    // dismiss it.
    private AppDialog jsDialog;
    // Used by pop-style messages and both agree dialogs. Each of them checks isShowing first, so
    // only one is visible at a time.
    private AppDialog messageDialog;
    // Pixels taken off availableHeight in adjustWebViewHeight, from initialize's marginTop.
    private int topOffset = 0;
    // progressTarget is the last WebView progress (0 to 100). progressValue is the smoothed value
    // drawn by updateProgress.
    private int progressTarget = 0;
    private float progressValue = 0;
    // Set by the home tab. onPageLoaded clears the history once after that load, so the home page
    // becomes the first entry.
    private boolean isHomeLoad = false;
    // True from a pull-to-refresh until onPageLoaded. It makes onPageLoaded end the swipe spinner
    // instead of the progress bar or loading dialog.
    boolean isRefreshing = false;
    // While true, the next http(s) navigation scans the cookies for login_id and requests a
    // certificate for it.
    private boolean checkLoginCookie = false;
    // baseHeight is the visible height minus the menu and the top inset, as measured in
    // updateBottomMenu. availableHeight is the target height for swipeRefresh. bottomMenuHeight is
    // 60 dp with a menu and 0 without one.
    private float baseHeight;
    private float availableHeight;
    private float bottomMenuHeight;
    private float touchStartScrollY;
    // True between onCreateWindow and closeWebview. It decides whether closeWebview tears down the
    // popup or finishes a WebviewActivity.
    public boolean isPopupOpen = false;
    public boolean loginCancelled = false;
    public boolean scrollLocked = false;
    public boolean closeSettingsOnMain = false;
    public boolean systemUiChanged = false;
    public boolean shouldReloadOnResume = false;
    // When true, updateBottomMenu uses the live frame height and does not read or write the stored
    // WH/WW sizes.
    public boolean ignoreViewportHeight = false;
    public boolean injectScriptChanged = false;
    // Page zoom multiplied into the content height in the scroll checks. A value of 0 or less is
    // treated as 1.0.
    float contentScale;
    // "up" makes finishWebviewActivity slide out downward. Any other value slides out to the
    // right.
    public String transitionType = "side";
    // Refreshed in loadPageWithReferer. The close and home buttons compare it with the
    // finish-popup page path.
    public String homeUrl = "";
    public String pendingUrl = "";

    // Copied from initialize's useTab. Most menu code returns early or hides tabMenu when it is
    // false.
    private boolean hasBottomMenu = false;
    // From the bottom_menu_ani preference. It gates the scroll- and touch-driven menu animations.
    private boolean bottomMenuAnimated = false;
    private String tabStyle = "";
    private boolean isTouchActive = false;
    private boolean isBottomMenuHidden = false;
    // First downward swipe at the top arms this flag. A second one enables swipeRefresh (see
    // setSwipeRefresh).
    private boolean isPullRefreshArmed = false;
    // Product number stored by the prdNo command. shopOrder consumes it and resets it to empty.
    private String productNo = "";
    // Last stat payload sent. sendStat drops an identical payload and uses this to suppress
    // repeats for the same order.
    private String lastStatData = "";
    // Default page fragment and query key for detecting order completion. The orderSet command can
    // replace both.
    private String orderResultPath = "order/order_result.html";
    private String orderIdParam = "order_id";
    private String lastOrderId = "";
    // Animation state: "up" or "down" is the requested direction, "move" means a slide is running,
    // and "" means nothing is pending.
    private String menuMoveState = "";
    // Counts autoLogin commands. With the <=5 check before the increment, at most six calls go
    // through between resets. autoLoginCert and setupPreloadWebView reset it.
    int autoLoginCount = 0;
    private FragmentMain mainFragment;
    String pageType;
    // Bound to the looper of the thread that builds the view. startProgress posts progress ticks
    // through it from the Timer thread.
    private final Handler handler = new Handler();
    String logTag = "*>ByappsWebView";
    // Inflation constructor. It only stores the context; nothing else is usable until initialize
    // runs.
    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    // Asks the user to log in when a point feature needs byappsID. Yes starts goLogin with
    // "reload"; No resets loginCancelled. Either way the dialog closes.
    private void showLoginGuide() {
        alertDialog = new AppDialog(getContext(),
                getContext().getString(R.string.app_name),
                String.format(getContext().getString(R.string.login_guide), getContext().getString(R.string.app_name)),
                Gravity.CENTER,
                getContext().getString(android.R.string.yes),
                getContext().getString(android.R.string.no),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goLogin("reload");
                        alertDialog.dismiss();
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginCancelled = false;
                        alertDialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    // Starts a chooser for gallery images with camera photo and video capture offered next to it,
    // using request code 2, which onActivityResultHandler answers. allowMultiple adds
    // EXTRA_ALLOW_MULTIPLE, so the result may come back as ClipData.
    private void openFileChooser(boolean allowMultiple) {
        // Capture files go under the public Pictures directory in a folder named after the app,
        // which is created on first use.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getContext().getString(R.string.app_name));
        if(!dir.exists()) dir.mkdirs();

        // A millisecond timestamp in the name keeps repeat captures from overwriting each other,
        // for example IMG_1700000000000.jpg.
        photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getContext().getApplicationContext().getPackageName();
            outputUri = FileProvider.getUriForFile(getContext(), packageName + ".fileprovider", photoFile);
        } else {
            outputUri = Uri.fromFile(photoFile);
        }

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // The video Uri is not kept in a field. After the result, videoFile is used only to delete
        // an empty placeholder.
        videoFile = new File(dir, "MOV_" + System.currentTimeMillis() + ".mp4");
        final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", videoFile)
                : Uri.fromFile(videoFile));

        // ACTION_PICK on the external images collection is the main chooser entry. The capture
        // intents are added as extra initial choices.
        Intent i = new Intent(Intent.ACTION_PICK);
        if(allowMultiple)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.setType("vnd.android.cursor.dir/image");
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(i, getContext().getString(R.string.file_choose));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent, videoCaptureIntent });

        ((Activity) getContext()).startActivityForResult(chooserIntent, 2);

    }


    // Applies a badge change to the Prefs key "badge_" + bid, then refreshes the menu badges. A
    // number sets the count outright. "add" raises the stored count by one. "down" lowers it by
    // one but not below 0; for example, a stored 0 gives -1, which is clamped back to 0. Other
    // values change nothing but still trigger the refresh.
    private void updateBadge(String actionType, String bid) {
        Integer badge = 0;
        Pattern pn = Pattern.compile("[0-9]+");
        Log.d(logTag, "key:" + actionType + "/field:" + bid);

        if (!actionType.equals("")&&pn.matcher(actionType).matches()) {
            Prefs.putInt(getContext(), "badge_"+bid, Integer.parseInt(actionType));
        } else if (actionType.equals("add")) {
            badge = Prefs.getInt(getContext(), "badge_"+bid, 0) + 1;
            Prefs.putInt(getContext(), "badge_"+bid, badge);
        } else if (actionType.equals("down")){
            badge = Prefs.getInt(getContext(), "badge_"+bid, 0) - 1;
            if(badge<0) badge = 0;
            Prefs.putInt(getContext(), "badge_"+bid, badge);
        }
        refreshBottomMenu(false);
    }


    // Slides tabMenu by bottomMenuHeight in the direction held in menuMoveState. It only animates
    // when the menu is not already in that state. Without a bottom menu it just hides tabMenu.
    private void animateBottomMenu() {
        if(hasBottomMenu) {
            float fromX = 0;
            float fromY = 0;
            float toX = 0;
            float toY = 0;
            boolean doAni = false;

            // A hidden menu gives its space back to the page. For example, baseHeight 1760 and
            // menu 180 give 1940 for "down" and 1760 for "up".
            availableHeight = menuMoveState.equals("up") ? baseHeight : baseHeight + bottomMenuHeight;

            // "up" animates only when the menu is hidden, from y = bottomMenuHeight back to 0.
            // "down" animates only when it is shown, from 0 to bottomMenuHeight.
            if (menuMoveState.equals("up") && isBottomMenuHidden) {
                doAni = true;
                fromY = bottomMenuHeight;
                tabMenu.setTranslationY(0);
            } else if (menuMoveState.equals("down") && !isBottomMenuHidden) {
                doAni = true;
                toY = bottomMenuHeight;
            }

            if(doAni) {
                final String aniState = menuMoveState;
                Animation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
                // Showing takes 500 ms and hiding takes 300 ms.
                animation.setDuration(menuMoveState.equals("up") ? 500:300);
                // The hidden flag flips before the animation starts, so a second call during the
                // slide sees the new state. Hiding enlarges the page at once; showing shrinks it
                // only at the end of the animation.
                if (menuMoveState.equals("up")) {
                    isBottomMenuHidden = false;
                    if(hasBottomMenu) tabMenu.setVisibility(VISIBLE);
                } else if (menuMoveState.equals("down")) {
                    isBottomMenuHidden = true;
                    adjustWebViewHeight();
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // While the state is "move", the scroll listener ignores direction
                        // changes, so one slide cannot be restarted halfway through.
                        menuMoveState = "move";
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restores the requested direction captured before the animation. Showing
                        // then resizes the page and clears the animation; hiding sets the menu to
                        // GONE.
                        menuMoveState = aniState;
                        if (menuMoveState.equals("up")) {
                            adjustWebViewHeight();
                            tabMenu.clearAnimation();
                            tabMenu.requestLayout();
                        } else if (menuMoveState.equals("down")) {
                            tabMenu.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                tabMenu.startAnimation(animation);
            }
        } else {
            if(tabMenu!=null) tabMenu.setVisibility(GONE);
        }
    }


    private void handleApiUrl(String url) {
        // Decoding happens before splitting, so an encoded "?" in the argument also acts as the
        // separator.
        String decodedUrl = Uri.decode(url);
        if(ByappsApplication.isDebug) Log.i(logTag, "byapps_api_call = " + decodedUrl);

        // apiOrg[0] is the command, apiOrg[1] the part after "?"
        String apiPath = decodedUrl.replaceFirst("byapps:\\/\\/", "");
        String[] apiOrg = apiPath.equals("") ? new String[] {""} : apiPath.indexOf("?")>-1 ? new String[] {
                    apiPath.substring(0, apiPath.indexOf("?")),
                    apiPath.substring(apiPath.indexOf("?") + 1)
            } : new String[] {
                    apiPath
        };

        if(apiOrg[0].equals("loaded")) {
            onPageLoaded();
        } else if(apiOrg[0].equals("windowClose")) {
            String returnUrl = apiOrg.length>1&&apiOrg[1]!=null ? apiOrg[1] : "";
            closeWebview(returnUrl);
        } else if(apiOrg[0].equals("showSettings")) {
            openSettings();
        } else if(apiOrg[0].equals("shareUrl")) {
            shareUrl();
        } else if(apiOrg[0].equals("useragentBlock")) {
            // Swaps the user agent for a fixed string. It lasts until another command, such as
            // deWebview, rewrites the user agent.
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        } else if(apiOrg[0].equals("useragentSet")) {
            // Stores the current user agent in a byapps_agent cookie on the home domain. The home
            // URL comes from the "homeurl" preference, or from AppUtils.getHomeUrl when that is
            // empty. flush writes the cookie store so it outlives the process.
            String currentUrl = Prefs.getString(getContext(), "homeurl", "");
            String domain = currentUrl.equals("") ? AppUtils.getHomeUrl(getContext()) : currentUrl;
            domain = AppUtils.getDomain(domain);
            String expDate = AppUtils.getCookieExpires(604800);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(domain,"byapps_agent="+webView.getSettings().getUserAgentString()+"; expires="+expDate);
            cookieManager.flush();
        } else if(apiOrg[0].equals("loginCert")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) loginWithCert(apiOrg[1]);
        } else if(apiOrg[0].equals("autoLoginCert")) {
            // A new credential payload restarts the autoLogin budget before the JSON is parsed.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                autoLoginCount = 0;
                autoLoginWithJson(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("autoLogin")) {
            // Allows autoLogin while the count is 0 to 5, which is six calls in total, so a page
            // that repeats the command cannot loop forever.
            if(autoLoginCount<=5) {
                autoLoginCount++;
                ((MainActivity) MainActivity.appContext).autoLogin();
            }
        } else if(apiOrg[0].equals("cafe24ECNUM")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) setMemberType(apiOrg[1]);
        } else if(apiOrg[0].equals("saveName")) {
            // The name is URL-decoded a second time, which covers an argument that was encoded
            // twice. A decoding failure leaves the old stored name in place.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                try {
                    apiOrg[1] = URLDecoder.decode(apiOrg[1], "utf-8");
                    Prefs.putString(getContext(), "userName", apiOrg[1]);
                } catch (UnsupportedEncodingException e) {}
            }
        } else if(apiOrg[0].equals("pushAgree")) {
            showPushAgreeDialog();
        } else if(apiOrg[0].equals("retargetAgree")) {
            showRetargetAgreeDialog();
        } else if(apiOrg[0].equals("checkAppPoint")) {
            String appPointType = apiOrg.length>1&&!apiOrg[1].equals("") ? apiOrg[1] : "";
            checkAppPoint(appPointType);
        } else if(apiOrg[0].equals("appPointList")) {
            showAppPointList();
        } else if(apiOrg[0].equals("goMain")) {
            // The check compares the host's simple class name with "WebviewActivity". From a popup
            // activity it optionally finishes SettingsActivity and then closes itself, and
            // MainActivity handles any argument as a scheme URL.
            if(getContext().getClass().getSimpleName().equals("WebviewActivity")) {
                if(closeSettingsOnMain) {
                    SettingsActivity.instance.finish();
                }
                finishWebviewActivity();
            }
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                ((MainActivity) MainActivity.appContext).handleSchemeUrl(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("appPopup")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) openPopupWebview(apiOrg[1]);
        } else if(apiOrg[0].equals("appBanner")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String todayDate = Prefs.getString(getContext(), "notToday", "");
                apiOrg = apiOrg[1].split(Pattern.quote("|"));
                if(apiOrg.length==2&&!todayDate.equals(AppUtils.getToday())) {
                    Intent i = new Intent(getContext(), PopBannerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    i.putExtra("openidx", "");
                    i.putExtra("openurl", apiOrg[0]);
                    i.putExtra("imgurl", apiOrg[1]);
                    i.putExtra("apiurl", "");
                    getContext().startActivity(i);
                }
            }
        } else if(decodedUrl.contains("naverlive")) {
            String idList[] = decodedUrl.split(Pattern.quote("/"));
            String naverLiveUrl = "https://view.shoppinglive.naver.com/externals/byapps/"+idList[1]+"/"+idList[2]+"?title=네이버&tr=byapps&from=byapps&dtm_source=byapps&dtm_medium=livepartner";
            // Finishes any running ShoppingLive2 first, so only one stream activity is open.
            // pipstatus is reset to "N" before the new one starts.
            Activity tempActivity = ShoppingLive2.instance;
            if(tempActivity!=null) tempActivity.finish();
            Intent i = new Intent(getContext(), ShoppingLive2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            i.putExtra("isApi", false);
            i.putExtra("isTopbar", false);
            i.putExtra("title", "네이버");
            i.putExtra("url", naverLiveUrl);
            i.putExtra("fromSettings", false);
            i.putExtra("ani", "side");
            Prefs.putString(appContext, "pipstatus", "N");
            getContext().startActivity(i);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        } else if(apiOrg[0].equals("soundstate")) {
            if(ShoppingLive2.instance!=null) {
                if(apiOrg.length>1) {
                    ShoppingLive2 sl = (ShoppingLive2) ShoppingLive2.instance;
                    sl.setSoundState(apiOrg[1].equals("Y"));
                } else {
                    ShoppingLive2 sl = (ShoppingLive2) ShoppingLive2.instance;
                    sl.setSoundState(false);
                }
            }
        } else if(decodedUrl.contains("naverexception")) {
            String naverLiveUrl = decodedUrl.replace("naverexception/", "");
            Activity tempActivity = ShoppingLive2.instance;
            if(tempActivity!=null) tempActivity.finish();
            Intent i = new Intent(getContext(), ShoppingLive2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            i.putExtra("isApi", false);
            i.putExtra("isTopbar", false);
            i.putExtra("title", "네이버");
            i.putExtra("url", naverLiveUrl);
            i.putExtra("fromSettings", false);
            i.putExtra("ani", "side");
            Prefs.putString(appContext, "pipstatus", "N");
            getContext().startActivity(i);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        } else if(apiOrg[0].equals("appointReset")) {
            // Only an all-digit argument overwrites the stored point count. "120" stores 120,
            // while "12a" or "-5" are ignored.
            Pattern pn = Pattern.compile("[0-9]+");
            if(apiOrg.length>1&&!apiOrg[1].equals("")&&pn.matcher(apiOrg[1]).matches()) Prefs.putInt(getContext(), "apppoint", Integer.parseInt(apiOrg[1]));
        } else if(apiOrg[0].equals("getAppPoint")) {
            int appPoint = Prefs.getInt(getContext(), "apppoint", 0);
            // Answers with the stored points as a number. An argument of "cb" with 120 stored runs
            // cb(120);.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) evaluateScript(apiOrg[1]+"("+appPoint+");");
        } else if(apiOrg[0].equals("setAppPoint")) {
            Pattern pn = Pattern.compile("[0-9]+");
            if(apiOrg.length>1&&!apiOrg[1].equals("")&&pn.matcher(apiOrg[1]).matches()) {
                setAppPoint(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("window")) {
            // Opens the URL in a new WebviewActivity with a side transition, no top bar and a
            // bottom bar.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) openWebviewActivity(apiOrg[1], "", false, "side", false, true, false);
        } else if(apiOrg[0].equals("safari")) {
            // Hands the URL to any external app that handles ACTION_VIEW, usually the browser,
            // instead of this WebView.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apiOrg[1])));
            }
        } else if(apiOrg[0].equals("shopCoupon")) {
            // The fixed API pages are http(s) URLs, so openUrl opens them in a new
            // WebviewActivity.
            String tempPageUrl = AppConfig.apiHost+"/API6.0/app_coupon.php";
            openUrl(tempPageUrl, getContext().getString(R.string.settings_menu_coupon));
        } else if(apiOrg[0].equals("shopNews")) {
            String tempPageUrl = AppConfig.apiHost+"/API6.0/news_feed.php";
            openUrl(tempPageUrl, "");
        } else if(apiOrg[0].equals("shopPush")) {
            String tempPageUrl = AppConfig.apiHost+"/API6.0/push_feed.php";
            openUrl(tempPageUrl, "");
        } else if(apiOrg[0].equals("shopStat")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) sendStat(apiOrg[1]);
        } else if(apiOrg[0].equals("prdNo")) {
            // Remembers the product being viewed. The next shopOrder reports it.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) productNo = apiOrg[1];
        } else if(apiOrg[0].equals("orderSet")) {
            // The argument has the form "path|param", for example "order/done.html|oid". Both
            // parts must be non-empty or the current order-detection settings stay.
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String[] orderList = apiOrg[1].split(Pattern.quote("|"));
                if(orderList.length!=2||orderList[0].equals("")||orderList[1].equals("")) return;
                orderResultPath = orderList[0];
                orderIdParam = orderList[1];
            }
        } else if(apiOrg[0].equals("shopOrder")) {
            if(productNo.equals("")) return;
            // Builds an order stat from the remembered product. The argument is appended as raw
            // JSON members. For example, productNo "P1" and argument "\"qty\":2" give
            // {"op":"order","prdno":"P1","qty":2}. The literal "null" adds nothing. Clearing
            // productNo stops the same product being reported twice.
            String tagStr = "{\"op\":\"order\",\"prdno\":\"" + productNo + "\"";
            if(apiOrg.length>1&&!apiOrg[1].equals("null")) tagStr+= "," + apiOrg[1];
            tagStr+= "}";
            productNo = "";
            sendStat(tagStr);
        } else if(apiOrg[0].equals("viewImage")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                Intent i = new Intent(getContext(), TouchImageViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                i.putExtra("imgurl", apiOrg[1]);
                getContext().startActivity(i);
            }
        } else if(apiOrg[0].equals("fileChooser")&&Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT) {
            String chooserUrl = apiOrg.length>1&&!apiOrg[1].equals("") ? apiOrg[1] : "";
            if(!chooserUrl.equals("")) {
                ChooserHelper chooserHelper = ChooserHelper.getInstance(activity, webView);
                chooserHelper.openChooser(chooserUrl);
            }
        } else if(apiOrg[0].equals("getUId")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) sendUidToPage(apiOrg[1]);
        } else if(apiOrg[0].equals("getDeviceId")) {
            String tempUuid = "";
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                tempUuid = Prefs.getString(getContext(), "app_uid", "");
                String useApi = Prefs.getString(getContext(), "script_api", "N");
                // Device identifiers are returned only when the script_api preference is "Y" or
                // the current page is on AppConfig.apiHost.
                if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
                    evaluateScript(apiOrg[1] + "('" + tempUuid + "');");
                }
            }
        } else if(apiOrg[0].equals("getDeviceInfo")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String tempUuid = Prefs.getString(getContext(), "app_uid", "");
                String gaid = Prefs.getString(getContext(), "app_gaid", "");
                String useApi = Prefs.getString(getContext(), "script_api", "N");
                String adsPrevent = Prefs.getString(getContext(), "adid_prevent", "N");
                String adId = "";
                // When adid_prevent is "Y", the advertising id is sent as an empty string in place
                // of the stored value.
                if(!adsPrevent.equals("Y")) adId = gaid;
                if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
                    evaluateScript(apiOrg[1] + "('" + tempUuid + "','" + adId + "');");
                }
            }
        } else if(apiOrg[0].equals("getPackageInfo")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String useApi = Prefs.getString(getContext(), "script_api", "N");
                String tempAppId = getContext().getPackageName();
                if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
                    evaluateScript(apiOrg[1] + "('" + tempAppId + "');");
                }
            }
        } else if(apiOrg[0].equals("isPushEnable")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String useApi = Prefs.getString(getContext(), "script_api", "N");
                if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
                    boolean pushState = Prefs.getBoolean(getContext(), "pushEnable", false);
                    boolean retargetState = Prefs.getBoolean(getContext(), "ps_retarget", false);
                    // A stored opt-in counts only if the system still allows notifications for
                    // that channel, so the callback gets false when notifications are turned off
                    // in settings.
                    pushState = pushState ? AppUtils.isNotificationEnabled(getContext(), "message") : pushState;
                    retargetState = retargetState ? AppUtils.isNotificationEnabled(getContext(), "retarget") : retargetState;
                    evaluateScript(apiOrg[1] + "(" + pushState + "," + retargetState + ");");
                }
            }
        } else if(apiOrg[0].equals("checkNewMessage")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                int totalNewsYn = Prefs.getInt(getContext(), "badge_news", 0);
                int totalMsgYn = Prefs.getInt(getContext(), "badge_push", 0);
                evaluateScript(apiOrg[1] + "(" + totalNewsYn + "," + totalMsgYn + ");");
            }
        } else if(apiOrg[0].equals("checkUpdate")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                // Sends the installed version and the stored update version, which defaults to
                // "1.0", as two quoted strings.
                String updVer = Prefs.getString(getContext(), "updatever", "1.0");
                String curVer = AppUtils.getAppVersion(getContext());
                evaluateScript(apiOrg[1] + "('" + curVer + "','" + updVer + "');");
            }
        } else if(apiOrg[0].equals("hideBottomMenu")) {
            // Without a bottom menu the command only hides tabMenu. Otherwise it skips when a hide
            // is already requested and the menu is not visible, then starts the slide down.
            if(!hasBottomMenu) {
                tabMenu.setVisibility(GONE);
                return;
            }
            if((menuMoveState.equals("down"))&&tabMenu.getVisibility()!=VISIBLE) return;
            menuMoveState = "down";
            animateBottomMenu();
        } else if(apiOrg[0].equals("showBottomMenu")) {
            if(!hasBottomMenu) return;
            // The mirror check: it skips when a show is already requested and the menu is visible.
            if((menuMoveState.equals("up"))&&tabMenu.getVisibility()==VISIBLE) return;
            menuMoveState = "up";
            animateBottomMenu();
        } else if(apiOrg[0].equals("isBottomMenuOn")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String tempMenuOn = hasBottomMenu ? "true":"false";
                evaluateScript(apiOrg[1] + "(" + tempMenuOn + ");");
            }
        } else if(apiOrg[0].equals("tabstyle")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) setTabStyle(apiOrg[1]);
        } else if(apiOrg[0].equals("popAction")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                try {
                    Log.d(logTag, "ffffffffffffffffff:"+URLDecoder.decode(apiOrg[1], "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The raw, still-encoded argument is passed on; showPopup decodes it itself.
                showPopup(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("popClose")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                removeBanner(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("badgeNews")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) updateBadge(apiOrg[1], "news");
        } else if(apiOrg[0].equals("badgePush")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) updateBadge(apiOrg[1], "push");
        } else if(apiOrg[0].equals("badgeCart")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) updateBadge(apiOrg[1], "cart");
        } else if(apiOrg[0].equals("badgeCoupon")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) updateBadge(apiOrg[1], "coupon");
        } else if(apiOrg[0].equals("badgeViewed")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) updateBadge(apiOrg[1], "viewed");
        } else if(apiOrg[0].equals("shopLogin")) {
            // With no argument the login returns using the "reload" method.
            String tempMethod = apiOrg.length>1&&!apiOrg[1].equals("") ? apiOrg[1] : "reload";
            goLogin(tempMethod);
        } else if(apiOrg[0].equals("shopLogout")) {
            clearLoginData();
        } else if(apiOrg[0].equals("setProductItem")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                setProductJsonData(apiOrg[1]);
            }
        } else if(apiOrg[0].equals("title")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                // Only a WebviewActivity host has a title bar to update. The static
                // WebviewActivity.instance is cast and its title set.
                if(getContext().getClass().getSimpleName().equals("WebviewActivity")) {
                    WebviewActivity wa = (WebviewActivity) WebviewActivity.instance;
                    wa.setPageTitle(apiOrg[1]);
                }
            }
        } else if(apiOrg[0].equals("showMsg")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                String msgTmp = apiOrg[1];
                // Shows the decoded text, or the raw text if decoding fails, as a toast, because
                // showPop is false.
                try {
                    msgTmp = URLDecoder.decode(msgTmp, "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                }
                showMessage(msgTmp, false);
            }
        } else if(apiOrg[0].equals("openApi")) {
            if(apiOrg.length>1&&!apiOrg[1].equals(""))  handleOpenApi(apiOrg[1]);
        } else if(apiOrg[0].equals("clearCache")) {
            // Clears the WebView's HTTP cache, including disk files, then empties the app cache
            // directory.
            webView.clearCache(true);
            clearCacheDir(null);
            Toast.makeText(getContext(), getContext().getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
        } else if(apiOrg[0].equals("finish")) {
            finishWebviewActivity();
        } else if(apiOrg[0].equals("deBug")) {
            // setWebContentsDebuggingEnabled is static, so this turns on remote debugging for
            // every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true);
            Toast.makeText(getContext(), "Debugging Enabled", Toast.LENGTH_SHORT).show();
        } else if(apiOrg[0].equals("deWebview")) {
            // Removes the WebView markers from the user agent, then calls the optional callback
            // with no arguments.
            setUserAgent(false);
            if(apiOrg.length>1&&!apiOrg[1].equals("")) evaluateScript(apiOrg[1] + "();");
        } else if(apiOrg[0].equals("setLocale")) {
            if(apiOrg.length>1&&!apiOrg[1].equals("")) {
                // Only these six language codes reach AppUtils.setLocale. Others are ignored.
                if(apiOrg[1].equals("ko")||apiOrg[1].equals("en")||apiOrg[1].equals("zh")||apiOrg[1].equals("tw")||apiOrg[1].equals("ja")||apiOrg[1].equals("vi")) {
                    AppUtils.setLocale(getContext(), apiOrg[1]);
                }
            }
        } else if(apiOrg[0].equals("closeAllActivity")) {
            String urlTmp = apiOrg.length>1&&!apiOrg[1].equals("") ? apiOrg[1] : "";
            closeAllWebviews(urlTmp);
        } else if(apiOrg[0].equals("unsetAlarm")) {
            AppUtils.retargetManager.cancelAlarm();
        } else if(apiOrg[0].equals("setFavorite")||apiOrg[0].equals("customFavorite")) {
            // Retired commands are still recognised but only show a toast, so pages that call them
            // get visible feedback instead of silence.
            Toast.makeText(getContext(), getContext().getString(R.string.discontinued), Toast.LENGTH_SHORT).show();
        } else if(apiOrg[0].equals("setAlarm")) {
            Toast.makeText(getContext(), getContext().getString(R.string.discontinued)+"(5.8)", Toast.LENGTH_SHORT).show();
        } else if(apiOrg[0].equals("setLockItem")||apiOrg[0].equals("unsetLockItem")) {
            Toast.makeText(getContext(), getContext().getString(R.string.discontinued), Toast.LENGTH_SHORT).show();
        } else if(apiOrg[0].equals("appExpander")||apiOrg[0].equals("closeExpander")||apiOrg[0].equals("actionBanner")||apiOrg[0].equals("actionState")||apiOrg[0].equals("checkActionState")||apiOrg[0].equals("actionComplete")) {
            Toast.makeText(getContext(), getContext().getString(R.string.discontinued), Toast.LENGTH_SHORT).show();
        }
    }


    // Shows a one-button dialog when showPop is set and no message dialog is on screen. In every
    // other case, including a second pop request while one is visible, the text appears as a short
    // toast.
    private void showMessage(String msg, boolean showPop) {
        if(showPop&&(messageDialog==null||(messageDialog!=null&&!messageDialog.isShowing()))) {
            messageDialog = new AppDialog(getContext(),
                    getContext().getString(R.string.app_name),
                    msg,
                    "",
                    Gravity.CENTER,
                    getContext().getString(android.R.string.yes),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    }
            );
            messageDialog.show();
        } else {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }


    // Runs only when the script_api preference is "Y". The argument is URL-decoded JSON with the
    // keys mid, pw and tid; tid defaults to "1". A JSON error keeps the empty defaults, so no
    // request is sent unless both mid and pw came through.
    private void autoLoginWithJson(String jsonStr) {
        String useApi = Prefs.getString(getContext(), "script_api", "N");
        if(useApi.equals("Y")) {
            try {
                jsonStr = URLDecoder.decode(jsonStr, "utf-8");
                String byappsId = "";
                String byappsPw = "";
                String byappsType = "1";
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("mid")) byappsId = jsonObject.getString("mid");
                    if (jsonObject.has("pw")) byappsPw = jsonObject.getString("pw");
                    if (jsonObject.has("tid")) byappsType = jsonObject.getString("tid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!byappsId.equals("") && !byappsPw.equals("")) {
                    requestAutoCert(byappsId, byappsPw, byappsType);
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
    }



    // Renders a JSON-described popup over the page. The keys are typ ("pop" or "banner"), ico
    // (icon and cart flag), id, bgc (colour), txt, img and url. A "pop" is a 100 dp circle with an
    // icon that bounces in and is removed when its animation set ends. A "banner" is a 216x105 dp
    // box above the bottom edge that stays until it is clicked, closed or replaced.
    private void showPopup(String jsonStr) {
        String id = "";
        String type = "pop";
        String shape = "alert";
        String bgcol = "";
        String txt = "";
        String img = "";
        String url = "";

        try {
            jsonStr = URLDecoder.decode(jsonStr, "utf-8");
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("typ")) type = jsonObject.getString("typ");
            if (jsonObject.has("ico")) shape = jsonObject.getString("ico");
            if (jsonObject.has("id")) id = jsonObject.getString("id");
            if (jsonObject.has("bgc")) bgcol = jsonObject.getString("bgc");
            if (jsonObject.has("txt")) txt = jsonObject.getString("txt");
            if (jsonObject.has("img")) img = jsonObject.getString("img");
            if (jsonObject.has("url")) url = jsonObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final boolean isPop = type.equals("pop");
        final boolean isCart = shape.equals("cart");
        final String urlTmp = url;

        final RelativeLayout popView = new RelativeLayout(getContext());
        // A banner with an id replaces any earlier banner carrying the same "ban"+id tag. That tag
        // is also what the popClose command removes.
        if (!id.equals("")&&type.equals("banner")) {
            removeBanner(id);
            popView.setTag("ban" + id);
        }

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (type.equals("pop")) {
            rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            popView.setGravity(Gravity.CENTER);
            popView.setLayoutParams(rp);
            popView.getLayoutParams().width = popView.getLayoutParams().height = AppUtils.dpToPx(getContext(), 100.0f);
            popView.setBackgroundResource(R.drawable.pop_circle);
            // bgc recolours the background GradientDrawable. An unparsable colour or a different
            // drawable type throws, the exception is swallowed, and the default colour stays.
            if(!bgcol.equals("")) {
                try {
                    GradientDrawable drawable = (GradientDrawable) popView.getBackground();
                    drawable.setColor(Color.parseColor(bgcol));
                } catch (Exception e) {}
            }
            // The icon drawable is looked up by the name "pop_" + ico, for example pop_cart.
            // getIdentifier returns 0 when no such drawable exists.
            int itemId = getContext().getResources().getIdentifier("pop_" + shape, "drawable", getContext().getPackageName());
            ImageView iconView = new ImageView(getContext());
            iconView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            iconView.getLayoutParams().width = iconView.getLayoutParams().height = AppUtils.dpToPx(getContext(), 48.0f);
            iconView.setBackgroundResource(itemId);
            popView.addView(iconView);
        } else if (type.equals("banner")) {
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            rp.setMargins(0, 0, 0, AppUtils.dpToPx(getContext(), 65.0f));
            popView.setLayoutParams(rp);
            popView.getLayoutParams().width = AppUtils.dpToPx(getContext(), 216.0f);
            popView.getLayoutParams().height = AppUtils.dpToPx(getContext(), 105.0f);
            popView.setBackgroundResource(R.drawable.pop_banner);
            popView.setClickable(true);
            if(!bgcol.equals("")) {
                try {
                    GradientDrawable drawable = (GradientDrawable) popView.getBackground();
                    drawable.setColor(Color.parseColor(bgcol));
                } catch (Exception e) {}
            }

            if (!img.equals("")) {
                final NetworkImageView tempView = new NetworkImageView(getContext());
                rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                tempView.setLayoutParams(rp);
                tempView.getLayoutParams().width = AppUtils.dpToPx(getContext(), 216.0f);
                tempView.getLayoutParams().height = AppUtils.dpToPx(getContext(), 105.0f);
                popView.addView(tempView);
                // ImageLoader.getImageListener shows pop_coupon while loading and pop_alert on
                // error. setImageUrl then binds the same URL to the NetworkImageView.
                ImageLoader imageLoader = RequestQueueProvider.getInstance(getContext()).getImageLoader();
                imageLoader.get(img, ImageLoader.getImageListener(tempView,
                        R.drawable.pop_coupon, R.drawable.pop_alert));
                tempView.setImageUrl(img, imageLoader);
                // A click opens the link through openUrl and removes the whole banner.
                if (!urlTmp.equals("")) {
                    tempView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUrl(urlTmp, "");
                            rootLayout.removeView(popView);
                        }
                    });
                }
            } else if(!txt.equals("")) {
                try {
                    // txt is URL-decoded on its own after the payload was decoded, so the text can
                    // be encoded one extra level. It is then rendered as HTML.
                    txt = URLDecoder.decode(txt, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                final TextView textView = new TextView(getContext());
                textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.getLayoutParams().width = AppUtils.dpToPx(getContext(), 216.0f);
                textView.getLayoutParams().height = AppUtils.dpToPx(getContext(), 105.0f);
                // -20 px of extra spacing pulls multi-line banner text closer together.
                textView.setLineSpacing(-20, 1.0f);
                popView.addView(textView);
                textView.setTextColor(AppUtils.getColor(this.getContext(), R.color.text_white));
                textView.setText(Html.fromHtml(txt));
                if (!urlTmp.equals("")) {
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUrl(urlTmp, "");
                            rootLayout.removeView(popView);
                        }
                    });
                }
            }

            // An 18 dp close button at the top right removes the banner without opening its link.
            ImageButton closeBtn = new ImageButton(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeBtn.setLayoutParams(lp);
            closeBtn.getLayoutParams().width = closeBtn.getLayoutParams().height = AppUtils.dpToPx(getContext(), 18.0f);
            closeBtn.setBackgroundResource(R.drawable.pop_close);
            popView.addView(closeBtn);
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootLayout.removeView(popView);
                }
            });

        }

        rootLayout.addView(popView);

        // Both types use a 500 ms bounce. A pop scales from 0.1 to 1 and a banner slides its
        // translationY from 400 px to 1. settleAnimator has no update listener, so it only delays
        // the end listener by its default duration.
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator settleAnimator = ValueAnimator.ofFloat(1, 0.8f);
        float fromValue = type.equals("banner") ? 400F : 0.1f;
        final ValueAnimator bounceAnimator = ValueAnimator.ofFloat(fromValue, 1.0f);
        bounceAnimator.setDuration(500);
        bounceAnimator.setInterpolator(new BounceInterpolator());
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float values = ((Float) animation.getAnimatedValue()).floatValue();
                if(isPop) {
                    popView.setScaleY(values);
                    popView.setScaleX(values);
                } else {
                    popView.setTranslationY(values);
                }
            }
        });

        animatorSet.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // At the end of the set a pop removes itself. A cart icon
                                        // (ico "cart") adds one to the cart badge whatever the
                                        // popup type.
                                        if (isPop) {
                                            rootLayout.removeView(popView);
                                        }
                                        if (isCart) updateBadge("add", "cart");
                                    }
        });

        animatorSet.play(bounceAnimator);
        animatorSet.play(settleAnimator).after(bounceAnimator);
        animatorSet.start();
    }


    // Requests a certificate for a page-supplied member id only when the id is made of letters,
    // digits, "_", "@" or "." and script_api is "Y". An id equal to the stored one is skipped. An
    // invalid id or a disabled API removes the stored byappsID and shows a failure toast.
    private void loginWithCert(String certStr) {
        String useApi = Prefs.getString(getContext(), "script_api", "N");
        Pattern pn = Pattern.compile("^[a-zA-Z0-9_@.]*$");
        if(!certStr.equals("")&&pn.matcher(certStr).matches()&&useApi.equals("Y")) {
            String tmpId = Prefs.getString(getContext(), "byappsID", "");
            if(tmpId.equals("")||!tmpId.equals(certStr)) requestCert(certStr);
        } else {
            Prefs.remove(getContext(), "byappsID");
            Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
        }
    }


    // Handles a bottom-menu tap by key. Navigation keys move through history. Feature keys open
    // their page, using a default API page when url is empty, and reset that feature's badge to 0.
    // Unknown keys open their URL or report that an update is needed. MainActivity refreshes the
    // badges after every tap.
    private void handleTabMenu(String key, String url, int index) {
        Log.d(logTag, "tab_menu:" + key + "/url:" + url);
        if (key.equals("prev")) {
            webView.goBack();
        } else if (key.equals("next")) {
            webView.goForward();
        } else if (key.equals("home")) {
            // isHomeLoad makes onPageLoaded clear the history, so back does not return to pages
            // visited before home.
            isHomeLoad = true;
            loadPage(AppUtils.getHomeUrl(getContext()));
        } else if (key.equals("push")) {
            url = url.equals("") ? AppConfig.apiHost+"/API6.0/push_feed.php" : url;
            openUrl(url, "");
            Prefs.putInt(appContext, "badge_push", 0);
        } else if (key.equals("news")) {
            url = url.equals("") ? AppConfig.apiHost+"/API6.0/news_feed.php" : url;
            openUrl(url, "");
            Prefs.putInt(appContext, "badge_news", 0);
        } else if (key.equals("viewed")) {
            url = url.equals("") ? AppConfig.apiHost+"/API6.0/viewed_items.php" : url;
            openUrl(url, getContext().getString(R.string.tab_viewed));
            Prefs.putInt(appContext, "badge_viewed", 0);
        } else if (key.equals("coupon")) {
            url = url.equals("") ? AppConfig.apiHost+"/API6.0/app_coupon.php" : url;
            openUrl(url, "");
            Prefs.putInt(appContext, "badge_coupon", 0);
        } else if (key.equals("cart")) {
            url = url.equals("") ? AppConfig.apiHost+"/API6.0/app_retarget_cart.php" : url;
            openUrl(url, getContext().getString(R.string.tab_cart));
            Prefs.putInt(appContext, "badge_cart", 0);
        } else if (key.equals("my")||key.equals("delivery")||key.equals("category")||key.equals("facebook")||key.equals("instagram")||key.equals("twitter")||key.equals("kakaostory")) {
            // The title comes from a string resource named "tab_" + key, for example tab_my.
            int resourceId = getContext().getResources().getIdentifier("tab_"+key, "string", getContext().getPackageName());
            openUrl(url, getContext().getString(resourceId));
        } else if (key.equals("naverlive")) {
            openUrl("naverlive", "");
        } else if (key.equals("share")) {
            shareUrl();
        } else if (key.equals("settings")) {
            openSettings();
        } else if(key.equals("reload")) {
            clearCacheDir(null);
            webView.clearCache(true);
            webView.reload();
        } else if(key.equals("close")) {
            finishWebviewActivity();
        } else if(key.equals("more")) {
            String tempUrl = url;
            if(tempUrl.equals("")) tempUrl = "byapps://js_byapps_more_tabmenu()";
            openUrl(tempUrl, "");
        } else if(key.contains("custom")) {
        } else {
            if(!url.equals("")) {
                openUrl(url, "");
            } else {
                String updVer = Prefs.getString(appContext, "updatever", "1.0");
                String msg = String.format(getContext().getString(R.string.update_version_force), updVer);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }
        ((MainActivity) MainActivity.appContext).updateBadges();
    }


    // Without a stored byappsID it shows the login guide. Otherwise it asks the point server,
    // using op "attend" when no argument was given.
    private void checkAppPoint(String jsonParam) {
        if(Prefs.getString(getContext(), "byappsID", "").equals("")) {
            showLoginGuide();
        } else {
            String tempOp = jsonParam.equals("") ? "attend" : jsonParam;
            requestAppPoint(tempOp, "");
        }
    }


    private void setTabStyle(String style) {
        tabMenu.setStyle(style);
    }


    // Blocks the calling thread for 500 ms, and any interruption is ignored. Calling it on the
    // main thread freezes the UI for that time.
    final void sleepHalfSecond() {
        try {
            Thread.sleep(500);
        } catch(Exception ex) {}
    }


    // "^[1-9]" combined with matches() requires the whole key to be one digit from 1 to 9: "3"
    // passes, "12" does not. A changed type removes byappsID so the next login certificate is
    // requested again.
    private void setMemberType(String cafe24Key) {
        Pattern pn = Pattern.compile("^[1-9]");
        if(!cafe24Key.equals("")&&pn.matcher(cafe24Key).matches()) {
            String tempType = Prefs.getString(getContext(), "mem_type", "");
            if(!cafe24Key.equals(tempType)) {
                Prefs.putString(getContext(), "mem_type", cafe24Key);
                Prefs.remove(getContext(), "byappsID");
            }
        }
    }



    private void closeAllWebviews(String url) {
        Log.d(logTag, "closeAllWebviewActivity:"+url);
        // A non-empty URL is handed to AppUtils.setReturnUrl before every activity on the app's
        // stack finishes.
        if(!url.equals("")) AppUtils.setReturnUrl(url);
        AppUtils.activityStack.finishAll();
    }


    private void closePopup() {
        closeWebview("");
    }

    // In a WebviewActivity with no window.open popup, the activity itself finishes. Otherwise the
    // popup is torn down: its WebView and button are detached, the container is removed and the
    // WebView destroyed, then gopage (if non-empty) loads in this view.
    private void closeWebview(String gopage) {
        if(getContext().getClass().getSimpleName().equals("WebviewActivity")&&!isPopupOpen) {
            WebviewActivity wv = (WebviewActivity)appContext;
            wv.finish();
        } else {
            if(popupContainer!=null&&popupWebView!=null) popupContainer.removeView(popupWebView);
            if(popupContainer!=null&&closeWindowButton!=null) popupContainer.removeView(closeWindowButton);
            if(rootLayout!=null&&popupContainer!=null) rootLayout.removeView(popupContainer);
            if(popupWebView!=null) popupWebView.destroy();
            isPopupOpen = false;
            if(!gopage.equals("")&&gopage!=null) {
                loadPage(gopage);
            }
        }
    }


    // Only a WebviewActivity host is finished. overridePendingTransition right after finish sets
    // the exit animation, sliding down for "up" and right for anything else.
    private void finishWebviewActivity() {
        Log.d(logTag, "close_webview");
        if(getContext().getClass().getSimpleName().equals("WebviewActivity")) {
            ((Activity)getContext()).finish();
            if(transitionType.equals("up")) {
                ((Activity)getContext()).overridePendingTransition(R.anim.scale_up, R.anim.slide_out_down);
            } else {
                ((Activity)getContext()).overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
            }
        }
    }


    // Removes the member id and the shop session keys. Keys written by requestAutoCert such as
    // shop_logout_url and shop_login_cookie, and sns_login_url, are left in place.
    private void clearLoginData() {
        Prefs.remove(getContext(), "byappsID");
        Prefs.remove(getContext(), "shop_key");
        Prefs.remove(getContext(), "shop_token");
        Prefs.remove(getContext(), "shop_phpsessid");
        Prefs.remove(getContext(), "shop_phpsessverify");
        Prefs.remove(getContext(), "shop_host");
        Prefs.remove(getContext(), "shop_client_id");
        Prefs.remove(getContext(), "shop_login_exe");
        Prefs.remove(getContext(), "shop_login_param");
        Prefs.remove(getContext(), "shop_login_key");
    }


    // Greys out the prev/next tab items when the WebView has no history in that direction.
    private void updateNavButtons(Boolean manualLoading) {
        if(hasBottomMenu&&tabMenu!=null) {
            tabMenu.setItemDisabled("prev", !webView.canGoBack());
            tabMenu.setItemDisabled("next", !webView.canGoForward());
        }
    }


    // Queues the URL with DownloadManager into the public Downloads folder under the given
    // filename, with a notification on completion. If queuing throws on Android M or later,
    // storage permissions are requested with code 110 when not granted; when they are already
    // granted, a permission toast is shown.
    private void downloadFile(Uri uri, String filename) {
        try {
            final DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_downloaded), Toast.LENGTH_LONG).show();
        } catch(Exception ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                };

                if (!hasStoragePermissions(perms)) {
                    ActivityCompat.requestPermissions(activity, perms, 110);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_download_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    // Returns false at the first permission that is not granted. Below M, or with a null array, it
    // returns true.
    private boolean hasStoragePermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    // Finishes a page load. It flushes cookies and clears history after a home load. It then ends
    // whichever loading indicator is active, measures the menu if it has not been measured yet,
    // and blanks an error page once.
    final void onPageLoaded() {
        CookieManager.getInstance().flush();
        webView.invalidate();

        if(isHomeLoad) {
            webView.clearHistory();
            if(hasBottomMenu) updateNavButtons(false);
            isHomeLoad = false;
        }
        // Only one indicator is stopped: the refresh spinner first, otherwise the progress bar
        // when one was supplied, otherwise the loading dialog. After a refresh, swipe is disabled
        // again and has to be re-armed.
        if(isRefreshing) {
            isRefreshing = false;
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
            isPullRefreshArmed = false;
        } else if(progressBar!=null) {
            stopProgress();
        } else {
            loadingDialog.dismiss();
        }
        // baseHeight stays at 0 or below until updateBottomMenu sees a non-zero visible frame, so
        // this retries the measurement once the page is up.
        if(hasBottomMenu&&baseHeight<=0) {
            updateBottomMenu();
        }
        if(clearBodyOnLoad) {
            clearBodyOnLoad = false;
            evaluateScript("document.body.innerHTML='';");
        }
    }


    final class JsInterface {
        @JavascriptInterface
        public void callAPI(final String key, final String params) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String tempUrl = "byapps://" + key;

                    if(!params.equals("")&&!params.equals("undefined"))  {
                        tempUrl+= "?" + params;
                    }
                    handleApiUrl(tempUrl);
                }
            });
        }
    }


    // Starts LoginActivity only while the current page belongs to the home domain. The return
    // method goes into a static field on LoginActivity before the start. A popup host adds
    // fromPopview so the login screen knows where it was opened.
    private void goLogin(String returnMethod) {
        String currentUrl = Prefs.getString(getContext(), "homeurl", "");
        String domain = currentUrl.equals("") ? AppUtils.getHomeUrl(getContext()) : currentUrl;
        domain = AppUtils.getDomain(domain);
        if(webView.getUrl().contains(domain)) {
            LoginActivity.returnMethod = returnMethod;
            Intent i = new Intent(getContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            if(getContext().getClass().getSimpleName().equals("WebviewActivity")) i.putExtra("fromPopview" , true);
            getContext().startActivity(i);
        }
    }


    // Posts to check_app_point.php with the device, member and op fields while the loading dialog
    // is shown. A returned "point" replaces the stored count only when it is larger: with 100
    // stored, "80" leaves 100 and "150" stores 150. A non-empty "msg" is shown, as a dialog when
    // msg_pop is "1".
    private void requestAppPoint(final String op, final String ridx) {
        if(!loadingDialog.isShowing()) loadingDialog.show();
        final String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        final String byappsID = Prefs.getString(getContext(), "byappsID", "");
        final String byappsType = Prefs.getString(getContext(), "mem_type", "1");
        final String tempLang = AppUtils.getLanguage(getContext());

        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.apiHost+"/API6.0/check_app_point.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        try {
                            JSONObject jobj = new JSONObject(response);

                            int current_point = Prefs.getInt(getContext(), "apppoint", 0);
                            if (jobj.has("point")&&current_point<Integer.parseInt(jobj.getString("point"))) {
                                Prefs.putInt(getContext(), "apppoint", Integer.parseInt(jobj.getString("point")));
                            }
                            if (jobj.has("msg")&&!jobj.getString("msg").equals("")) {
                                boolean showPop = jobj.has("msg_pop")&&jobj.getString("msg_pop").equals("1");
                                showMessage(jobj.getString("msg"), showPop);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this on its network thread. The Set-Cookie header is saved as the
                // session "cookie", which getHeaders sends back, so the calls share one server
                // session.
                final String key = "Set-Cookie";
                String cookie = response.headers.get(key);
                AppUtils.putSessionValue(getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                // ridx is empty for attendance checks. setAppPoint passes its number here with op
                // "custom".
                params.put("app_id", "example_app");
                params.put("app_uid", tempUuid);
                params.put("app_os", "android");
                params.put("app_lang", tempLang);
                params.put("app_ver", AppUtils.getAppVersion(getContext()));
                params.put("mem_id", byappsID);
                params.put("mem_type", byappsType);
                params.put("op", op);
                params.put("ridx", ridx);
                return params;
            }
        };
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(sr);
    }


    // Stores today's date under notToday. The appBanner command skips its banner while that value
    // equals today.
    private void saveNotTodayDate() {
        String date = AppUtils.getToday();
        Prefs.putString(getContext(), "notToday", date);
    }


    private void saveNotTodayRetarget() {
        String date = AppUtils.getToday();
        Prefs.putString(getContext(), "notToday_rp", date);
    }


    // Launches WebviewActivity with the display options as extras. isApi is forced to true for the
    // news, coupon, reward and retarget-cart API pages even when the caller passed false.
    private void openWebviewActivity(String url, String title, boolean isApi, String ani, boolean isTopbar, boolean isBottom, boolean isSettings) {
        if(!isApi) isApi = url.contains("/API6.0/news_feed.php")||url.contains("/API6.0/app_coupon.php")||url.contains("/API6.0/reward_list.php")||url.contains("/API6.0/app_retarget_cart.php");
        Intent i = new Intent(getContext(), WebviewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("isApi", isApi);
        i.putExtra("isTopbar", isTopbar);
        i.putExtra("isBottom", isBottom);
        i.putExtra("title", title);
        i.putExtra("url", url);
        i.putExtra("fromSettings" , isSettings);
        i.putExtra("ani", ani);
        getContext().startActivity(i);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }


    private void openUrl(String url, String title) {
        if (url.contains("byapps://")) {
            if(url.startsWith("byapps://js_")) {
                evaluateScript(url.replaceFirst("byapps://js_",""));
                return;
            }
            url = url.replaceFirst("byapps://", "http://");
        } else {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                openWebviewActivity(url, title, false, "side", true, true, false);
                return;
            } else if (url.equals("naverlive")) {
                if(Build.VERSION.SDK_INT>=26) {
                    String urlTmp = "https://shoppinglive.naver.com/externals/byapps/channels/"+Prefs.getString(getContext(), "channel_id","");

                    Intent i = new Intent(getContext(), ShoppingLive.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    i.putExtra("isApi", false);
                    i.putExtra("isTopbar", false);
                    i.putExtra("title", "네이버");
                    i.putExtra("url", urlTmp);
                    i.putExtra("fromSettings", false);
                    i.putExtra("ani", "side");
                    getContext().startActivity(i);
                    ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_msg_issue_fail), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
        loadPage(url);
    }


    // Opens the URL as a separate WebviewActivity with the API layout, an upward transition and no
    // bars, after resetting loginCancelled.
    private void openPopupWebview(String url) {
        loginCancelled = false;
        openWebviewActivity(url, "", true, "up", false, false, false);
    }


    // Returns the cookie header string for the domain of the current page. CookieManager returns
    // null when none are set, so callers check for null and empty.
    private String getCookie(){
        String url = webView.getUrl();
        String domain = AppUtils.getDomain(url);
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(domain);
    }


    // Ticks every 10 ms. It gains 1 while below the WebView's reported progress and 0.2 otherwise,
    // so the bar keeps creeping forward. Example: with the target stuck at 40, the bar reaches 40
    // after 40 ticks and 100 after 300 more, about 3.4 s in total, then stops itself.
    private void updateProgress() {
        progressValue = (float) (progressValue + (progressTarget>progressValue ? 1.0 : 0.2));
        progressBar.setProgress((int)progressValue);
        if(progressValue>=100) stopProgress();
    }


    private void stopProgress() {
        if(progressTask!=null) {
            progressTask.cancel();
        }
        if(progressTimer!=null) progressTimer.cancel();
        progressBar.setVisibility(View.GONE);
    }


    // The bar becomes visible only when the app_loading_bar preference is "Y", but the ticker
    // restarts from 0 either way. Any earlier timer is cancelled first so two tickers never race.
    // The Timer thread posts each tick to the main-thread handler, because views must be touched
    // on the UI thread.
    final void startProgress() {
        if(Prefs.getString(getContext(), "app_loading_bar", "N").equals("Y")) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressTarget = 0;
        progressValue = 0;
        if(progressTask!=null) {
            progressTask.cancel();
        }
        if(progressTimer!=null) progressTimer.cancel();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        };

        progressTimer = new Timer();
        progressTimer.schedule(progressTask, 0, 10);
    }


    // Calls the page callback with eight arguments: uid, push flag, retarget flag, lock flag, app
    // id, member id, member type and ad id. The same script_api or API-host gate as the other
    // device queries applies.
    private void sendUidToPage(String callBack) {
        String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        boolean tempPush = Prefs.getBoolean(getContext(), "pushEnable", false);
        boolean tempNews = Prefs.getBoolean(getContext(), "ps_retarget", false);
        boolean tempLock = Prefs.getBoolean(getContext(), "lockEnable", false);
        String byappsID = Prefs.getString(getContext(), "byappsID", "");
        String mem_type = Prefs.getString(getContext(), "mem_type", "1");
        String gaid = Prefs.getString(getContext(), "app_gaid", "");
        String useApi = Prefs.getString(getContext(), "script_api", "N");
        String adsPrevent = Prefs.getString(getContext(), "adid_prevent", "N");
        tempPush = tempPush ? AppUtils.isNotificationEnabled(getContext(), "message") : tempPush;
        tempNews = tempNews ? AppUtils.isNotificationEnabled(getContext(), "retarget") : tempNews;
        String adId = "";
        if(!adsPrevent.equals("Y")) adId = gaid;
        if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
            evaluateScript(callBack + "('" + tempUuid + "'," + tempPush + "," + tempNews + "," + tempLock + ",'example_app','" + byappsID + "','" + mem_type + "','" + adId + "');");
        }
    }


    private void finishApp() {
        ActivityCompat.finishAffinity(activity);
    }



    // Banners are found by the "ban"+id tag set in showPopup. An unknown id removes nothing.
    private void removeBanner(String id) {
        RelativeLayout tempView = (RelativeLayout) rootLayout.findViewWithTag("ban" + id);
        if (null != tempView) rootLayout.removeView(tempView);
    }



    // The argument is "|"-separated entries whose text before ":" is a product id. "P1:x|P2|:y"
    // deletes P1 and P2, while ":y" is skipped because its id part is empty.
    private void deleteRetargetProducts(String jsonStr) {
        if(!jsonStr.equals("")) {
            String[] idList = jsonStr.split(Pattern.quote("|"));
            for (int i = 0; i < idList.length; i++) {
                Log.d(logTag, "retarget_del:"+idList[i]);
                if(!idList[i].equals("")) {
                    String[] item = idList[i].split(Pattern.quote(":"));
                    if(!item[0].equals("")) AppUtils.retargetManager.deleteProduct(item[0]);
                }
            }
        }
    }



    // WebViewClient used for window.open popups. It reports load errors, asks about SSL errors,
    // and routes non-web schemes to other apps or to handleApiUrl.
    public class UrlWebViewClient extends WebViewClient {

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are reported. Codes 404 and -2 also mark the page to be
            // blanked once it finishes.
            if (request.isForMainFrame()) {
                if(error.getErrorCode()==404||error.getErrorCode()==-2) {
                    clearBodyOnLoad = true;
                }
                showMessage(getContext().getString(R.string.network_error)+ "\n[error code:"+error.getErrorCode()+"]", false);
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback marks every code except 404 for blanking. It appends the current
            // URL to the toast.
            if(errorCode!=404) {
                clearBodyOnLoad = true;
            }
            showMessage(getContext().getString(R.string.network_error)+ "\n[error code:"+errorCode+"]"+webView.getUrl(), false);
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == -2) {
                    clearBodyOnLoad = true;
                }
                showMessage(getContext().getString(R.string.network_error) + "\n[error code:" + errorResponse.getStatusCode() + "]", false);
            }
        }


        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // The prompt appears only when the http_block preference is "Y" and no alert dialog is
            // showing. Yes proceeds and No cancels. In every other case the method returns without
            // calling the handler or the superclass.
            if (handler != null&&(alertDialog==null||(alertDialog!=null&&!alertDialog.isShowing()))&&Prefs.getString(appContext, "http_block", "N").equals("Y")) {
                alertDialog = new AppDialog(getContext(),
                        getContext().getString(R.string.app_name),
                        String.format(getContext().getString(R.string.ssl_error), AppUtils.getHomeUrl(getContext())),
                        Gravity.CENTER,
                        getContext().getString(android.R.string.yes),
                        getContext().getString(android.R.string.no),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handler.proceed();
                                alertDialog.dismiss();
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handler.cancel();
                                alertDialog.dismiss();
                            }
                        }
                );
                alertDialog.show();
                return;
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.writeLog(logTag+":shouldOverrideUrlLoading:" + url);
            System.out.println(logTag+":shouldOverrideUrlLoading:" + url+"//");

            // Any URL containing ".mp4" is also handed to an external video player, and the
            // superclass result is still returned.
            if (url.contains(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                getContext().startActivity(intent);
                return super.shouldOverrideUrlLoading(view, url);
            }

            if(url.startsWith("about:")) {
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {

                // Example: cookies "a=1; login_id=u1; b=2" split to "u1; b=2" and then "u1", which
                // passes the id pattern and triggers requestCert("u1"). When login_id is the last
                // cookie there is no "; " after it, so no request is sent, but the flag is still
                // cleared.
                if(checkLoginCookie) {
                    String cookies = getCookie();
                    if (cookies != null&&!cookies.equals("")) {
                        if(cookies.contains("login_id=")) {
                            String[] parts = cookies.split("login_id=");
                            if (parts.length == 2) {
                                String[] values = parts[1].split("; ");
                                Pattern pn = Pattern.compile("^[a-zA-Z0-9_@.]*$");
                                if (values.length > 1 && !values[0].equals("") && pn.matcher(values[0]).matches()) {
                                    requestCert(values[0]);
                                }
                                checkLoginCookie = false;
                            }
                        }
                    }
                } else if(url.equals("")&&!checkLoginCookie) {
                    checkLoginCookie = true;
                } else if(url.contains("byapps_retarget_service")) {
                    String cookies = getCookie();
                    if (cookies != null&&!cookies.equals("")) {
                        if(!cookies.contains("bars_rcode=")) {
                            String domain = AppUtils.getDomain(url);
                            String rcode = AppUtils.getQueryParameter(url, "byapps_no");
                            String expires = AppUtils.getCookieExpires(604800);
                            CookieManager.getInstance().setCookie(domain, "bars_rcode="+rcode+"; expires="+expires);
                            CookieManager.getInstance().flush();
                        }
                    }
                } else {
                    // With shop login enabled, reaching the stored logout URL clears the saved
                    // login data.
                    if(AppUtils.isShopLoginEnabled(getContext())) {
                        String logoutUrl = Prefs.getString(getContext(), "shop_logout_url", "");
                        if (!logoutUrl.equals("") && url.contains(logoutUrl)) {
                            clearLoginData();
                        }

                    }
                }

                // On the order result page the order id is read from the configured query key. A
                // new id sends one order_loss stat 2.5 s later; the same id seen again is ignored
                // through lastOrderId.
                if(!orderResultPath.equals("")&&url.contains(orderResultPath)) {
                    final String orderId = AppUtils.getQueryParameter(url, orderIdParam);
                    if(!orderId.equals("")&&!lastOrderId.equals(orderId)) {
                        final String orderLossJson = "{\"op\":\"order_loss\",\"order_id\":\"" + orderId + "\"}";
                        lastOrderId = orderId;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendStat(orderLossJson);
                            }
                        }, 2500);
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            } else if (url.startsWith("intent:")) {
                try {
                    String packageName = "";
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        packageName = intent.getPackage();
                        // Some chat and story link URLs carry no package, so one is filled in from
                        // hard-coded names found in the URL.
                        if(packageName==null||packageName.equals("")) {
                            if (url.contains("com.kakao.talk")) packageName = "com.kakao.talk";
                            if (url.contains("intent:kakaolink://")) packageName = "com.kakao.talk";
                            if (url.contains("intent:storylink://")) packageName = "com.kakao.story";
                            if (url.contains("kakaobizchat")) packageName = "com.kakao.talk";
                        }

                        // An installed target app is launched and the WebView stops. An app that
                        // is not installed throws NameNotFoundException, which falls through to
                        // the fallback steps below.
                        if(getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)!=null) {
                            ((Activity) getContext()).startActivity(intent);
                            return true;
                        }
                    } catch(PackageManager.NameNotFoundException ex) {}

                    // Fallback order: the browser_fallback_url extra loads in the WebView,
                    // otherwise the store page opens for the package, otherwise an error toast is
                    // shown.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                    } else if(packageName!=null&&!packageName.equals("")) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                        getContext().startActivity(marketIntent);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.intent_scheme_type_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (URISyntaxException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.intent_scheme_type_error), Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (url.startsWith("ispmobile://")) {
                boolean ispInstalled = isPackageInstalled("kvp.jjy.MispAndroid320");
                if (!ispInstalled) {
                    showMessage("ISP 설치가 필요합니다.", true);
                    return true;
                } else {
                    boolean backAction = true;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());

                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        backAction = false;
                    }
                    return backAction;
                }
            } else if (url.startsWith("paypin://")) {
                boolean pInstalled = isPackageInstalled("com.skp.android.paypin");
                if (!pInstalled) {
                    showMessage("PAYPIN 설치가 필요합니다.", true);
                    return true;
                } else {
                    boolean backAction = true;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());

                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        backAction = false;
                    }
                    return backAction;
                }
            } else if (url.startsWith("byapps://")) {
                handleApiUrl(url);
                return true;
            } else if (url.startsWith("kakaolink://")) {
                boolean appInstalled = isPackageInstalled("com.kakao.talk");
                if (appInstalled) {
                    boolean backAction = true;

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());

                    try {
                        getContext().startActivity(intent);
                        ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    } catch (ActivityNotFoundException e) {
                        backAction = false;
                    }
                    return backAction;
                } else {
                    String packageName = "com.kakao.talk";
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                    getContext().startActivity(marketIntent);
                    return true;
                }
            } else if (url.startsWith("storylink://")) {
                boolean appInstalled = isPackageInstalled("com.kakao.story");
                if (appInstalled) {
                    boolean backAction = true;

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());

                    try {
                        getContext().startActivity(intent);
                        ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    } catch (ActivityNotFoundException e) {
                        backAction = false;
                    }
                    return backAction;
                } else {
                    String packageName = "com.kakao.story";
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                    getContext().startActivity(marketIntent);
                    return true;
                }
            } else if (url.startsWith("sms:")) {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(smsIntent);
                return true;
            } else if (url.startsWith("tel:")) {
                Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(telIntent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse(url));
                getContext().startActivity(emailIntent);
                return true;
            } else if (url.startsWith("geo:")) {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(mapIntent);
                return true;
            } else {
                try {
                    Intent otherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(otherIntent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    showMessage("해당 앱이 설치되지 않았습니다.", false);
                    return true;
                }
            }
        }
    }


    // The host activity forwards its results here. Code 1 answers the single-file callback,
    // ChooserHelper.REQUEST_CODE goes to that helper, 2 answers onShowFileChooser, and 1001 shows
    // the push agree dialog again.
    public void onActivityResultHandler (int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "requestCode:" + requestCode + "/resultCode:" + resultCode);
        if (requestCode == 1) {
            if (null == fileChooserCallback) return;
            // A cancelled result or missing data delivers null, which releases the page's pending
            // file input.
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        } else if (requestCode == ChooserHelper.REQUEST_CODE) {
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            ChooserHelper chooserHelper = ChooserHelper.getInstance(activity, webView);
            chooserHelper.onChooserResult(result);
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (filePathCallback == null) return;
                // A camera capture written to EXTRA_OUTPUT may return no data, so the stored photo
                // Uri stands in for it.
                if(data==null) data = new Intent();
                if(data.getData()==null) data.setData(outputUri);

                // Multiple selection arrives as ClipData. All items are passed in order; for
                // example, two picked images give a two-element array.
                if(data!=null&&data.getClipData()!=null) {
                    int count = data.getClipData().getItemCount();
                    int currentItem = 0;
                    Uri[] results = new Uri[count];
                    while (currentItem < count) {
                        Uri fileUri = data.getClipData().getItemAt(currentItem).getUri();
                        results[currentItem] = fileUri;
                        currentItem = currentItem + 1;
                    }
                    filePathCallback.onReceiveValue(results);
                } else if (data.getData() != null) {
                    filePathCallback.onReceiveValue(new Uri[]{data.getData()});
                }
                filePathCallback = null;

                // Capture targets that exist but are empty, because the camera was offered but not
                // used, are deleted so no zero-byte files are left in Pictures.
                if(photoFile!=null&&photoFile.exists()&&photoFile.length()==0) {
                    photoFile.delete();
                }
                if(videoFile!=null&&videoFile.exists()&&videoFile.length()==0) {
                    videoFile.delete();
                }
            } else {
                if(photoFile!=null&&photoFile.exists()&&photoFile.length()==0) {
                    photoFile.delete();
                }
                if(videoFile!=null&&videoFile.exists()&&videoFile.length()==0) {
                    videoFile.delete();
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
            }
        } else if (requestCode == 1001) {
            showPushAgreeDialog();
        }
    }


    // Code 111 comes from onShowFileChooser. When granted it opens the chooser in single-select
    // mode, because the original multiple flag is not kept. Code 1002 answers the stored
    // geolocation prompt and lets it remember the answer.
    public void onPermissionResultHandler(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileChooser(false);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_filechoose_disable), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1002: {
                if (geoCallback != null) {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        geoCallback.invoke(geoOrigin, true, true);
                    } else {
                        geoCallback.invoke(geoOrigin, false, true);
                    }
                }
            }
        }
    }


    // Adds a "save image" item (id 765) when an image or image link is long-pressed. The item
    // downloads the hit URL under its last path segment, or shows a toast if the URL is not valid.
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        final WebView.HitTestResult hitTestResult = getHitTestResult();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String url = hitTestResult.getExtra();
                if(URLUtil.isValidUrl(url)) {
                    Uri source = Uri.parse(url);
                    String filename = source.getLastPathSegment();
                    downloadFile(source, filename);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        };

        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            menu.setHeaderTitle(R.string.app_name);
            menu.add(0, 765, 0, getContext().getString(R.string.contextmenu_save_image)).setOnMenuItemClickListener(handler);
        }
    }


    // Tells the fragment whether the horizontal scroll hit an edge.
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if(mainFragment!=null) mainFragment.notifyMainActivity(clampedX);
    }


    // Lets WebView handle the event first, resets the fragment's state on ACTION_DOWN, and returns
    // true so the event counts as consumed.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(mainFragment!=null) mainFragment.notifyMainActivity(false);
                break;
        }
        return true;
    }


    // Must be called before initialize, because initialize reads mainFragment to choose the
    // activity.
    public void setFragmentMain(FragmentMain fm) {
        mainFragment = fm;
    }


    // Measures the space above the bottom menu, restores the menu's position, and wires its style
    // and click handler. baseHeight = frame bottom - (menu height + frame top). For example, 2000
    // - (180 + 75) = 1745.
    public void updateBottomMenu() {
        if(hasBottomMenu) {
            int savedHeight = Prefs.getInt(getContext(), "WH", 0);
            int savedWidth = Prefs.getInt(getContext(), "WW", 0);
            Rect r = new Rect();
            getRootView().getWindowVisibleDisplayFrame(r);
            int screenHeight = r.bottom;
            if (screenHeight > 0) {
                int currentWidth = r.width();
                if(!ignoreViewportHeight) {
                    // reuse the stored height unless the screen size has changed
                    if (savedHeight > screenHeight + 200 && savedWidth == currentWidth) {
                        // Example: stored WH 2300 against a frame bottom of 2000, with the same
                        // width, keeps 2300, because 2300 > 2000 + 200. A width change, which
                        // means rotation or resizing, stores the new size instead.
                        screenHeight = savedHeight;
                    } else {
                        Prefs.putInt(getContext(), "WH", screenHeight);
                        Prefs.putInt(getContext(), "WW", currentWidth);
                    }
                }
                availableHeight = baseHeight = (screenHeight - (bottomMenuHeight+r.top));
                // The 100 ms delay lets the new measurements apply before resizing. A menu left
                // "down" is slid back up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustWebViewHeight();
                        tabMenu.requestLayout();
                        if(menuMoveState.equals("down")) {
                            menuMoveState = "up";
                            animateBottomMenu();
                        }
                    }
                }, 100);
            }
            tabMenu.setStyle(tabStyle);
            // The listener is set again on every call, replacing the previous one, and sends taps
            // to handleTabMenu.
            tabMenu.setOnItemClickListener(new TabMenu.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position, String key, String url) {
                    handleTabMenu(key, url, position);
                }
            });

            ((MainActivity)MainActivity.appContext).updateBadges();
        } else {
            tabMenu.setVisibility(GONE);
        }
    }


    // Runs script on the UI thread and discards the result. Callers build the script by
    // concatenating callback names and quoted values.
    public void evaluateScript(final String js) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run () {
                webView.evaluateJavascript(js, null);
            }
        });
    }


    // Posts the decoded credentials to login_cert_self.php with app_op "auto_cert". On code "1" it
    // stores the member id and points, stores the shop_login_key, and stores the password
    // encrypted with that key as shop_key. It also copies optional login fields into shop_*
    // preferences. "msg" is shown whenever it is non-empty.
    private void requestAutoCert(String id, String pw, String type) {
        final String byappsID = id;
        final String byappsPW = pw;
        final String byappsType = type;
        final String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        final String tempLang = AppUtils.getLanguage(getContext());

        // The parameter map is built once before the request and captured, so getParams sends
        // exactly these values.
        Map<String, String> params = new HashMap<String, String>();
        String tagPrefix1 = "app";

        params.put(tagPrefix1+"_op", "auto_cert");
        params.put(tagPrefix1+"_id", "example_app");
        params.put(tagPrefix1+"_uid", tempUuid);
        params.put(tagPrefix1+"_os", "android");
        params.put(tagPrefix1+"_lang", tempLang);
        params.put("byapps_ver", "6.0");
        params.put(tagPrefix1+"_ver", AppUtils.getAppVersion(getContext()));
        params.put("mem_id", byappsID);
        params.put("mem_type", byappsType);

        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.apiHost+"/API6.0/login_cert_self.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        try {
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
                            JSONObject jobj = jsonArray.getJSONObject(0);
                            String value = "";

                            if (jobj.getString("code").equals("1")) {
                                Prefs.putString(getContext(), "byappsID", byappsID);
                                Prefs.putInt(getContext(), "apppoint", Integer.parseInt(jobj.getString("app_point")));
                                value = jobj.has("shop_login_key") ? jobj.getString("shop_login_key") : "";
                                if (!value.equals("")) {
                                    Prefs.putString(getContext(), "shop_login_key", value);

                                    try {
                                        // The password is stored only in encrypted form. If
                                        // encryption throws, shop_key is left unchanged.
                                        value = AppUtils.encrypt(byappsPW, value);
                                        Prefs.putString(getContext(), "shop_key", value);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // value holds the target preference name or "" in this chain. For
                                // example, a response with "login_host" writes it under
                                // "shop_host", and an absent key writes nothing.
                                value = jobj.has("login_host") ? "shop_host" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("login_host"));
                                value = jobj.has("client_id") ? "shop_client_id" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("client_id"));
                                value = jobj.has("login_exe") ? "shop_login_exe" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("login_exe"));
                                value = jobj.has("logout_url") ? "shop_logout_url" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("logout_url"));
                                value = jobj.has("login_param") ? "shop_login_param" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("login_param"));
                                value = jobj.has("login_cookie") ? "shop_login_cookie" : "";
                                if (!value.equals("")) Prefs.putString(getContext(), value, jobj.getString("login_cookie"));
                            }
                            if (!jobj.getString("msg").equals("")) {
                                boolean showPop = jobj.has("msg_pop")&&jobj.getString("msg_pop").equals("1");
                                showMessage(jobj.getString("msg"), showPop);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                final String key = "Set-Cookie";
                String cookie = response.headers.get(key);
                AppUtils.putSessionValue(getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                return params;
            }
        };
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(sr);
    }


    // Same endpoint with app_op "cert" and no password. On code "1" it stores the member id and
    // points, and writes sns_login_url, using "" when the field is absent so an old value is
    // overwritten.
    private void requestCert(String id) {
        final String byappsID = id;
        final String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        final String byappsType = Prefs.getString(getContext(), "mem_type", "1");
        final String tempLang = AppUtils.getLanguage(getContext());

        Map<String, String> params = new HashMap<String, String>();
        String tagPrefix1 = "app";

        params.put(tagPrefix1+"_op", "cert");
        params.put(tagPrefix1+"_id", "example_app");
        params.put(tagPrefix1+"_uid", tempUuid);
        params.put(tagPrefix1+"_os", "android");
        params.put(tagPrefix1+"_lang", tempLang);
        params.put(tagPrefix1+"_ver", AppUtils.getAppVersion(getContext()));
        params.put("mem_id", byappsID);
        params.put("mem_type", byappsType);

        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.apiHost+"/API6.0/login_cert_self.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        try {
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
                            JSONObject jobj = jsonArray.getJSONObject(0);
                            String value = "";

                            if (jobj.getString("code").equals("1")) {
                                Prefs.putString(getContext(), "byappsID", byappsID);
                                Prefs.putInt(getContext(), "apppoint", Integer.parseInt(jobj.getString("app_point")));
                                value = jobj.has("sns_login_url") ? "sns_login_url" : "";
                                if(value.equals("sns_login_url")) {
                                    value = jobj.getString("sns_login_url");
                                } else {
                                    value = "";
                                }
                                Prefs.putString(getContext(), "sns_login_url", value);
                            }
                            if (!jobj.getString("msg").equals("")) {
                                boolean showPop = jobj.has("msg_pop")&&jobj.getString("msg_pop").equals("1");
                                showMessage(jobj.getString("msg"), showPop);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                final String key = "Set-Cookie";
                String cookie = response.headers.get(key);
                AppUtils.putSessionValue(getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                return params;
            }
        };
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(sr);
    }


    // Decodes the JSON argument. When it names a non-empty "api" URL and op "jsi", the whole
    // decoded string is forwarded to that URL. Other payloads are ignored.
    private void handleOpenApi(String jsonStr) {
        try {
            jsonStr = URLDecoder.decode(jsonStr, "utf-8");
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject.has("api")&&!jsonObject.getString("api").equals("")) {
                    if(jsonObject.has("op")&&jsonObject.getString("op").equals("jsi")) {
                        sendJsiApi(jsonStr, jsonObject.getString("api"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {}
    }


    // Posts the JSON as app_data, with device fields, to the URL supplied by the page. It is gated
    // like the device queries. A code "1" reply shows its message; failures are silent.
    private void sendJsiApi(String jsonStr, String url) {
        final String jsonStrTmp = jsonStr;
        final String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        final String tempLang = AppUtils.getLanguage(getContext());
        String useApi = Prefs.getString(getContext(), "script_api", "N");
        if(useApi.equals("Y")||webView.getUrl().startsWith(AppConfig.apiHost)) {
            StringRequest sr = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.equals("")) {
                                try {
                                    JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
                                    JSONObject jobj = jsonArray.getJSONObject(0);
                                    if (jobj.getString("code").equals("1")) {
                                        if (!jobj.getString("msg").equals("")) {
                                            boolean showPop = jobj.has("msg_pop") && jobj.getString("msg_pop").equals("1");
                                            showMessage(jobj.getString("msg"), showPop);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    final String key = "Set-Cookie";
                    String cookie = response.headers.get(key);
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
                    params.put("app_id", "example_app");
                    params.put("app_uid", tempUuid);
                    params.put("app_lang", tempLang);
                    params.put("app_os", "android");
                    params.put("app_ver", AppUtils.getAppVersion(getContext()));
                    params.put("app_data", jsonStrTmp);
                    return params;
                }
            };
            RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(sr);
        }
    }


    // Without a stored byappsID it shows the login guide. Otherwise the digits go to the point
    // server as ridx with op "custom".
    private void setAppPoint(String jsonStr) {
        if(Prefs.getString(getContext(), "byappsID", "").equals("")) {
            showLoginGuide();
        } else {
            requestAppPoint("custom", jsonStr);
        }
    }


    private void setProductJsonData(String jsonStr) {
        Log.d(logTag, "setProductJsonData:"+jsonStr);
        if(!jsonStr.equals("")){
            AppUtils.retargetManager.saveProduct(jsonStr);
        }
    }


    // Works as a two-step gesture. With pull-to-refresh configured and the page at the top, the
    // first downward swipe only arms, and the second enables the refresh layout and shows a hint.
    // Any other swipe, or a scrolled page, disarms and disables it again.
    private void setSwipeRefresh(TouchSwipeLayout.SwipeDirection direction) {
        if(AppConfig.pullToRefresh&&direction == TouchSwipeLayout.SwipeDirection.down&&webView.getScrollY()<=0) {
            if(!isPullRefreshArmed) {
                isPullRefreshArmed = true;
            } else {
                swipeRefresh.setEnabled(true);
                Toast.makeText(getContext(), getContext().getString(R.string.pull_down), Toast.LENGTH_SHORT).show();
            }
        } else {
            isPullRefreshArmed = false;
            swipeRefresh.setEnabled(false);
        }
    }


    // Optionally strips the WebView markers, then appends the app markers, each only if it is not
    // already there, so repeated calls do not duplicate them. Example with wvMark false: "(Linux;
    // Android 12; wv) ... Version/4.0 Chrome/…" loses "; wv" and "Version/" before " AppLang/ko
    // Byapps/6.0 AppVer/…" is added.
    private void setUserAgent(boolean wvMark) {
        String currentUserAgent = webView.getSettings().getUserAgentString();
        if(!wvMark) {
            currentUserAgent = currentUserAgent.replace("; wv", "");
            // This second replace removes every remaining "wv" substring, not only the token.
            currentUserAgent = currentUserAgent.replace("wv", "");
            currentUserAgent = currentUserAgent.replace("Version/", "");
        }
        if(!currentUserAgent.contains("Byapps")) {
            String appLang = AppUtils.getLanguage(getContext());
            currentUserAgent = currentUserAgent+" AppLang/"+appLang+" Byapps/6.0 AppVer/"+AppUtils.getAppVersion(getContext());
        }
        if(!AppConfig.buildType.equals("RELEASE")&&!currentUserAgent.contains("AppDev")) currentUserAgent +=" AppDev/"+AppConfig.buildType;
        // The ByappsWebView marker is added only when the host is MainActivity. The uuid is
        // appended only when the uuid_enable preference is "Y".
        if(getContext().getClass().getSimpleName().equals("MainActivity")&&!currentUserAgent.contains("ByappsWebView")) currentUserAgent +=" ByappsWebView";
        String uuidEnable = Prefs.getString(appContext,"uuid_enable","");
        if(uuidEnable.equals("Y")&&!currentUserAgent.contains("xuuid")) currentUserAgent +=" xuuid:"+AppUtils.getUuid(appContext);

        webView.getSettings().setUserAgentString(currentUserAgent);
    }


    // Sends one stat payload to app_common_stat.php with device and member fields and the session
    // tracks. An empty or repeated payload is dropped.
    private void sendStat(String statData) {
        if (statData.equals("")||statData.equals(lastStatData)) return;
        // Example: with lastOrderId "O1", a payload containing O1 is dropped when the previous
        // payload also contained O1, so one order is not counted twice.
        if (!lastOrderId.equals("")&&statData.contains(lastOrderId)&&lastStatData.contains(lastOrderId)) return;

        try {
            // A payload with prdno removes those products from the retarget list before sending.
            // Invalid JSON is still sent.
            JSONObject jObj = new JSONObject(statData);
            if (jObj.has("prdno")) {
                deleteRetargetProducts(jObj.getString("prdno"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lastStatData = statData;
        String appUid = Prefs.getString(getContext(), "app_uid", "");
        String byappsID = Prefs.getString(getContext(), "byappsID", "");
        String byappsType = Prefs.getString(getContext(), "mem_type", "1");
        // Reads sessionTag from the Application through activity, so initialize must have set
        // activity.
        String tracks = ((ByappsApplication) activity.getApplication()).sessionTag;
        String tempLang = AppUtils.getLanguage(getContext());

        Map<String, String> params = new HashMap<String, String>();
        String tagPrefix1 = "app";

        params.put(tagPrefix1+"_id", "example_app");
        params.put(tagPrefix1+"_uid", appUid);
        params.put(tagPrefix1+"_lang", tempLang);
        params.put(tagPrefix1+"_os", "android");
        params.put(tagPrefix1+"_ver", AppUtils.getAppVersion(getContext()));
        params.put("mem_id", byappsID);
        params.put("mem_type", byappsType);
        params.put("tracks", tracks);
        params.put("stat_data", statData);

        StringRequest sr = new StringRequest(Request.Method.POST,
                AppConfig.apiHost+"/API6.0/app_common_stat.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {

                            try {
                                JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
                                JSONObject jobj = jsonArray.getJSONObject(0);
                                if (jobj.getString("code").equals("1")) {
                                    if (!jobj.getString("msg").equals("")) {
                                        boolean showPop = jobj.has("msg_pop")&&jobj.getString("msg_pop").equals("1");
                                        showMessage(jobj.getString("msg"), showPop);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                final String key = "Set-Cookie";
                String cookie = response.headers.get(key);
                AppUtils.putSessionValue(getContext(), "cookie", cookie);
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(!AppUtils.getSessionValue(getContext(), "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getSessionValue(getContext(), "cookie"));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                return params;
            }
        };
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(sr);
    }


    // Example: availableHeight 1745 with topOffset 0 makes swipeRefresh 1745 px tall.
    private void adjustWebViewHeight() {
        swipeRefresh.getLayoutParams().height = (int) availableHeight - topOffset;
        swipeRefresh.requestLayout();
    }


    // Builds the tracking script. It starts with a barsQ stub: window.barsQ is created if absent,
    // and barsQ('k','v') sets barsQ.k = 'v'. Then come config calls for uuid, the retarget flag
    // (rtsc) and the auto-login flag (alsc). A release build with stored inject_js_set appends
    // that script directly. Otherwise it appends a loader that adds the script from
    // injectScriptPath.
    final void buildInjectedScript() {
        final List<String> urlList = new ArrayList<String>();
        final String tempUuid = Prefs.getString(getContext(), "app_uid", "");
        final String rtsc = Prefs.getString(getContext(), "retarget", "").equals("Y") ? "Y" : "N";
        String jsConfig = Prefs.getString(getContext(), "inject_js_set", "");
        String alsc;

        if(AppUtils.isShopLoginEnabled(getContext())) {
            // alsc is "Y" only when shop login is enabled and both byappsID and shop_key are
            // stored.
            alsc = Prefs.getString(getContext(), "byappsID", "").equals("")||Prefs.getString(getContext(), "shop_key", "").equals("") ? "N":"Y";
        } else {
            alsc = "N";
        }

        if(!jsConfig.equals("")&&AppConfig.buildType.equals("RELEASE")) {
            injectedScript = "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d}})(window,document,'script','barsQ');barsQ('caid','example_app');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','"+tempUuid+"');barsQ('rtsc','"+rtsc+"');barsQ('alsc','"+alsc+"');barsQ('os','android');"+jsConfig;
        } else {

            String tempLang = AppUtils.getLanguage(appContext);
            String tempVer = AppUtils.getAppVersion(appContext);
            String tempDev = AppConfig.buildType;

            String jurl = AppConfig.apiHost+AppConfig.injectScriptPath+"?"+"app_id=example_app"+"&app_uid="+tempUuid+"&app_os=android&app_lang="+tempLang+"&app_ver="+tempVer+"&app_dev="+tempDev;
            Log.d(logTag, "JURL:"+jurl);
            urlList.add(jurl);

            // The loader polls every 100 ms until document.body exists, appends one async script
            // per URL in ij, and clears the interval after the first append.
            injectedScript =
                    "(function(b,a,r,s){b[s]=b[s]||function(c,d){b[s][c]=d};})(window,document,'script','barsQ');\n"
                            + "barsQ('caid','example_app');barsQ('cdid','app');barsQ('cuid','');barsQ('uuid','"+tempUuid+"');barsQ('rtsc','"+rtsc+"');barsQ('alsc','"+alsc+"');barsQ('os','android');\n"
                            + "var ij=['" + TextUtils.join("','", urlList) + "'];\n"
                            + "var tm=setInterval(function(){\n"
                            + "        if (document.body!=null){\n"
                            + "            for(var i=0;i<ij.length;i++){\n"
                            + "                var aa=document.createElement('script');\n"
                            + "                aa.type='text/javascript';\n"
                            + "                aa.async=true;aa.defer=true;\n"
                            + "                aa.charset='utf-8';\n"
                            + "                aa.src=ij[i];\n"
                            + "                document.body.appendChild(aa); \n"
                            + "                clearInterval(tm);\n"
                            + "            }\n"
                            + "        }\n"
                            + "    },100);";
        }
    }


    // Creates the hidden preload WebView inside rootLayout with JavaScript, DOM storage and the
    // main user agent. Alerts are confirmed and confirms are cancelled automatically, so a page
    // nobody sees never waits on a dialog. Third-party cookies are allowed for it.
    private void setupPreloadWebView() {

        preloadWebView = new WebView(getContext());
        rootLayout.addView(preloadWebView);

        preloadWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        preloadWebView.getSettings().setJavaScriptEnabled(true);
        preloadWebView.getSettings().setBuiltInZoomControls(true);
        preloadWebView.getSettings().setDisplayZoomControls(false);
        preloadWebView.getSettings().setSupportZoom(true);
        preloadWebView.getSettings().setUseWideViewPort(true);
        preloadWebView.getSettings().setLoadWithOverviewMode(true);
        preloadWebView.getSettings().setDomStorageEnabled(true);
        preloadWebView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
        preloadWebView.setVisibility(View.GONE);

        preloadWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                result.confirm();
                return true;
            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                result.cancel();
                return true;
            }
        });

        autoLoginCount = 0;

        preloadWebView.setWebViewClient(new PreloadWebViewClient(this));

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(preloadWebView, true);

    }



    // Shares the current page URL as plain text, with the page title in the chooser heading.
    private void shareUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, webView.getUrl());

        getContext().startActivity(Intent.createChooser(share, webView.getTitle()+" "+getContext().getString(R.string.share_page)));
    }





    // Without a stored byappsID it shows the login guide. Otherwise it opens the reward list page
    // titled with the app point title.
    private void showAppPointList() {
        if(Prefs.getString(getContext(), "byappsID", "").equals("")) {
            showLoginGuide();
        } else {
            String tempPageUrl = AppConfig.apiHost+"/API6.0/reward_list.php";
            openUrl(tempPageUrl, getContext().getString(R.string.app_point_title));
        }
    }


    // Asks for push consent. Agree saves the check date, sets the push flags and reports "1", but
    // only if the system already allows notifications. Otherwise Agree opens the notification
    // settings: app details below O, the channel settings screen on O and later. Cancel saves the
    // date, turns push off and reports "0".
    public void showPushAgreeDialog() {
        final String today = AppUtils.getToday();
        // The system permission is read once, when the dialog is built, not when the button is
        // pressed.
        final boolean pushPermited = AppUtils.isNotificationEnabled(getContext(), "message");
        if(messageDialog==null||(messageDialog!=null&&!messageDialog.isShowing())) {
            messageDialog = new AppDialog(getContext(),
                    getContext().getString(R.string.app_name),
                    String.format(getContext().getString(R.string.push_agree), getContext().getString(R.string.app_name)),
                    Gravity.CENTER,
                    getContext().getString(R.string.agree),
                    getContext().getString(android.R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pushPermited) {
                                Prefs.putString(getContext(), "pushAgreeCheckDate", today);
                                Prefs.putBoolean(getContext(), "pushEnable", true);
                                Prefs.putBoolean(getContext(), "ps1", true);
                                Prefs.putBoolean(getContext(), "ps2", true);
                                Prefs.putBoolean(getContext(), "ps4", true);
                                ((MainActivity) MainActivity.appContext).sendPushState("", "1");
                            } else {
                                Intent intent = null;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                } else {
                                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                                }
                                getContext().startActivity(intent);
                            }

                            messageDialog.dismiss();
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Prefs.putString(getContext(), "pushAgreeCheckDate", today);
                            Prefs.putBoolean(getContext(), "pushEnable", false);
                            ((MainActivity) MainActivity.appContext).sendPushState("", "0");
                            messageDialog.dismiss();
                        }
                    }
            );
            messageDialog.show();
        }
    }


    // With shop login enabled, SettingsActivity.shopLoggedIn is set from the current cookies
    // before launch, so the settings screen opens with an up-to-date login state.
    public void openSettings() {
        loginCancelled = false;
        if(AppUtils.isShopLoginEnabled(getContext())) {
            SettingsActivity.shopLoggedIn = isLoginCookieSet();
        }
        Intent i = new Intent(getContext(), SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        getContext().startActivity(i);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }


    // Same flow as the push dialog for the retarget channel. It uses the same message text and
    // changes only ps_retarget.
    public void showRetargetAgreeDialog() {
        final boolean rpPermited = AppUtils.isNotificationEnabled(getContext(), "retarget");
        if(messageDialog==null||(messageDialog!=null&&!messageDialog.isShowing())) {
            messageDialog = new AppDialog(getContext(),
                    getContext().getString(R.string.app_name),
                    String.format(getContext().getString(R.string.push_agree), getContext().getString(R.string.app_name)),
                    Gravity.CENTER,
                    getContext().getString(R.string.agree),
                    getContext().getString(android.R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rpPermited) {
                                Prefs.putBoolean(getContext(), "ps_retarget", true);
                                ((MainActivity) MainActivity.appContext).sendPushState("retarget", "1");
                            } else {
                                Intent intent = null;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                } else {
                                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                                }

                                getContext().startActivity(intent);
                            }

                            messageDialog.dismiss();
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Prefs.putBoolean(getContext(), "ps_retarget", false);
                            ((MainActivity) MainActivity.appContext).sendPushState("retarget", "0");
                            messageDialog.dismiss();
                        }
                    }
            );
            messageDialog.show();
        }
    }



    // The shop_login_cookie preference lists cookie names separated by "|". For example, with
    // "sid|uid" the result is true only when the cookie string contains both; "sid" alone gives 1
    // of 2, so false. The match is by substring.
    public boolean isLoginCookieSet() {
        boolean isLogin = false;
        String tempCookie = Prefs.getString(getContext(), "shop_login_cookie", "");
        String loginCookie = getCookie();
        // every cookie name listed in shop_login_cookie has to be present
        if(loginCookie!=null&&!loginCookie.equals("")&&!tempCookie.equals("")) {
            String[] cookieNames = tempCookie.split(Pattern.quote("|"));
            int cookieCount = 0;
            for (int i = 0; i < cookieNames.length; i++) {
                if (loginCookie.contains(cookieNames[i])) cookieCount++;
            }
            isLogin = cookieCount==cookieNames.length;
        }
        return isLogin;
    }



    // Delegates to MainActivity, which recomputes every badge.
    public void refreshBottomMenu(boolean clear) {
        ((MainActivity)MainActivity.appContext).updateBadges();
    }


    // Recursively deletes files under dir, or under the app cache directory when dir is null.
    // Directories themselves stay. Any exception stops the walk quietly, including a null
    // listFiles result.
    public void clearCacheDir(File dir) {
        if(dir==null) dir = getContext().getCacheDir();
        if(dir== null) return;

        File[] files = dir.listFiles();
        int i = 0;
        try {
            while (i<files.length) {
                if (files[i].isDirectory()) {
                    clearCacheDir(files[i]);
                } else {
                    files[i].delete();
                }
                i++;
            }
        } catch(Exception ex) {}
    }


    public void dismissLoadingDialog() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    // Probes the PackageManager. NameNotFoundException means the app is not installed.
    public boolean isPackageInstalled(String packagename) {
        try {
            getContext().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void loadPage(String url) {
        loadPageWithReferer(url, null);
    }


    public void loadPageWithReferer(String url, String referer) {
        Log.d(logTag, "loadFromByapps:" + url);
        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            if (referer.equals("")) referer = AppConfig.apiHost;
            String refererPath = referer.startsWith("https:") ? referer.replaceFirst("https:", "") : referer.replaceFirst("http:", "");
            // the referer takes the scheme of the home url (or of the current page)
            homeUrl = AppUtils.getHomeUrl(getContext());
            String baseUrl = !homeUrl.equals("") ? homeUrl : webView.getUrl();
            headers.put("Referer", (baseUrl.startsWith("https:") ? "https:" : "http:") + refererPath);
        }
        if (url.equals("")) url = AppUtils.getHomeUrl(appContext);
        if (headers.size() > 0) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }


    // Black full-screen layer that holds a video's custom view. It consumes every touch so the
    // page underneath receives none while fullscreen.
    final class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }


        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }




    // Sets the view up in a fixed order. It stores options, styles the progress bar, and wires
    // pull-to-refresh. It builds the injected script and loading dialog, configures WebView
    // settings, user agent, bridges and cookies, and installs the chrome client, web client,
    // download and touch listeners. It then sets up the bottom menu and buttons, the preload view
    // and context menu, and finally a system-UI listener that re-measures the menu.
    public void initialize(String pType, String encoding, ProgressBar progBar, int marginTop, Boolean useBridge, TabMenu tView, Boolean useTab, Button closeBtn, Button homeBtn) {
        Log.d(logTag, "Init");
        pageType = pType;
        // Taken from the fragment when setFragmentMain ran first. Otherwise the context is cast to
        // Activity.
        activity = mainFragment!=null ? mainFragment.getActivity():(Activity)getContext();
        topOffset = marginTop;
        hasBottomMenu = useTab;
        bottomMenuAnimated = Prefs.getBoolean(appContext, "bottom_menu_ani", false);
        tabStyle = Prefs.getString(appContext, "tabstyle", "");

        if (progBar != null) {
            progressBar = progBar;

            if (progressBar!=null) {
                progressBar.setProgress(R.drawable.progress_bar);
                String vColorDefault = "#ff0000";
                String vColor = Prefs.getString(getContext(), "app_loading_bar_bg", vColorDefault);
                // The tint comes from the app_loading_bar_bg preference, default "#ff0000".
                // Color.parseColor throws on a malformed stored value.
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(vColor)));
            }
        }


        swipeRefresh = (SwipeRefreshLayout) getRootView().findViewById(R.id.swipe_layout);

        swipeRefresh.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);
        swipeRefresh.setProgressViewOffset(true, 200, 350);
        // A pull cancels the progress ticker, shows the spinner and reloads. onPageLoaded ends the
        // spinner through isRefreshing.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (progressBar != null && progressBar.getVisibility() == VISIBLE) {
                    stopProgress();
                }
                swipeRefresh.setRefreshing(true);
                isRefreshing = true;
                webView.reload();
            }
        });

        // Stays disabled until setSwipeRefresh sees two downward swipes at the top.
        swipeRefresh.setEnabled(false);

        buildInjectedScript();

        loadingDialog = new Dialog(getContext(), R.style.NewDialog);
        // FLAG_NOT_TOUCH_MODAL sends touches outside the spinner dialog to the page behind it.
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View progressView = inflater.inflate(R.layout.progress_circle, null);
        loadingDialog.setContentView(progressView);


        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Multiple windows together with JavaScript-opened windows make window.open reach
        // onCreateWindow, which builds the in-app popup.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDefaultTextEncodingName(encoding);

        if(!AppConfig.buildType.equals("RELEASE")) WebView.setWebContentsDebuggingEnabled(true);
        // The main view keeps the WebView markers in its user agent. Only deWebview strips them
        // later.
        setUserAgent(true);

        // Page scripts reach the app through window.byappsJSI and window.AnalyticsWebInterface.
        webView.addJavascriptInterface(new JsInterface(), "byappsJSI");
        webView.addJavascriptInterface(new AnalyticsWebInterface(appContext), "AnalyticsWebInterface");

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        rootLayout = (RelativeLayout) getRootView().findViewById(R.id.itemBody);

        webView.setWebChromeClient(new WebChromeClient() {

            private View customView;
            private FullscreenContainer customViewContainer;
            private CustomViewCallback customViewCallback;

            // Adds or removes FLAG_FULLSCREEN on the activity window. When leaving fullscreen the
            // custom view's system UI is also made visible again.
            private void setFullscreenFlag(boolean enable) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (enable) {
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    if (customView != null) {
                        customView.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                window.setAttributes(layoutParams);
            }


            @Override
            public void onCloseWindow(WebView w) {
                Log.d(logTag, "onCloseWindow");
                super.onCloseWindow(w);
                closePopup();
            }


            // For a ShoppingLive page, the focused link's href is read through
            // requestFocusNodeHref, and replay or live links become stream commands. Returning
            // false declines the new window. Otherwise it builds the popup: a full container above
            // the page holding a new WebView with a 40 dp close button below it. The popup WebView
            // is returned to the page through WebViewTransport.
            @Override
            public boolean onCreateWindow(WebView view, boolean dial, boolean userGesture, Message resultMsg) {
                Log.d(logTag, "onCreateWindow:dial:"+dial+"/userGesture:"+userGesture);
                if(pageType.equals("ShoppingLive")) {
                    Message message = view.getHandler().obtainMessage();
                    view.requestFocusNodeHref(message);
                    String cid = message.getData().getString("url");

                    if(cid!=null&&!cid.equals("")) {
                        if(cid.contains("replays/")) {
                            try {
                                String livePath = cid.substring(cid.indexOf("replays/"));
                                livePath = livePath.substring(0, livePath.indexOf("?"));
                                handleApiUrl("naverlive/"+livePath);
                            } catch(Exception ex) {
                                handleApiUrl("naverexception/"+cid);
                            }
                            return false;
                        } else if(cid.contains("lives/")) {
                            try {
                                String livePath = cid.substring(cid.indexOf("lives/"));
                                livePath = livePath.substring(0, livePath.indexOf("?"));
                                handleApiUrl("naverlive/"+livePath);
                            } catch(Exception ex) {
                                handleApiUrl("naverexception/"+cid);
                            }
                            return false;
                        } else {
                            Log.d(logTag, "cid:::"+cid);
                        }
                    }
                }


                // A new window.open replaces any popup still open, detaching and destroying the
                // old one first.
                if(isPopupOpen) {
                    popupContainer.removeView(popupWebView);
                    popupContainer.removeView(closeWindowButton);
                    rootLayout.removeView(popupContainer);
                    popupWebView.destroy();
                }

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                popupContainer = new RelativeLayout(getContext());
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                popupContainer.setLayoutParams(rp);
                popupContainer.setElevation(AppUtils.dpToPx(getContext(), 20.0f));
                rootLayout.addView(popupContainer);

                // A generated id lets the WebView's ABOVE rule keep it clear of the close button.
                int closeBtnId = View.generateViewId();
                closeWindowButton = new Button(getContext());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                lp.setMargins(0, 0, 0, 0);
                lp.height = AppUtils.dpToPx(getContext(), 40.0f);
                closeWindowButton.setLayoutParams(lp);
                closeWindowButton.setPadding(0, 10, 0, 10);
                closeWindowButton.setBackgroundResource(R.drawable.line_bg);
                closeWindowButton.setTextColor(AppUtils.getColor(getContext(), R.color.button_text_color));
                closeWindowButton.setText(getContext().getString(R.string.close_window));
                closeWindowButton.setId(closeBtnId);
                popupContainer.addView(closeWindowButton);
                closeWindowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            public void run() {
                                closePopup();
                            }
                        });
                    }
                });

                popupWebView = new WebView(getContext());
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp2.addRule(RelativeLayout.ABOVE, closeBtnId);
                popupWebView.setLayoutParams(lp2);
                popupContainer.addView(popupWebView);

                popupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setDomStorageEnabled(true);
                popupWebView.getSettings().setAppCacheEnabled(true);
                popupWebView.getSettings().setAllowFileAccess(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setDisplayZoomControls(false);
                popupWebView.getSettings().setSupportZoom(true);
                popupWebView.getSettings().setUseWideViewPort(true);
                popupWebView.getSettings().setLoadWithOverviewMode(true);
                popupWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                // " popWv" marks popup traffic in the user agent.
                popupWebView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+" popWv");
                // Reusing this chrome client gives the popup the same alerts, file chooser and
                // nested-window handling.
                popupWebView.setWebChromeClient(this);
                popupWebView.setWebViewClient(new UrlWebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(logTag, "popup onPageFinished:"+url);
                        super.onPageFinished(view, url);
                        loadingDialog.dismiss();
                        CookieManager.getInstance().flush();
                    }


                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Web pages show the loading dialog until onPageFinished. Other schemes
                        // are pushed to the opener page through opener.location.href, and the
                        // popup stops loading.
                        if(url.startsWith("http:")||url.startsWith("https:")) {
                            loadingDialog.show();
                        } else if(!url.equals("about:blank")) {
                            // non-web urls are handed back to the opener page
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    popupWebView.evaluateJavascript("opener.location.href='" + url + "';", null);
                                }
                            });
                            popupWebView.stopLoading();
                        }
                    }
                });

                // Putting the new WebView in the transport and sending the message completes the
                // page's window.open call.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                isPopupOpen = true;

                return true;
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Below API 23, or when fine location is already granted, the origin is allowed
                // and remembered. Otherwise the callback waits for permission request 1002.
                geoCallback = null;
                if(Build.VERSION.SDK_INT>=23) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, true);
                    } else {
                        geoCallback = callback;
                        geoOrigin = origin;
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
                    }
                } else {
                    callback.invoke(origin, true, true);
                }
            }


            @Override
            public void onHideCustomView() {
                // Ignored when no custom view is showing. Otherwise the window leaves fullscreen,
                // the container is removed, the callback is told, and portrait is locked again if
                // rotation is not supported.
                if(customView==null) return;

                setFullscreenFlag(false);

                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                decorView.removeView(customViewContainer);
                customViewContainer = null;
                customView = null;

                customViewCallback.onCustomViewHidden();
                if(!AppConfig.supportsRotation) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result)
            {
                Log.d(logTag, "onJsAlert");
                if(message.startsWith("byapps://")) {
                    handleApiUrl(message);
                    result.confirm();
                    return true;
                }

                jsDialog = new AppDialog(getContext(),
                        getContext().getString(R.string.app_name),
                        message,
                        "",
                        Gravity.CENTER,
                        getContext().getString(android.R.string.yes),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                                jsDialog.dismiss();
                            }
                        }
                );
                jsDialog.show();

                return true;
            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                // Yes confirms and No cancels, so the page's confirm() returns true or false.
                jsDialog = new AppDialog(getContext(),
                        getContext().getString(R.string.app_name),
                        message,
                        Gravity.CENTER,
                        getContext().getString(android.R.string.yes),
                        getContext().getString(android.R.string.no),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                                jsDialog.dismiss();
                            }
                        },
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.cancel();
                                jsDialog.dismiss();
                            }
                        }
                );
                jsDialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only sets the target. updateProgress moves the visible bar toward it in small
                // steps.
                progressTarget = newProgress;
                if(hasBottomMenu) updateNavButtons(false);
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (TextUtils.isEmpty(title)) return;
                Log.d(logTag, "onReceivedTitle:"+title);
                try {
                    // Sets the title only while the title view still shows the placeholder
                    // "pageTitle". Outside a WebviewActivity the cast throws and the exception is
                    // ignored.
                    WebviewActivity wa = (WebviewActivity) appContext;
                    if(wa.titleView!=null&&wa.titleView.getText().equals("pageTitle")) {
                        wa.titleView.setText(title);
                    }
                } catch (Exception ex) {}
            }


            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second request while a custom view is showing is rejected at once through its
                // callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                customViewContainer = new FullscreenContainer(getContext());
                customViewContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
                decorView.addView(customViewContainer, FrameLayout.LayoutParams.MATCH_PARENT);

                customView = view;
                setFullscreenFlag(true);
                customViewCallback = callback;

                // Without app-wide rotation support, fullscreen video follows the sensor when
                // auto-rotate is on and stays portrait when it is off.
                if(!AppConfig.supportsRotation) {
                    if (AppUtils.isAutoRotate(getContext())) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }


            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // A chooser that is still pending is answered with null before the new callback is
                // stored, because WebView waits on the old one.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                filePathCallback = callback;

                // From M, storage and camera permissions are requested first with code 111, and
                // onPermissionResultHandler opens the chooser. When they are already held, or
                // below M, it opens directly, in multi-select mode when the page asked for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    };

                    if (!hasStoragePermissions(perms)) {
                        ActivityCompat.requestPermissions((Activity) getContext(), perms, 111);
                    } else {
                        ByappsWebView.this.openFileChooser(fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    }
                } else {
                    ByappsWebView.this.openFileChooser(fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                }

                return true;
            }
        });


        webView.setWebViewClient(new MainWebViewClient(this, useBridge));
        // Page downloads are saved through DownloadManager under the URL's last path segment.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri source = Uri.parse(url);
                String filename = source.getLastPathSegment();

                downloadFile(source, filename);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldX, int oldY) {
                    if (scrollLocked) return;
                    WebView web = (WebView) view;

                    if(contentScale<=0) contentScale = 1.0f;

                    // Pixel scroll offset at which the page bottom comes into view. For example,
                    // content 2000 × scale 1.0 × density 3 = 6000, minus view height 1800 and menu
                    // 180, gives 4020.
                    float scrollDestination = (0 + (web.getContentHeight() * contentScale) * getResources().getDisplayMetrics().density - view.getHeight()) - bottomMenuHeight;
                    // Scrolling up by more than 10 px, or reaching scrollDestination, shows the
                    // menu. Scrolling down by more than 10 px before that hides it. Moves of 10 px
                    // or less are ignored.
                    if (scrollY + 10 < oldY || scrollY >= scrollDestination) {
                        if (bottomMenuAnimated && !menuMoveState.equals("move")) {
                            menuMoveState = "up";
                            animateBottomMenu();
                        }
                    } else if (scrollY > oldY + 10 && scrollY < scrollDestination) {
                        if (bottomMenuAnimated && !menuMoveState.equals("move")) {
                            menuMoveState = "down";
                            animateBottomMenu();
                        }
                    }
                }

            });

            webView.setOnTouchListener(new TouchSwipeLayout(getContext()) {
                @Override
                public boolean onSwipe(SwipeDirection direction) {
                    setSwipeRefresh(direction);
                    return false;
                }
            });
        } else {
            // Below M there is no scroll-change listener, so touch events drive the menu. DOWN
            // clears the pending state, UP starts any pending slide, and MOVE at the page bottom
            // resets availableHeight to baseHeight.
            webView.setOnTouchListener(new TouchSwipeLayout(getContext()) {
                @Override
                public boolean onSwipe(SwipeDirection direction) {
                    setSwipeRefresh(direction);
                    return false;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            isTouchActive = true;
                            menuMoveState = "";
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.performClick();
                            isTouchActive = false;

                            if (bottomMenuAnimated && !menuMoveState.equals("")) {
                                animateBottomMenu();
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (isTouchActive && baseHeight > 0) {
                                final float scrollY = webView.getScrollY();
                                touchStartScrollY = scrollY;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    contentScale = webView.getScale();
                                }
                                if(contentScale<=0) contentScale = 1.0f;

                                // Example: content 2000 × scale 1 minus height 1800 gives 200, so
                                // a scrollY of 200 or more counts as the bottom.
                                if ((int) scrollY >= (int) (Math.floor(webView.getContentHeight() * contentScale)-webView.getHeight())) {
                                    availableHeight = baseHeight;
                                    isTouchActive = false;
                                }
                            }
                            break;
                        }
                    }

                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        tabMenu = tView;
        // The menu is 60 dp tall in pixels when enabled and 0 otherwise, which feeds every height
        // calculation above.
        bottomMenuHeight = hasBottomMenu ? AppUtils.dpToPx(getContext(), 60.0f) : 0;
        Log.d(logTag, "bottom_menu_show:"+hasBottomMenu);

        if (hasBottomMenu) {
            updateBottomMenu();
            tabMenu.setVisibility(VISIBLE);
        } else {
            if(tabMenu!=null) {
                Log.d(logTag, "bottom menu hidden");
                tabMenu.setVisibility(GONE);
            }
        }

        if(closeBtn!=null) {
            closeBtn.setAlpha(0.7f);
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the finish-popup page, close records today for the retarget prompt and
                    // ends the whole task. On other pages it records today for banners and closes
                    // only this activity.
                    if(homeUrl.contains("/API6.0/app_finish_popup.php")) {
                        saveNotTodayRetarget();
                        finishApp();
                    } else {
                        saveNotTodayDate();
                        finishWebviewActivity();
                    }
                }
            });
        }

        if(homeBtn!=null) {
            homeBtn.setAlpha(0.7f);
            homeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "homeURL:"+homeUrl);
                    // Home ends the whole task on the finish-popup page. On other pages it closes
                    // only this activity.
                    if (homeUrl.contains("/API6.0/app_finish_popup.php")) {
                        finishApp();
                    } else {
                        finishWebviewActivity();
                    }
                }
            });
        }


        setupPreloadWebView();

        // Registering the view for a context menu is what makes the long-press image menu appear.
        activity.registerForContextMenu(webView);

        getRootView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Showing or hiding system bars changes the visible frame, so the menu is measured
                // again on the next frame.
                systemUiChanged = true;
                if (tabMenu != null&&hasBottomMenu) {
                    tabMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBottomMenu();
                        }
                    });
                }
            }
        });

    }

}
