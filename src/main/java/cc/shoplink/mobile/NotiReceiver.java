/*
 * Turns broadcast intents carrying a msg_type extra into local notifications. A retarget_check
 * broadcast, when the push and retarget switches are on, starts handleRetargetCheck. That method
 * loads the stored retarget data for the current retarget_no from RetargetManager, posts it to the
 * retarget check endpoint and hands the reply to RetargetResponseListener. The reply handling may
 * call back into showRetargetNotification, directly or through the two image listener classes.
 * Reminder and popbanner types need push and ps_reminder on. Any other type needs push and
 * ps_retarget on and also logs the send through sendRetargetLog. In both of those cases image_url
 * is downloaded first when set, and the notification is shown with or without the bitmap.
 */
package cc.shoplink.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotiReceiver extends BroadcastReceiver {

    /**
     * Package-visible because the retarget listener classes log under this tag.
     */
    String logTag ="*>NotiReceiver";

    /**
     * Fills the notification extras on the given intent from the server reply and product, then
     * shows it. In retarget_msg, #USER# becomes the stored userName or a fixed default, and
     * #PRODUCT# becomes the product title. For example, "Hi #USER#, #PRODUCT# is back" with
     * userName "Kim" and title "Bag" gives "Hi Kim, Bag is back". Package-visible so the listener
     * classes in this package can call it.
     */
    final void showRetargetNotification(Context context , Intent intent ,  JSONObject product , JSONObject server_res , Bitmap bm){
        try {
            String msg = server_res.getString("retarget_msg");
            msg = msg.replace("#USER#",Prefs.getString(context,"userName","회원"));
            msg = msg.replace("#PRODUCT#",product.getString("title"));

            Log.d(logTag,"msg:"+msg);

            // The intent is changed in place. Unused fields are set to empty strings and
            // set_time_count to 0, replacing whatever the incoming broadcast carried under these
            // keys.
            intent.putExtra("title",context.getString(R.string.app_name));
            intent.putExtra("notice_title","");
            intent.putExtra("msg",msg);
            intent.putExtra("msg_type","retarget");
            intent.putExtra("popup","");
            intent.putExtra("image_url",product.getString("thum"));
            intent.putExtra("short_cut",product.getString("link"));
            intent.putExtra("text_color","");
            intent.putExtra("msg_idx","");
            intent.putExtra("set_time_count",0);

        } catch (JSONException e) {
            Log.d(logTag,"retarget data error:"+e.getMessage());
            // A reply or product without a needed field shows nothing.
            return;
        }

        // With a null message, the notification is built from the intent extras instead.
        AppUtils.showNotification(context,null,intent,bm);
    }


    /**
     * Records that a retarget notification was sent (app_op "retarget_push", with send_no as
     * given). The reply is only logged and errors are ignored.
     */
    private void sendRetargetLog(Context context , int send_no){
        final String app_uid = Prefs.getString(context,"app_uid","");
        final String lang = AppUtils.getLanguage(context);

        StringRequest fetchRequest = new StringRequest(Request.Method.POST, AppConfig.apiHost+"/API6.0/push_checker.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(logTag,s);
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
                hs.put("app_op","retarget_push");
                hs.put("app_id","YOUR_APP_ID");
                hs.put("app_uid",app_uid);
                hs.put("app_os","android");
                hs.put("app_ver",AppUtils.getAppVersion(context));
                hs.put("app_lang",lang);
                hs.put("send_no",""+send_no);

                return hs;
            }
        };

        RequestQueueProvider.getInstance(context).getRequestQueue().add(fetchRequest);
    }



    /**
     * Reads device and member identifiers and the current retarget step (retarget_no, 0 when
     * unset), then asks RetargetManager for that step's data. The request's success listener
     * carries this receiver, the context, intent, manager and step number. It needs them to turn
     * the reply into a notification and to schedule the next step.
     */
    private void handleRetargetCheck(final Context context , final Intent intent){

        final String app_uid = Prefs.getString(context,"app_uid","");
        final String device_id = Prefs.getString(context,"device_id","");
        final String app_gaid = Prefs.getString(context,"app_gaid","");
        final String mem_id = Prefs.getString(context,"byappsID","");
        final String mem_type = Prefs.getString(context,"mem_type","1");
        final String lang = AppUtils.getLanguage(context);
        final int retarget_no = Prefs.getInt(context,"retarget_no",0);
        final RetargetManager retargetManager = new RetargetManager(context);

        final JSONObject retarget_data = retargetManager.getRetargetData(retarget_no);
        Log.d(logTag,"retargetData:"+retarget_data.toString());
        Log.d(logTag,"retarget_no:"+retarget_no);

        try {
            // A false result stops here with nothing sent. A missing result, data or code key
            // throws, and the empty catch below also ends the check silently.
            if(!retarget_data.getBoolean("result")) return;

            final String send_code = retarget_data.getJSONObject("data").getString("code");

            // Network errors are ignored: no notification is shown and nothing is rescheduled from
            // this path.
            StringRequest fetchRequest = new StringRequest(Request.Method.POST, AppConfig.apiHost+"/API6.0/app_retarget_check_new.php", new RetargetResponseListener(this , retarget_data , context , intent , retargetManager, retarget_no), new Response.ErrorListener() {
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
                    hs.put("op","fetch");
                    hs.put("app_id","YOUR_APP_ID");
                    hs.put("app_uid",app_uid);
                    hs.put("app_gaid",app_gaid);
                    hs.put("device_id",device_id);
                    hs.put("app_os","android");
                    hs.put("app_ver",AppUtils.getAppVersion(context));
                    hs.put("app_lang",lang);
                    hs.put("mem_id",mem_id);
                    hs.put("mem_type",mem_type);
                    hs.put("send_no",""+retarget_no);
                    hs.put("send_code",send_code);

                    return hs;
                }
            };

            RequestQueueProvider.getInstance(context).getRequestQueue().add(fetchRequest);
        } catch (JSONException e) {

        }
    }



    /**
     * pushEnable defaults to off while ps_retarget and ps_reminder default to on, so nothing is
     * shown until pushEnable has been stored as true.
     */
    @Override
    public void onReceive(Context context , Intent intent) {
        Bundle bundle = intent.getExtras();

        String msg_type = bundle.getString("msg_type");
        Log.d(logTag,"onReceive:"+bundle.getString("msg_type"));
        Boolean push_enable = Prefs.getBoolean(context,"pushEnable",false);
        Boolean retarget_enable = Prefs.getBoolean(context,"ps_retarget",true);

        AppUtils.logEvent(null,false,"onReceive");

        // This branch only starts the server check. Any notification comes later, from
        // RetargetResponseListener.
        if(msg_type.equals("retarget_check") && push_enable && retarget_enable) {
            handleRetargetCheck(context,intent);
            return;
        }

        // This is a substring match, so a type such as "cart_reminder" qualifies. It is tested
        // before the retarget branch, so these types depend on ps_reminder rather than
        // ps_retarget.
        if(msg_type.contains("_reminder") || msg_type.contains("popbanner")){
             Boolean reminder_enable = Prefs.getBoolean(context,"ps_reminder",true);

             // Either switch being off drops the reminder without a notification.
             if(!push_enable || !reminder_enable){
                 return;
             }

            String imgUrl = bundle.getString("image_url");
            // A failed download still shows the notification, without a picture.
            if(imgUrl!=null && !imgUrl.equals("")) {
                Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Log.d(logTag,"1");
                        AppUtils.showNotification(context,null,intent,bitmap);
                    }
                };

                Response.ErrorListener imageError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag,"2");
                        AppUtils.showNotification(context,null,intent,null);
                    }
                };

                // Same decode settings as the retarget images: full size, ARGB_8888.
                ImageRequest imageRequest = new ImageRequest(imgUrl,imageListener,0,0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,imageError);

                RequestQueueProvider.getInstance(context).getRequestQueue().add(imageRequest);
             }else{
                 Log.d(logTag,"3");
                 AppUtils.showNotification(context,null,intent,null);
             }
             return;

        }else if(push_enable && retarget_enable) {
            // This branch is reached by every type other than the reminder types with both
            // switches on. A retarget_check with either switch off also fails this condition and
            // does nothing. A missing set_time_count reads as 0, and that value is what gets
            // logged as send_no.
            int set_time_count = intent.getIntExtra("set_time_count", 0);
            final String imgUrl = bundle.getString("image_url");

            // The send is logged before the image outcome is known, so it is recorded whether or
            // not the image loads.
            sendRetargetLog(context,set_time_count);

            // Same image handling as the reminder branch: a bitmap on success, a text-only
            // notification on failure or when there is no URL.
            if(imgUrl!=null && !imgUrl.equals("")) {
                Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Log.d(logTag,"4");
                        AppUtils.showNotification(context,null,intent,bitmap);
                    }
                };

                Response.ErrorListener imageError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(logTag,"5");
                        AppUtils.showNotification(context,null,intent,null);
                    }
                };

                ImageRequest imageRequest = new ImageRequest(imgUrl,imageListener,0,0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,imageError);

                RequestQueueProvider.getInstance(context).getRequestQueue().add(imageRequest);
            }else{
                Log.d(logTag,"6");
                AppUtils.showNotification(context,null,intent,null);
            }

        }


    }
}
