/*
 * Parses the retarget check reply and acts on its result code. For result 1 it shows a
 * notification for the product in the stored retarget data, fetching the product's thum image
 * first when it is non-empty; the image listener classes then finish through the fields kept here.
 * It also schedules step retargetNo+1 when next_retarget_time is positive. For result 2 it shows
 * nothing and schedules the next step after a short fixed delay when next_retarget_time is
 * positive. Any other code logs the server's message. A missing or malformed field ends handling
 * in the JSONException catch.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

class RetargetResponseListener implements  Response.Listener<String> {

    final NotiReceiver receiver;
    final JSONObject retargetData;
    final Context context;
    final Intent intent;
    final int retargetNo;
    final RetargetManager retargetManager;


    RetargetResponseListener(NotiReceiver nr ,   JSONObject retargetData , Context context , Intent intent , RetargetManager retargetManager , int retargetNo){
        this.receiver = nr;
        this.retargetData = retargetData;
        this.context = context;
        this.intent = intent;
        this.retargetManager =retargetManager;
        this.retargetNo = retargetNo;
    }

    @Override
    public void onResponse(String s) {

        Log.d(receiver.logTag,"response:"+s);

        try {
            JSONObject server_res = new JSONObject(s);


            Log.d(receiver.logTag,"result:" + server_res.getInt("result"));

            if(server_res.getInt("result")==1){
                Log.d(receiver.logTag, retargetData.toString());
                JSONObject product = retargetData.getJSONObject("data");

                // A missing thum or title key throws before the scheduling below, so that step is
                // then not rescheduled.
                if(!product.getString("thum").equals("")) {

                    Response.Listener<Bitmap> imageListener = new RetargetImageListener(this, product, server_res);
                    Response.ErrorListener imageError = new RetargetImageErrorListener(this, product, server_res);

                    ImageRequest imageRequest = new ImageRequest(product.getString("thum"), imageListener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, imageError);

                    RequestQueueProvider.getInstance(context).getRequestQueue().add(imageRequest);
                }else{
                  receiver.showRetargetNotification(context,intent,product,server_res,null);
                }

                // next_retarget_time is given in hours
                if(server_res.getInt("next_retarget_time")>0){
                    // The hours value is multiplied out, for example 2 becomes 7200 in the
                    // argument passed to schedule.
                    retargetManager.schedule(retargetNo+1,server_res.getInt("next_retarget_time")*3600);
                }

            }else if(server_res.getInt("result")==2){
                if(server_res.getInt("next_retarget_time")>0){
                    // Here next_retarget_time only gates the call; the delay is always 10,
                    // whatever its value.
                    retargetManager.schedule(retargetNo+1,10);
                }
            }else{
                Log.d(receiver.logTag,server_res.getString("message"));
            }

        } catch (JSONException e) {
            Log.d(receiver.logTag,"jsonexception:"+e.getMessage());
        }
    }
}
