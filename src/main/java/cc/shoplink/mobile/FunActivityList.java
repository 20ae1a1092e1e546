/*
 * Keeps registered activities under numbers from AppUtils.nextSequence so they can be finished
 * together; registerActivity returns the number, and finishAll calls finish on each entry without
 * removing it.
 */
package cc.shoplink.mobile;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class FunActivityList {


    String logTag="*>FunActivityList";
    HashMap<Integer,Activity> activities = new HashMap<>();


    public int registerActivity(Activity activity){
        int no= AppUtils.nextSequence();
        Log.d(logTag,"no:"+no);
        activities.put(no,activity);
        return no;
    }

    public void finishAll(){
        if(activities.size()>0){
            for(int key:activities.keySet()) {
                activities.get(key).finish();
            }
        }
    }


}
