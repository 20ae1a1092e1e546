package cc.shoplink.mobile;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers of the app, all static.
 */
public class AppUtils {

    private static String logTag = "*>AppUtils";

    // Set by MainActivity.onCreate.
    public static RetargetManager retargetManager;
    // The sub-window activities; closeAllActivity finishes them.
    public static FunActivityList activityStack = new FunActivityList();

    private static int sequence = 0;

    public static synchronized int nextSequence() {
        return ++sequence;
    }

    // ---- language, version, dates ----

    /**
     * The language sent as app_lang: the "app_lang" the server set, else the device's language
     * ("tw" for traditional Chinese).
     */
    public static String getLanguage(Context context) {
        String lang = Prefs.getString(context, "app_lang", "");
        if (!lang.equals("")) {
            return lang;
        }
        Locale locale = Locale.getDefault();
        lang = locale.getLanguage();
        if (lang.equals("zh") && (locale.getCountry().equals("TW") || locale.getCountry().equals("HK"))) {
            lang = "tw";
        }
        return lang;
    }

    /**
     * Switches the app's language (ko, en, zh, tw, ja, vi). Stored as "set_lang" in the form
     * language_COUNTRY, which MainActivity applies on its next start.
     */
    public static void setLocale(Context context, String code) {
        String localeData;
        if (code.equals("ko")) {
            localeData = "ko_KR";
        } else if (code.equals("zh")) {
            localeData = "zh_CN";
        } else if (code.equals("tw")) {
            localeData = "zh_TW";
        } else if (code.equals("ja")) {
            localeData = "ja_JP";
        } else if (code.equals("vi")) {
            localeData = "vi_VN";
        } else {
            localeData = "en_US";
        }
        Prefs.putString(context, "set_lang", localeData);

        String[] localeSet = localeData.split("_");
        Locale newLocale = new Locale(localeSet[0], localeSet[1]);
        Locale.setDefault(newLocale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(newLocale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // The stored app_uid.
    public static String getUuid(Context context) {
        return Prefs.getString(context, "app_uid", "");
    }

    // yyyyMMdd
    public static String getToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // Days from a getToday() date to today.
    public static int daysSince(String day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        try {
            Date from = format.parse(day);
            Date to = format.parse(getToday());
            return (int) Math.round((to.getTime() - from.getTime()) / 86400000.0);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * True when newVer is later than oldVer, comparing the dot-separated parts as numbers
     * ("1.10" is later than "1.9"; dates such as "2024-01-02 10:00" compare by their digits).
     */
    public static boolean isNewerVersion(String oldVer, String newVer) {
        String[] oldParts = oldVer.split("\\.");
        String[] newParts = newVer.split("\\.");
        int count = Math.max(oldParts.length, newParts.length);
        for (int i = 0; i < count; i++) {
            long oldPart = versionPart(oldParts, i);
            long newPart = versionPart(newParts, i);
            if (oldPart != newPart) {
                return newPart > oldPart;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("[^0-9]", "");
        return digits.equals("") ? 0 : Long.parseLong(digits);
    }

    /**
     * The server's retarget_time in seconds: a number of hours ("2", "0.5"), or "h:mm" / "h:mm:ss".
     */
    public static long parseTime(String time) {
        if (time == null || time.trim().equals("")) {
            return 0;
        }
        try {
            if (time.contains(":")) {
                String[] parts = time.trim().split(":");
                long seconds = 0;
                for (int i = 0; i < parts.length; i++) {
                    seconds = seconds * 60 + Long.parseLong(parts[i].trim());
                }
                if (parts.length == 2) {
                    seconds = seconds * 60;
                }
                return seconds;
            }
            return Math.round(Double.parseDouble(time.trim()) * 3600);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- display ----

    // "#rrggbb": true for a dark colour (light text and icons go on it); "" is not dark.
    public static boolean isDarkColor(String color) {
        if (color == null || color.equals("")) {
            return false;
        }
        int c = Color.parseColor(color);
        double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return brightness < 128;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The system auto-rotate setting.
    public static boolean isAutoRotate(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    // Rotates with the device while auto-rotate is on, else portrait.
    public static void applyOrientation(Activity activity) {
        if (isAutoRotate(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // ---- URLs and cookies ----

    // The stored "homeurl", else the default home page.
    public static String getHomeUrl(Context context) {
        String homeUrl = Prefs.getString(context, "homeurl", "");
        return homeUrl.equals("") ? AppConfig.defaultHomeUrl : homeUrl;
    }

    // The host of a URL ("" when it has none).
    public static String getDomain(String url) {
        if (url == null) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host != null ? host : "";
    }

    // A query parameter of a URL, "" when absent.
    public static String getQueryParameter(String url, String name) {
        String value = Uri.parse(url).getQueryParameter(name);
        return value != null ? value : "";
    }

    // A cookie "expires" date, the given seconds from now.
    public static String getCookieExpires(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /**
     * Keeps the app server's session cookie from a response's Set-Cookie header (null when the
     * response has none: the stored cookies stay). Stored as "name=value; name2=value2", a cookie
     * of the same name replaced.
     */
    public static void putSessionValue(Context context, String key, String setCookie) {
        if (setCookie == null || setCookie.equals("")) {
            return;
        }
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        for (String pair : getSessionValue(context, key).split("; ")) {
            if (pair.contains("=")) {
                cookies.put(pair.substring(0, pair.indexOf("=")), pair);
            }
        }
        String pair = setCookie.split(";")[0].trim();
        if (!pair.contains("=")) {
            return;
        }
        cookies.put(pair.substring(0, pair.indexOf("=")), pair);

        StringBuilder value = new StringBuilder();
        for (String cookie : cookies.values()) {
            if (value.length() > 0) {
                value.append("; ");
            }
            value.append(cookie);
        }
        Prefs.putString(context, key, value.toString());
    }

    // The stored session cookie, "" when none.
    public static String getSessionValue(Context context, String key) {
        return Prefs.getString(context, key, "");
    }

    // ---- the main web view ----

    /**
     * Opens a link in the main web view. With refererFlag the page gets a Referer header
     * (referer, or the app server when ""), as for links from a push, a banner or the landing page.
     */
    public static void openUrl(String url, String referer, boolean refererFlag) {
        if (!isMainViewReady(MainActivity.appContext)) {
            Log.d(logTag, "openUrl: main view not ready:" + url);
            return;
        }
        MainActivity mainActivity = (MainActivity) MainActivity.appContext;
        ByappsWebView webView = mainActivity.mainFragment.webView;
        // A link (push, banner, landing page), or any page once the main page has loaded, brings
        // the main page to the front (it is page 1 behind the landing page).
        if ((refererFlag || webView.getUrl() != null) && mainActivity.viewPager.getAdapter() != null
                && mainActivity.viewPager.getAdapter().getCount() == 2) {
            mainActivity.viewPager.setCurrentItem(1);
        }
        if (refererFlag) {
            webView.loadPageWithReferer(url, referer);
        } else {
            webView.loadPage(url);
        }
    }

    // The action MainActivity.onResume takes from pendingAction.
    public static void openAction(String url) {
        openUrl(url, "", true);
    }

    // Opened by MainActivity.onResume once the sub windows have closed.
    public static void setReturnUrl(String url) {
        MainActivity.pendingAction = url;
    }

    public static boolean isMainViewReady(Context context) {
        if (!(context instanceof MainActivity)) {
            return false;
        }
        MainActivity mainActivity = (MainActivity) context;
        return mainActivity.mainFragment != null && mainActivity.mainFragment.webView != null;
    }

    // ---- login ----

    // AES of value with a key made from the given key string; Base64 text (IV first).
    public static String encrypt(String value, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String value, String key) throws Exception {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }

    /**
     * The shop's encrypted login token as a form value (loginCafe24 sends it as encrypted_str in
     * an x-www-form-urlencoded body): URL-encoded.
     */
    public static String encrypt(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // The server's "auto_login".
    public static boolean isAutoLoginEnabled(Context context) {
        return Prefs.getBoolean(context, "auto_login", false);
    }

    // Auto login is on and the shop's member login has been set up (login_host from login_cert_self).
    public static boolean isShopLoginEnabled(Context context) {
        return isAutoLoginEnabled(context) && !Prefs.getString(context, "shop_host", "").equals("");
    }

    // ---- notifications ----

    /**
     * Shows a push (message) or a reminder (intent extras) as a notification on the "message"
     * or "retarget" channel; with a bitmap as a big picture. A tap opens MainActivity with
     * openurl = short_cut, pushCheckIdx = msg_idx, openType = msg_type.
     */
    public static void showNotification(Context context, RemoteMessage message, Intent intent, Bitmap bitmap) {
        Map<String, String> data = new HashMap<String, String>();
        if (message != null) {
            data.putAll(message.getData());
        } else if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    data.put(key, String.valueOf(value));
                }
            }
        }
        String title = valueOf(data, "title");
        if (title.equals("")) {
            title = context.getString(R.string.app_name);
        }
        String msg = valueOf(data, "msg");
        String channelId = message != null ? "message" : "retarget";

        createChannels(context);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("openurl", valueOf(data, "short_cut"));
        openIntent.putExtra("pushCheckIdx", valueOf(data, "msg_idx"));
        openIntent.putExtra("openType", valueOf(data, "msg_type"));

        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, openIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.core_noti_icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(msg));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }

        Log.d(logTag, "showNotification:" + channelId + ":" + valueOf(data, "msg_type") + ":" + title);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    private static String valueOf(Map<String, String> data, String key) {
        String value = data.get(key);
        return value != null ? value : "";
    }

    private static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("message",
                    context.getString(R.string.core_channel_message), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("retarget",
                    context.getString(R.string.core_channel_retarget), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    // Notifications are allowed for the app and the channel ("message" or "retarget") is not off.
    public static boolean isNotificationEnabled(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    // The launcher icon's badge, through the launchers' badge broadcast.
    public static void setBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    // ---- logging ----

    public static void logEvent(Context context, boolean isError, String message) {
        if (isError) {
            Log.e(logTag, message);
        } else {
            Log.d(logTag, message);
        }
    }

    public static void logException(Exception e) {
        Log.e(logTag, "exception:" + e.getMessage(), e);
    }

    public static void writeLog(String message) {
        Log.d(logTag, message);
    }
}
