/*
 * A settings screen with a master push switch, three switches for the kinds of push and, when shop
 * login is enabled, a member row. Every switch change is stored in Prefs and reported through
 * MainActivity.sendPushState, and the kind switches are disabled while push is off. The static
 * fields let other screens reach this activity and hand it the return URL and login state before
 * it opens. The login button passes that URL to LoginActivity as its return action and closes this
 * screen.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance's destroy does not wipe a newer one.
     */
    public static Activity instance;
    // the main web view's page when the settings were opened: where a login from here returns to
    public static String returnUrl = "";
    /**
     * Read only in setupMemberRow during onCreate, so changing it while the screen is open has no
     * effect until the screen is created again.
     */
    public static boolean shopLoggedIn = false;

    private String logTag = "*>SettingsActivity";

    private SwitchCompat pushSwitch;
    private SwitchCompat retargetSwitch;
    private SwitchCompat reminderSwitch;
    private SwitchCompat etiquetteSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AppUtils.activityStack.registerActivity(this);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.screens_top_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        pushSwitch = (SwitchCompat) findViewById(R.id.screens_switch_push);
        retargetSwitch = (SwitchCompat) findViewById(R.id.screens_switch_retarget);
        reminderSwitch = (SwitchCompat) findViewById(R.id.screens_switch_reminder);
        etiquetteSwitch = (SwitchCompat) findViewById(R.id.screens_switch_etiquette);

        // defaults as the readers take them: pushEnable off, the others on
        boolean pushEnable = Prefs.getBoolean(this, "pushEnable", false);
        // The stored states are applied before the listeners are attached, so restoring them
        // neither writes Prefs nor sends push states.
        pushSwitch.setChecked(pushEnable);
        retargetSwitch.setChecked(Prefs.getBoolean(this, "ps_retarget", true));
        reminderSwitch.setChecked(Prefs.getBoolean(this, "ps_reminder", true));
        etiquetteSwitch.setChecked(Prefs.getBoolean(this, "ps_etiquette", true));
        setSubSwitchesEnabled(pushEnable);

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The master switch stores the date of each change along with its value, and it is
                // reported with an empty kind.
                Prefs.putString(SettingsActivity.this, "pushAgreeCheckDate", AppUtils.getToday());
                Prefs.putBoolean(SettingsActivity.this, "pushEnable", isChecked);
                ((MainActivity) MainActivity.appContext).sendPushState("", isChecked ? "1" : "0");
                // Turning push off only greys out the kind switches; their stored values stay as
                // they were.
                setSubSwitchesEnabled(isChecked);
            }
        });
        retargetSwitch.setOnCheckedChangeListener(new PushKindListener("retarget"));
        reminderSwitch.setOnCheckedChangeListener(new PushKindListener("reminder"));
        etiquetteSwitch.setOnCheckedChangeListener(new PushKindListener("etiquette"));

        if (AppUtils.isShopLoginEnabled(this)) {
            setupMemberRow();
        }
    }

    /**
     * One listener serves all three kinds: op "reminder" writes "ps_reminder", the same key that
     * onCreate reads.
     */
    final class PushKindListener implements CompoundButton.OnCheckedChangeListener {
        private final String op;

        PushKindListener(String op) {
            this.op = op;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(logTag, "ps_" + op + ":" + isChecked);
            Prefs.putBoolean(SettingsActivity.this, "ps_" + op, isChecked);
            ((MainActivity) MainActivity.appContext).sendPushState(op, isChecked ? "1" : "0");
        }
    }

    // every other kind of notification needs push to be on
    private void setSubSwitchesEnabled(boolean enabled) {
        retargetSwitch.setEnabled(enabled);
        reminderSwitch.setEnabled(enabled);
        etiquetteSwitch.setEnabled(enabled);
    }

    private void setupMemberRow() {
        findViewById(R.id.screens_member_row).setVisibility(View.VISIBLE);
        TextView stateView = (TextView) findViewById(R.id.screens_member_state);
        Button memberButton = (Button) findViewById(R.id.screens_member_button);

        if (!shopLoggedIn) {
            stateView.setText(R.string.screens_settings_logged_out);
            memberButton.setText(R.string.screens_login);
            memberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null returnUrl falls back to "reload"; any other value is the
                    // page that loads after the login.
                    LoginActivity.returnMethod = returnUrl == null || returnUrl.equals("") ? "reload" : returnUrl;
                    Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(i);
                    // Settings closes as the login opens, so it does not come back into view when
                    // the login finishes.
                    finish();
                }
            });
        } else {
            String memberId = Prefs.getString(this, "byappsID", "");
            // For a stored id "abc" the text reads as the logged-in string followed by " (abc)";
            // with no id, only the string is shown.
            stateView.setText(getString(R.string.screens_settings_logged_in) + (memberId.equals("") ? "" : " (" + memberId + ")"));
            memberButton.setVisibility(View.GONE);
        }
    }

    private void close() {
        finish();
        // The closing animation is set after finish; the close button and back both come through
        // here.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        // This keeps the rule stated for instance: another activity that has since replaced it is
        // left in place.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
