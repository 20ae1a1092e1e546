/*
 * Volley error callback for a retarget product image. It still shows the retarget notification,
 * without a bitmap, using the receiver, context and intent held by the originating
 * RetargetResponseListener together with the stored product and server reply.
 */
package cc.shoplink.mobile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

class RetargetImageErrorListener implements Response.ErrorListener {

    final RetargetResponseListener responseListener;
    final JSONObject product;
    final JSONObject server_res;

    RetargetImageErrorListener(RetargetResponseListener req , JSONObject product , JSONObject server_res){
        this.responseListener = req;
        this.product = product;
        this.server_res = server_res;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        responseListener.receiver.showRetargetNotification(responseListener.context,responseListener.intent,product,server_res,null);
    }
}
