package cc.shoplink.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the products the shop's pages report (byapps://setProductItem) and arms the reminder
 * alarm. Each round broadcasts NotiReceiver with msg_type "retarget_check"; round n reminds of the
 * n-th most recently viewed product. The round number is stored as "retarget_no".
 */
public class RetargetManager {

    String logTag = "*>RetargetManager";

    final Context context;
    // Products, the most recently viewed first. Each has code, title, thum, link.
    public JSONArray retargetList = new JSONArray();
    // The server's "retarget" switch ("Y" or "N").
    public String retargetYn = "N";

    public RetargetManager(Context context) {
        this.context = context.getApplicationContext();
        restore();
    }

    /**
     * Adds a product reported by the page. A product already in the list moves to the front.
     */
    public void saveProduct(String json) {
        try {
            JSONObject product = new JSONObject(json);
            String code = product.getString("code");
            JSONArray list = new JSONArray();
            list.put(product);
            for (int i = 0; i < retargetList.length(); i++) {
                JSONObject item = retargetList.getJSONObject(i);
                if (!item.optString("code").equals(code)) list.put(item);
            }
            retargetList = list;
            Log.d(logTag, "saveProduct:" + code + " count:" + retargetList.length());
        } catch (JSONException e) {
            Log.d(logTag, "saveProduct error:" + e.getMessage());
        }
    }

    /**
     * Removes the product with this code (it has been ordered).
     */
    public void deleteProduct(String code) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < retargetList.length(); i++) {
            JSONObject item = retargetList.optJSONObject(i);
            if (item != null && !item.optString("code").equals(code)) list.put(item);
        }
        retargetList = list;
        Log.d(logTag, "deleteProduct:" + code + " count:" + retargetList.length());
    }

    public void save() {
        Prefs.putString(context, "retarget_list", retargetList.toString());
        Prefs.putString(context, "retarget", retargetYn);
    }

    public void restore() {
        retargetYn = Prefs.getString(context, "retarget", "N");
        try {
            retargetList = new JSONArray(Prefs.getString(context, "retarget_list", "[]"));
        } catch (JSONException e) {
            retargetList = new JSONArray();
        }
    }

    /**
     * The product for round no (1 is the most recent): {"result": true, "data": product}, or
     * {"result": false} when there is none.
     */
    public JSONObject getRetargetData(int no) {
        JSONObject res = new JSONObject();
        try {
            if (no >= 1 && no <= retargetList.length()) {
                res.put("result", true);
                res.put("data", retargetList.getJSONObject(no - 1));
            } else {
                res.put("result", false);
            }
        } catch (JSONException e) {
            Log.d(logTag, "getRetargetData error:" + e.getMessage());
        }
        return res;
    }

    /**
     * The app log's answer: keeps the shop's switch; anything but "Y" cancels the alarm. The first
     * round is armed when the app is left or closed, not while it is open.
     */
    public void schedule(String yn, long seconds) {
        retargetYn = yn;
        if (!yn.equals("Y")) {
            cancelAlarm();
        }
    }

    /**
     * The app is left or closed: arms the first round when the switch is "Y" and the shop's
     * retarget_time is above 0.
     */
    public void scheduleFirst(String time) {
        long seconds = AppUtils.parseTime(time);
        if (retargetYn.equals("Y") && seconds > 0) {
            schedule(1, seconds);
        }
    }

    /**
     * Arms round no after the given seconds.
     */
    public void schedule(int no, long seconds) {
        Prefs.putInt(context, "retarget_no", no);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, getAlarmIntent());
        Log.d(logTag, "schedule no:" + no + " after:" + seconds);
    }

    /**
     * Turning the reminders off (the user is back in the app) cancels the pending round.
     */
    public void setActive(boolean active) {
        if (!active) {
            cancelAlarm();
        }
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent();
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        Log.d(logTag, "cancelAlarm");
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, NotiReceiver.class);
        intent.putExtra("msg_type", "retarget_check");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
