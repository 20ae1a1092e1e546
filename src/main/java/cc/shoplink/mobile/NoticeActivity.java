/*
 * Shows a notice whose confirm button stores today's date under "notice_confirm" and finishes with
 * RESULT_OK. The caller can therefore tell a confirm apart from a back press, which leaves the
 * default RESULT_CANCELED.
 */
package cc.shoplink.mobile;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.screens_notice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.putString(NoticeActivity.this, "notice_confirm", AppUtils.getToday());
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
