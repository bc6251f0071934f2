/*
 * Hosts a WebView that loads a start URL and connects it to the device. The page gets a JsBridge
 * object, a JsBridge_ready() call once the OAID lookup ends, and jSbridge_walk(n) calls with the
 * step-counter value. The start URL is kept in private preferences together with an error count
 * "ec". onReceivedError raises the count, and on the next launch getStartUrl probes the network
 * and may replace the stored URL with one fetched from a host page. File pickers from the page are
 * held in two callback fields until onActivityResult answers them. The back key navigates WebView
 * history first, then needs a second press within two seconds to exit.
 */
package com.lormebex.sdoifusjsfdjoi2398WebView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.lormebex.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class asd2WebViewActivity extends AppCompatActivity implements SensorEventListener {
    private WebView webView;
    public static final int REQUEST_READ_PHONE_STATE = 1;
    public static Resources mResources;
    /**
     * Filled in onCreate, with oaid overwritten later by the OAID callbacks in onPageFinished.
     */
    public static String imei;
    public static String oaid;
    private final String TAG = "tiny";
    SensorManager mSensorManager;
    Sensor stepCounter;
    /**
     * Last raw reading from the step counter, which counts steps since the device booted.
     */
    float mSteps= 0;
    /**
     * Assigned in getStartUrl and later used by onReceivedError, so getStartUrl must run before
     * any page error can arrive, which onCreate ensures.
     */
    public SharedPreferences mContextSp;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme provides no action bar.
        Objects.requireNonNull(actionBar).hide();

        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.WV_Id);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        //Set whether the webview loads a page with overview mode
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over HTTPS may not pull HTTP subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        // Exposes a JsBridge instance, built with this activity, to page scripts under the global
        // name "JsBridge".
        webView.addJavascriptInterface(new JsBridge(this), "JsBridge");
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        mResources= getResources();
        // Falls back to the Android ID when the unique ID comes back empty.
        String deviceIdStr = DeviceID.getUniqueID(this);
        if (TextUtils.isEmpty(deviceIdStr)) {
            deviceIdStr = DeviceID.getAndroidID(this);
        }
        imei = deviceIdStr;
        oaid = "";
        Log.e("webView!","得到结果了!!!!!!!!!!!!!"+imei);
        // Each download is opened with an external ACTION_VIEW intent and also handed to
        // DownloadThread.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                new DownloadThread(url).start();

            }
        });
        // When "ec" is non-zero this call can block the main thread for up to about ten seconds,
        // since each of its two getres calls waits up to five.
        webView.loadUrl(getStartUrl());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        Log.e("walk", "Sensor size:" + String.valueOf(list.size()));
        for (Sensor sensor : list) {
            Log.e("walk", "Supported Sensor: " + sensor.getName());
        }
        //寻找计步传感器
        stepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter != null) {
            // The sampling period is given in microseconds: 1000000 µs means about one update per
            // second.
            mSensorManager.registerListener(this, stepCounter, 1000000); //注册传感器监听，获取数值变化 1秒更新

        } else {
            Log.e("walk", "no step counter sensor found");
        }

    }
    /**
     * With ec == 0 it returns the stored "name", or the app_url resource if none is stored.
     * Otherwise it fetches baidu.com only to test connectivity. If that returns text, ec is reset
     * and the host page's body, if non-empty, becomes the new stored and returned URL. If the
     * probe is empty, ec stays unchanged and the old URL is returned.
     */
    private String getStartUrl(){
        mContextSp = getSharedPreferences("testContextSp", MODE_PRIVATE);
        int error_cnt = mContextSp.getInt("ec", 0);
        String ret_url = mContextSp.getString("name",getResources().getString(R.string.app_url));
        if (error_cnt == 0){
            Log.e("webView!","ec------------------------0"+ret_url
            );
            return ret_url;
        }else{
            String host_url = "https://"+getResources().getString(R.string.ai)+"/android/host.html";
            String bai = getres("https://www.baidu.com");
            if (!bai.isEmpty()) {
                Log.e("webView!","ec------------------------error"
                );
                String newUrl = getres(host_url);
                SharedPreferences.Editor mContextEd = mContextSp.edit();
                mContextEd.putInt("ec", 0);
                if (!newUrl.isEmpty()) {
                    mContextEd.putString("name", newUrl);
                    mContextEd.apply();
                    Log.e("webView!","ec------------------------1"+newUrl
                    );
                    return newUrl;
                }
                mContextEd.apply();
            }
            Log.e("webView!","ec------------------------20"+ret_url
            );
            return ret_url;
        }
    }

    /**
     * Runs a GET on a new thread and waits up to five seconds. Any exception, error status or
     * timeout yields "", which callers treat as failure. On timeout the worker thread is not
     * cancelled.
     */
    public static String getres(final String url) { // 要访问的url地址
        try {
            FutureTask<String> futureTask = new FutureTask<>(  new Callable<String>() {
                @Override
                public String call() throws Exception {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    try {
                        conn.setDoInput(true);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // Lines are joined with no separator, so a one-line body such as a URL
                        // comes back without a trailing newline.
                        BufferedReader br  = new BufferedReader(new InputStreamReader(is, "utf8"));
                        StringBuilder sb = new StringBuilder();
                        while(true){
                            String line =br.readLine();
                            if (line == null){ break; }
                            sb.append(line);
                        }
                        return  sb.toString() ;
                    } finally {
                        conn.disconnect();
                    }
                }
            });
            new Thread(futureTask).start();
            return futureTask.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
        return  "";
    }



    /**
     * Exactly one of these callbacks is set, depending on which chooser entry point the WebView
     * used. Request code 0 in openFileChooseProcess ties the result back to them.
     */
    private ValueCallback<Uri> uploadFile;//选择文件回调, 单个Uri
    private ValueCallback<Uri[]> uploadFiles;//选择文件回调, Uri数组

    private void openFileChooseProcess() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");//任意类型文件
        startActivityForResult(Intent.createChooser(i, "选择文件"), 0);
    }

    @Override//从选择文件界面返回
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the stored
        // callback in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (null != this.uploadFile) {
                    Uri result = (data == null || resultCode != RESULT_OK ? null : data.getData());
                    this.uploadFile.onReceiveValue(result);
                    this.uploadFile = null;
                }

                if (this.uploadFiles != null) {
                    Uri result = (data == null || resultCode != RESULT_OK ? null : data.getData());
                    // Only a single selected Uri is passed on, wrapped in a one-element array. A
                    // null result becomes {null}.
                    this.uploadFiles.onReceiveValue(new Uri[]{result});
                    this.uploadFiles = null;
                }

            }
        } else if (resultCode == RESULT_CANCELED) {

            if (this.uploadFile != null) {
                this.uploadFile.onReceiveValue(null);

                this.uploadFile = null;

            }

            if (this.uploadFiles != null) {

                this.uploadFiles.onReceiveValue(null);

                this.uploadFiles = null;

            }

        }

    }

    /**
     * Starts at 0, so the first back press with no history always shows the toast.
     */
    private long mBackPressed;
    private static final int TIME_EXIT = 2000;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (webView.canGoBack()) {
            webView.goBack();   //后退
            return true;
        }

        if (mBackPressed + TIME_EXIT > System.currentTimeMillis()) {
            super.onBackPressed();
            return true;
        } else {
            Toast.makeText(this, "再次返回退出程序", Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mSteps = event.values[0];
        Log.e("walk", "javascript:jSbridge_walk(" + String.valueOf((int) mSteps) + ")");
        // Calls the page function with the integer part of the cumulative count on every sensor
        // update.
        webView.loadUrl("javascript:jSbridge_walk(" + String.valueOf((int) mSteps) + ")");
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    class MyWebViewClient extends WebViewClient {
        String currentUrl;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("asjidfsWebView", "shouldOverrideUrlLoading-----------------" + url);

            currentUrl = url;
            // startsWith("http") also covers https. Any other scheme is parsed as an intent URI
            // and sent outside the WebView.
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                // 非http链接交给外部应用处理
                try {
                    final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and adding BROWSABLE restricts the target to
                    // activities that accept browser links. Parse or launch failures are ignored,
                    // and the load is still cancelled by returning true.
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("asjidfsWebView", "onReceivedSslError");
            // Aborts the load on any certificate error instead of proceeding.
            handler.cancel();// 拒绝无效证书
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("asjidfsWebView", "开始访问网页");

        }

        /**
         * Ensures the OAID lookup and the JsBridge_ready() call happen only after the first
         * finished page of this client.
         */
        boolean isInit = false;

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);

            if (!isInit) {
                Log.d("asjidfsWebView", "页面加载完毕");
                // Both callbacks call JsBridge_ready(), so the page is notified whether the lookup
                // succeeds or fails; on failure oaid is "".
                DeviceID.getOAID(asd2WebViewActivity.this, new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String result) {
                        oaid = result;
                        Log.d("asjidfsWebView", "获取oaid完毕");
                        view.loadUrl("javascript:JsBridge_ready()");
                    }

                    @Override
                    public void onOAIDGetError(Throwable error) {
                        oaid = "";
                        Log.d("asjidfsWebView", "获取oaid异常" + error.getMessage());
                        view.loadUrl("javascript:JsBridge_ready()");
                    }
                });

                isInit = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("mao---", "Error: " + description);

            Toast.makeText(asd2WebViewActivity.this, "err: " + description, Toast.LENGTH_SHORT).show();
            // Raising "ec" makes the next launch's getStartUrl check connectivity and try to fetch
            // a replacement URL.
            int error_cnt = mContextSp.getInt("ec",0);
            SharedPreferences.Editor ed = mContextSp.edit();
            ed.putInt("ec",error_cnt+1);
            ed.apply();
            AlertDialog localAlertDialog = new AlertDialog.Builder(asd2WebViewActivity.this).create();
            localAlertDialog.setTitle("网络异常");
            localAlertDialog.setMessage("请切换到其他可用网络重新打开, 如果不行, 则清理应用数据后重试!");
            localAlertDialog.show();
        }

    }




    @Override
    protected void onDestroy() {
        // Removes this activity as a listener for every sensor, matching the registration made in
        // onCreate.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {

            super.onProgressChanged(webView, newProgress);
        }

        //支持获取H5的标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Copies the page's title to the activity title.
            asd2WebViewActivity.this.setTitle(title);

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.e("webview==", cm.message() + " level=" + cm.messageLevel());
            return super.onConsoleMessage(cm);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {

            Log.i("test", "openFileChooser 1");
            uploadFile = valueCallback;
            openFileChooseProcess();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            Log.i("test", "openFileChooser 2");
            uploadFile = valueCallback;
            openFileChooseProcess();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            Log.i("test", "openFileChooser 3");
            uploadFile = valueCallback;
            openFileChooseProcess();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("test", "openFileChooser 4:" + filePathCallback.toString());
            uploadFiles = filePathCallback;
            openFileChooseProcess();
            return true;
        }
    }
}
