/*
 * Lets a page pick any file with the system content chooser and sends it back to the page as a
 * form post. openChooser stores the target URL and starts the chooser under REQUEST_CODE.
 * onChooserResult then takes the returned Uri, reads the whole file into memory, base64-encodes it
 * and posts the name and data to that URL through the web view. The single shared instance carries
 * the pending URL from the first call to the second.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * File choosing for pages that cannot use the web view's own file input (byapps://fileChooser?url):
 * opens a chooser for any file, and posts the chosen file (name and base64 data) to the url in
 * the web view, which then shows the page's answer.
 */
public class ChooserHelper {

    static final int REQUEST_CODE = 10002;
    /**
     * There is one shared instance; getInstance points it at the latest activity and web view, so
     * a result is read and posted through the current screen.
     */
    private static ChooserHelper instance;

    private String logTag = "*>ChooserHelper";
    private Activity activity;
    private WebView webView;
    private String uploadUrl = "";

    private ChooserHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public static ChooserHelper getInstance(Activity activity, WebView webView) {
        if (instance == null) {
            instance = new ChooserHelper(activity, webView);
        } else {
            instance.activity = activity;
            instance.webView = webView;
        }
        return instance;
    }

    public void openChooser(String url) {
        // Kept until onChooserResult; an empty value there means no upload is pending.
        uploadUrl = url;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.file_choose)), REQUEST_CODE);
    }

    public void onChooserResult(Uri result) {
        Log.d(logTag, "chooser result:" + result + "/url:" + uploadUrl);
        // A cancelled pick (null) or a result with no pending URL does nothing, and in that case
        // the URL is not cleared.
        if (result == null || uploadUrl.equals("")) return;
        try {
            InputStream in = activity.getContentResolver().openInputStream(result);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, so the whole
            // file ends up in memory.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            String fileName = result.getLastPathSegment() != null ? result.getLastPathSegment() : "";
            // NO_WRAP keeps the base64 on one line, and URL-encoding then escapes its '+', '/' and
            // '=' so the form body decodes correctly. For example, the bytes "hi" become "aGk=",
            // which is posted as "aGk%3D".
            String fileData = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            String postData = "filename=" + URLEncoder.encode(fileName, "utf-8") + "&filedata=" + URLEncoder.encode(fileData, "utf-8");
            // postUrl expects a form-urlencoded body; after encoding, every character is ASCII.
            webView.postUrl(uploadUrl, postData.getBytes());
        } catch (IOException e) {
            Log.d(logTag, "chooser read error:" + e.getMessage());
        }
        // Also cleared after a failed read, so a later result with no new openChooser is ignored.
        uploadUrl = "";
    }
}
