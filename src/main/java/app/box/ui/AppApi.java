/*
 * Builds the AppBox server URLs for the app list and for usage statistics and fires each one as an
 * HttpTask. List results reach the caller through a RequestCallback; stat results are discarded.
 */
package app.box.ui;

import android.content.Context;
import android.util.Log;

import com.norrivik.appbox.AppBox;

import app.box.net.HttpCallback;
import app.box.net.HttpTask;

public class AppApi {
    public static String appId="";
    // the AppBox server that both requests go to
    public static String host="https://api.host.example/";
    public static AppApi instance;

    /**
     * Saves appId in the static field before building the URL and always returns an empty string;
     * the real answer arrives later through callback.onResult or onError. For example, appId "x"
     * with version 3 requests appBox/list/app/x/ver/3/uid/ followed by the UID and /client/15/.
     */
    public static String requestVersion(String appId,Context context, int version, final RequestCallback callback) {
        AppApi.appId=appId;
        if (instance == null) {
            instance = new AppApi();
        }
        if (instance != null) {
            String url = AppApi.host+"appBox/list/app/" + AppApi.appId + "/ver/" + version + "/uid/" + AppBox.getUID() +  "/client/15/";
            if(AppBox.DEBUG){
                Log.d("AppBox"," start request  ");
            }
            new HttpTask(url, new ResponseForwarder(instance, callback)).execute();
            return "";
        }
        return "";
    }


    /**
     * Fire-and-forget: both callbacks are empty, so a failed stat request goes unnoticed.
     */
    public static void sendStat(String appId,String type, int id) {
        String url = AppApi.host+"appBox/stat/app/"+appId+"/type/" + type + "/id/" + id + "/uid/" + AppBox.getUID();
        new HttpTask(url, new HttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure(String result) {

            }
        }).execute();
    }
}
