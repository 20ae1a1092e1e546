/*
 * Handles incoming Firebase data messages. When the stored pushEnable preference is on,
 * sendNotification routes each message by msg_type. An is_alive message only reports receipt to
 * the server. A naverlive message reports receipt and then shows a notification with a downloaded
 * image. Any other type reports receipt only when push_back is "Y", then shows a notification,
 * with an image when image_url is set. When push is off, only is_alive messages are reported.
 * Receipt reports go through sendPushCheck, a form-encoded POST on the shared Volley queue. A
 * failed image download falls back to a notification without a picture. New registration tokens
 * are handed to MainActivity.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    String logTag = "*>MyFireBaseMessagingService";


    private void sendNotification(RemoteMessage message, Context context) {

        Log.d(logTag, "sendNotification:"+message.toString());

        // Each of these may be null when the payload lacks the key.
        String msg_type = message.getData().get("msg_type");
        String msg_idx = message.getData().get("msg_idx");
        String image_url = message.getData().get("image_url");
        String pushBack = message.getData().get("push_back");

        if(msg_type.equals("is_alive")) {
            // The short_cut field is passed as the URL here. sendPushCheck replaces a missing or
            // empty one with the default push_checker endpoint.
            sendPushCheck(context, msg_idx, msg_type, message.getData().get("short_cut"));
            return;
        }


        // Unlike other types, naverlive always reports receipt. An api_url key in the payload
        // replaces the default endpoint even when its value is empty, and sendPushCheck then falls
        // back to the default again.
        if(msg_type.equals("naverlive")){
            Log.d(logTag, "naverlive");

            String api_url = AppConfig.apiHost + "/API6.0/push_checker.php";
            if(message.getData().containsKey("api_url")) api_url = message.getData().get("api_url");
            sendPushCheck(context , msg_idx , msg_type , api_url);

            // On success the bitmap is attached. On failure the same notification is shown without
            // it, so a bad image URL does not drop the message.
            Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    AppUtils.showNotification(context,message,null,bitmap);
                }
            };

            Response.ErrorListener imageError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.showNotification(context,message,null,null);
                }
            };

            // The 0, 0 limits ask Volley to decode the image at its own size without downscaling,
            // and ARGB_8888 keeps an alpha channel.
            ImageRequest imageRequest = new ImageRequest(image_url,imageListener,0,0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,imageError);

            RequestQueueProvider.getInstance(context).getRequestQueue().add(imageRequest);
            return;

        }




        // For types other than is_alive and naverlive, the receipt report is opt-in per message
        // through push_back.
        if("Y".equals(pushBack)) {
            String api_url = AppConfig.apiHost + "/API6.0/push_checker.php";
            if(message.getData().containsKey("api_url")) api_url = message.getData().get("api_url");
            sendPushCheck(context , msg_idx , msg_type , api_url);
        }

        // With no image to fetch, the notification is shown at once, with no network round trip.
        if(image_url==null || image_url.equals("")) {
            AppUtils.showNotification(context,message,null,null);
            return;
        }



        Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                AppUtils.showNotification(context,message,null,bitmap);
            }
        };

        Response.ErrorListener imageError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showNotification(context,message,null,null);
            }
        };

        ImageRequest imageRequest = new ImageRequest(image_url,imageListener,0,0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,imageError);

        RequestQueueProvider.getInstance(context).getRequestQueue().add(imageRequest);





    }


    /**
     * Posts a receipt report (app_op "rvc") with the message type and index, device identifiers
     * from Prefs and the app version and language. The Prefs values are read here, before the
     * request is queued, so the values current at the time of this call are sent. The reply and
     * any error are ignored, so a failed report is neither retried nor surfaced.
     */
    private void sendPushCheck(final Context context , final String msg_idx , final String msg_type , String url){

        String lang = AppUtils.getLanguage(context);
        final String app_uid = Prefs.getString(context,"app_uid","");
        final String app_gaid = Prefs.getString(context,"app_gaid","");
        // leaveTime falls back to the current time in seconds when nothing is stored, for example
        // 12,345,678 ms becomes 12,345.
        final long leaveTime = Prefs.getLong(context,"leaveTime",System.currentTimeMillis()/1000);

        // Both callers may pass a null or empty URL; either case uses the default push_checker
        // endpoint.
        if(url==null || url.equals("")) url = AppConfig.apiHost+"/API6.0/push_checker.php";
        StringRequest fetchRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> hs = new HashMap<String, String>();
                hs.put("Content-Type","application/x-www-form-urlencoded");
                return hs;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String,String> hs = new HashMap<String,String>();
                hs.put("app_id","YOUR_APP_ID");
                hs.put("app_uid",app_uid);
                hs.put("app_gaid",app_gaid);
                hs.put("app_op","rvc");
                hs.put("app_os","android");
                hs.put("app_ver",AppUtils.getAppVersion(context));
                hs.put("app_lang",lang);
                hs.put("msg_type",msg_type);
                hs.put("msg_idx",msg_idx);
                hs.put("leave_time",""+leaveTime);

                return hs;
            }
        };

        RequestQueueProvider.getInstance(context).getRequestQueue().add(fetchRequest);
    }



    /**
     * Only messages with a data payload are handled; a message with an empty data map does nothing
     * here. pushEnable counts as off until it has been stored as true.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (message.getData().size() > 0) {

            boolean push_enable = Prefs.getBoolean(MyFireBaseMessagingService.this,"pushEnable",false);
            if(push_enable) sendNotification(message,MyFireBaseMessagingService.this);
            else{
                // With push off, is_alive messages are still reported, using short_cut as the URL
                // just as sendNotification does.
                String msg_type = message.getData().get("msg_type");
                if(msg_type.equals("is_alive")) sendPushCheck(MyFireBaseMessagingService.this,message.getData().get("msg_idx"),msg_type,message.getData().get("short_cut"));
            }

        }


    }

    /**
     * The cast requires MainActivity.appContext to hold a MainActivity instance when a token
     * arrives. Empty or null tokens are logged but not registered.
     */
    @Override
    public void onNewToken( String token) {
        super.onNewToken(token);
        Log.d(logTag, "onNewToken:" + token);
        if(token!= null && !token.equals("")) ((MainActivity) MainActivity.appContext).registerDeviceToken(token);
    }
}
