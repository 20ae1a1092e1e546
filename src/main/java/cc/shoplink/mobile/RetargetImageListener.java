/*
 * Volley success callback for a retarget product image. It logs the load, then passes the bitmap,
 * the stored product and the server reply to the receiver's showRetargetNotification, reusing the
 * context and intent held by the RetargetResponseListener that queued the request.
 */
package cc.shoplink.mobile;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

class RetargetImageListener implements Response.Listener<Bitmap> {

    final RetargetResponseListener responseListener;
    final JSONObject product;
    final JSONObject server_res;

    RetargetImageListener(RetargetResponseListener req , JSONObject product , JSONObject server_res){
        this.responseListener = req;
        this.product = product;
        this.server_res = server_res;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        Log.d(responseListener.receiver.logTag,"retarget image loaded");
        responseListener.receiver.showRetargetNotification(responseListener.context,responseListener.intent,product,server_res,bitmap);
    }
}
