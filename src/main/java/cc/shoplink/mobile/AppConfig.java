package cc.shoplink.mobile;

/**
 * The app's static settings. The server address and the default home page are settings that a
 * run or a test points elsewhere.
 */
public class AppConfig {

    // The shop's app server; callers append "/API6.0/...". The "shoplink.server" system property
    // points a run at another server.
    public static String apiHost = System.getProperty("shoplink.server", "http://127.0.0.1:8080");

    // The shop's home page, used until the server sends "homeurl".
    public static String defaultHomeUrl = "https://m.example-shop.test/";

    // The injected page script, under apiHost.
    public static String injectScriptPath = "/API6.0/inject_script.js";

    // "RELEASE", or another word for a development build (debuggable web views, "AppDev/" in the
    // user agent, the inject script loaded from the server by URL).
    public static String buildType = "RELEASE";

    // Follow the system auto-rotate setting; otherwise the app stays in portrait.
    public static boolean supportsRotation = false;

    // Warn and close on a rooted device.
    public static boolean rootCheck = false;

    // Fetch a new push token when the stored one is older than two weeks.
    public static boolean resetAfterTwoWeeks = true;

    // Add a home screen shortcut before the server has said ("addshortcut").
    public static boolean addShortcutDefault = false;

    // Bottom tab menu defaults until the server sends bottom_menu_show / bottom_menu_ani.
    public static boolean BOTTOM_MENU_SHOW = true;
    public static boolean BOTTOM_MENU_ANI = false;

    // A pull down at the top of the page reloads it.
    public static boolean pullToRefresh = true;
}
