/*
 * Tests of the main web view's file input and downloads. onShowFileChooser leads to an
 * ACTION_CHOOSER whose main intent picks from the gallery and whose initial intents capture a
 * photo or a video. The activity result, whether a picked URI, the camera's output file, a cancel
 * or a refusal, is passed to the page's callback, and each value is recorded in answers. Without
 * permissions the chooser waits for a request with code 111. storage is a static temp directory
 * set as the emulated external storage before each start. onDownloadStart hands the file to
 * DownloadManager and shows a toast.
 */
package cc.shoplink.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page's file input and downloads. */
public class MainFilesTest extends AppTestBase {

    /**
     * The three permissions granted or reported in the permission results below.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /** One external storage for the whole run, as on a phone (FileProvider keeps its roots for good). */
    private static Path storage;

    private MainActivity main;
    private ByappsWebView webView;
    /**
     * Records every value passed to the chooser callback, nulls included, in call order.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private void start() throws IOException {
        // Created on first use and reused by later tests.
        if (storage == null) storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        main = startMain();
        webView = main.mainFragment.webView;
    }

    /** The page's file input asks the web view for a file. */
    private void chooseFile() {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /** The chooser the app opened; answers it with the result. */
    private Intent chooser(int resultCode, Intent data) {
        // The next activity started for a result must be the chooser.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A result is delivered only when the code is non-zero or data is given: (0, null) just
        // returns the chooser unanswered, while RESULT_CANCELED with an empty Intent is still
        // delivered because the data is non-null.
        if (resultCode != 0 || data != null) shadowOf(main).receiveResult(chooser, resultCode, data);
        return chooser;
    }

    @Test
    public void fileInputOpensCameraOrGalleryAndTheChosenFileReachesThePage() throws IOException {
        // Permissions are granted before start, so the chooser opens directly.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        start();
        chooseFile();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent chooser = chooser(Activity.RESULT_OK, new Intent().setData(picked));
        // The gallery pick is the chooser's EXTRA_INTENT; the initial intents are image capture
        // first, then video capture.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) cameras[0]).getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) cameras[1]).getAction());
        assertEquals(1, answers.size());
        // Exactly one answer, holding the picked URI.
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
    }

    @Test
    public void photoTakenGoesToThePageAndCancelOrRefusalAnswersItEmpty() throws IOException {
        start();
        // no permission yet: it is asked for, and the chooser opens once given
        chooseFile();
        // Without permissions, the first launch for a result carries request code 111 (the
        // permission request) instead of the chooser.
        assertEquals(111, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // 0 is PERMISSION_GRANTED for all three, after which the chooser is started.
        main.onRequestPermissionsResult(111, PERMISSIONS, new int[] {0, 0, 0});
        Intent chooser = chooser(0, null);
        // The photo capture's EXTRA_OUTPUT is the file the camera writes to, shared through the
        // app's FileProvider authority.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getPackageName() + ".fileprovider", photo.getAuthority());
        // the camera answers without data: the page gets the photo's file
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(0));

        // cancelled: the page's input is answered empty, so it can be used again
        chooseFile();
        chooser(Activity.RESULT_CANCELED, new Intent());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        // a second input before the first was answered: the first is answered empty
        chooseFile();
        chooseFile();
        assertNull(answers.get(2));

        // -1 is PERMISSION_DENIED for all three, which shows the disabled-file-choose toast.
        main.onRequestPermissionsResult(111, PERMISSIONS, new int[] {-1, -1, -1});
        assertEquals(main.getString(R.string.toast_filechoose_disable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadStartsTheDownloadManager() throws IOException {
        start();
        String url = url("/files/manual.pdf");
        // The download is started as the page would: by URL, with a PDF MIME type and a length of
        // 1024.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "attachment", "application/pdf", 1024);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        // The request is found through the id column of DownloadManager's first query row.
        DownloadManager.Request request = shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // The destination file name comes from the last path segment of the URL.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("manual.pdf"));
        assertEquals(main.getString(R.string.toast_msg_downloaded), ShadowToast.getTextOfLatestToast());
    }
}
