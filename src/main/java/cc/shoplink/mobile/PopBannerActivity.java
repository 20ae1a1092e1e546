/*
 * Shows a pop-up banner image named by the starting intent, with three actions. Tapping the image
 * reports the click and opens the banner's link through MainActivity. "Not today" stores today's
 * date, and close only shuts the banner. A banner whose api URL is the exit popup's script stores
 * under its own key, and closing it ends every activity of the app's task.
 */
package cc.shoplink.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

public class PopBannerActivity extends AppCompatActivity {

    private String logTag = "*>PopBannerActivity";
    private String openIdx = "";
    private String openUrl = "";
    private String imgUrl = "";
    private String apiUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_banner);

        Intent intent = getIntent();
        // A missing extra leaves the field as "", so later checks can compare with "" without
        // testing for null.
        if (intent.getStringExtra("openidx") != null) openIdx = intent.getStringExtra("openidx");
        if (intent.getStringExtra("openurl") != null) openUrl = intent.getStringExtra("openurl");
        if (intent.getStringExtra("imgurl") != null) imgUrl = intent.getStringExtra("imgurl");
        if (intent.getStringExtra("apiurl") != null) apiUrl = intent.getStringExtra("apiurl");
        Log.d(logTag, "idx:" + openIdx + "/url:" + openUrl + "/img:" + imgUrl + "/api:" + apiUrl);

        ImageView bannerView = (ImageView) findViewById(R.id.screens_banner_image);
        // Glide loads the image asynchronously and ties the request to this activity's lifecycle.
        Glide.with(this).load(imgUrl).into(bannerView);

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported only when both the banner index and the report URL are
                // known.
                if (!openIdx.equals("") && !apiUrl.equals("")) {
                    ((MainActivity) MainActivity.appContext).sendPopClick(openIdx, apiUrl);
                }
                // The link goes through MainActivity's scheme handling, and the banner then
                // finishes whether or not it had a link.
                if (!openUrl.equals("")) {
                    ((MainActivity) MainActivity.appContext).handleSchemeUrl(openUrl);
                }
                finish();
            }
        });

        findViewById(R.id.screens_banner_not_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity compares the stored day with AppUtils.getToday()
                if (apiUrl.contains("/API6.0/app_finish_popup.php")) {
                    // The exit popup uses its own key, so hiding it for the day leaves the
                    // ordinary banner's day untouched, and the reverse holds too.
                    Prefs.putString(PopBannerActivity.this, "notToday_rp", AppUtils.getToday());
                } else {
                    Prefs.putString(PopBannerActivity.this, "notToday", AppUtils.getToday());
                }
                close();
            }
        });

        findViewById(R.id.screens_banner_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    // The exit popup's close ends the app, as the exit popup's window in ByappsWebView does.
    private void close() {
        if (apiUrl.contains("/API6.0/app_finish_popup.php")) {
            ActivityCompat.finishAffinity(this);
        } else {
            finish();
        }
    }
}
