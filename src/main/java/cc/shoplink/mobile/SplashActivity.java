/*
 * Shows a full-screen splash image for a configured number of seconds, then closes. The image is
 * the saved splash file when its stored path still exists, or else the bundled default. A delayed
 * task ends the window. finish is overridden so that any close cancels that task, plays the exit
 * animation named in Prefs and asks MainActivity, once, to check its startup popups.
 */
package cc.shoplink.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    private String logTag = "*>SplashActivity";
    private final Handler handler = new Handler();
    /**
     * Guards the one-time popup check, because finish can be called again before the window is
     * gone.
     */
    private boolean closed = false;

    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        ImageView splashView = (ImageView) findViewById(R.id.screens_splash_image);

        // MainActivity saves the downloaded splash (png or gif) as a file and keeps its path in "newsplash"
        String splashPath = Prefs.getString(this, "newsplash", "");
        File splashFile = new File(splashPath);
        if (!splashPath.equals("") && splashFile.exists()) {
            // Glide shows the default drawable if the file fails to load.
            Glide.with(this).load(splashFile).error(R.drawable.screens_splash_default).into(splashView);
        } else {
            splashView.setImageResource(R.drawable.screens_splash_default);
        }

        // the server's splash_showtime is in seconds
        int showTime = Prefs.getInt(this, "splash_showtime", 2);
        Log.d(logTag, "splash:" + splashPath + "/showtime:" + showTime);
        // Seconds become milliseconds in long arithmetic, so the default 2 gives 2000 ms.
        handler.postDelayed(closeTask, showTime * 1000L);
    }

    @Override
    public void finish() {
        handler.removeCallbacks(closeTask);
        super.finish();
        // the server's splash_ani names the closing animation, as the app's windows name theirs
        String ani = Prefs.getString(this, "splash_ani", "");
        // The enter animation is 0. "fade", "side" and "up" pick the exit animation, and any other
        // value, including an unset pref, gives 0, so no animation plays.
        overridePendingTransition(0, ani.equals("fade") ? R.anim.fade_out : ani.equals("side") ? R.anim.slide_out_right : ani.equals("up") ? R.anim.slide_out_down : 0);
        if (!closed) {
            closed = true;
            if (MainActivity.appContext != null) {
                ((MainActivity) MainActivity.appContext).checkStartupPopups();
            }
        }
    }
}
