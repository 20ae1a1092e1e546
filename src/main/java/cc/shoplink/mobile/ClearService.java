package cc.shoplink.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Started by MainActivity.onDestroy. Stores the viewed products it is handed and, when the
 * server's retarget switch is "Y" and its retarget_time is above 0, arms the first round again
 * from the app's close, so it comes after the app has gone.
 */
public class ClearService extends Service {

    String logTag = "*>ClearService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String retargetYn = intent.getStringExtra("retarget_yn");
        String retargetList = intent.getStringExtra("retarget_mlist");
        String retargetTime = intent.getStringExtra("retarget_time");
        boolean etiquette = intent.getBooleanExtra("ps_etiquette", true);
        Log.d(logTag, "retarget_yn:" + retargetYn + " retarget_time:" + retargetTime + " ps_etiquette:" + etiquette);

        RetargetManager retargetManager = new RetargetManager(this);
        retargetManager.retargetYn = retargetYn;
        try {
            retargetManager.retargetList = new JSONArray(retargetList);
        } catch (JSONException e) {
            Log.d(logTag, "retarget_mlist error:" + e.getMessage());
        }
        retargetManager.save();

        retargetManager.scheduleFirst(retargetTime);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
