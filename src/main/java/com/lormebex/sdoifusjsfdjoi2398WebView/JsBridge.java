/*
 * Exposes app and device details to JavaScript in a WebView and lets the page set the window's
 * status bar color. The two getters return JSON text built from static fields of
 * asd2WebViewActivity (mResources, imei, oaid), so those must be initialized before the page calls
 * them. The setter uses the activity instance passed to the constructor.
 */
package com.lormebex.sdoifusjsfdjoi2398WebView;

import android.graphics.Color;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.lormebex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    private final asd2WebViewActivity activity;

    public JsBridge(asd2WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns a string rather than an object, so the page must JSON.parse it; the values come from
     * string resources.
     */
    @JavascriptInterface
    public String getAppVersionInfo() throws JSONException {

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("name", asd2WebViewActivity.mResources.getString(R.string.app_name));
        jsonObject.put("version", asd2WebViewActivity.mResources.getString(R.string.app_version));
        jsonObject.put("platform", "android");
        jsonObject.put("app_id", asd2WebViewActivity.mResources.getString(R.string.app_id));

        return jsonObject.toString();
    }

    @JavascriptInterface
    public String getDeviceInfo() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        if(asd2WebViewActivity.imei.isEmpty()){
            jsonObject.put("imei","");
        }else{
            jsonObject.put("imei",asd2WebViewActivity.imei);
        }
        jsonObject.put("equipment_model",Build.MODEL);
        jsonObject.put("oaid",asd2WebViewActivity.oaid);

        return jsonObject.toString();
    }

    @JavascriptInterface
    public void setStatusBarColor(final String color) {
        // Bridge calls arrive on a background thread, and window changes must run on the UI
        // thread, so the change is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The color string must be in a form Color.parseColor accepts, such as "#RRGGBB"
                // or "#AARRGGBB".
                activity.getWindow().setStatusBarColor(Color.parseColor(color));
            }
        });
    }
}
