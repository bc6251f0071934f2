/*
 * Shows a full-screen black splash image, then checks two runtime permissions, activity
 * recognition and phone state, and opens asd2WebViewActivity once both are accounted for. Progress
 * is kept in request_num, where the walk permission adds 1 and the phone-state permission adds 2,
 * so a total of 3 means both are done. The image loader's completion listener starts a worker
 * thread that makes the first checks and may issue permission requests. onRequestPermissionsResult
 * adds the counts that arrive later and requests whichever permission is still missing.
 * openWebView launches the next screen only when the count reaches 3, and only once.
 */
package com.lormebex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lormebex.sdoifusjsfdjoi2398WebView.asd2WebViewActivity;

public class dso30425SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public ImageView imageView;
    /**
     * Request codes passed to requestPermissions and matched again in the switch of
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_PHONE_STATE = 1;
    public static final int REQUEST_WALK = 2;
    /**
     * Sum of units counted so far: 1 for the walk permission, 2 for phone state. Example: walk
     * already granted (1) plus phone state granted from the dialog (2) gives 3, which lets
     * openWebView proceed.
     */
    public int request_num = 0;
    /**
     * Set by openWebView before it starts the next activity, so a later call that also sees
     * request_num >= 3 does not launch it a second time.
     */
    public boolean is_show_web_view = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because a
        // window feature cannot be requested once content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imageView = findViewById(R.id.imageView);
        imageView.setBackgroundColor(Color.BLACK);

        // Images are cached on disk but not in memory, and the view is cleared before each load.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheFileCount(5)
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The singleton must be initialized before displayImage is called.
        imageLoader.init(config);
        imageLoader.displayImage("drawable://" + R.drawable.splash, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Runs the checks on a new thread, so the two-second sleep inside openWebView
                // happens off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        boolean need_alert = false;

                        //##########运动权限################
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.d("walk-","[权限]ACTIVITY_RECOGNITION 未获得");
                            // ACTIVITY_RECOGNITION is checked only on Q and later. Below Q the
                            // walk unit is counted at once (the else branch that adds 1).
                            int granting=ContextCompat.checkSelfPermission(dso30425SplashActivity.this,
                                    Manifest.permission.ACTIVITY_RECOGNITION);
                            if (granting != PackageManager.PERMISSION_GRANTED) {
                                // A true rationale means the user denied the permission before.
                                // The unit is then counted without asking again, so the flow is
                                // not blocked.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(dso30425SplashActivity.this, Manifest.permission.ACTIVITY_RECOGNITION)){
                                    Log.d("walk-","[权限]ACTIVITY_RECOGNITION 以拒绝，需要进入设置权限界面打开");
                                    request_num += 1;
                                }else{
                                    // The walk request is deferred until after the phone-state
                                    // check, so both requests can go out from the same pass.
                                    need_alert = true;
                                }
                                alertMsg("日志6", String.valueOf(request_num));
                            }else {
                                Log.d("walk-","[权限]ACTIVITY_RECOGNITION ready");
                                request_num += 1;
                            }
                        }else {
                            request_num += 1;
                        }
                        //////////////////////////////////
                        alertMsg("日志5", String.valueOf(request_num));
                        //##### imei 权限########
                        if (ContextCompat.checkSelfPermission(dso30425SplashActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // Same rule for phone state: an earlier denial counts as done (+2),
                            // otherwise a request is made and its +2 arrives in
                            // onRequestPermissionsResult.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(dso30425SplashActivity.this, Manifest.permission.READ_PHONE_STATE)){
                                Log.d("walk-","[权限]ACTIVITY_RECOGNITION 以拒绝，需要进入设置权限界面打开");
                                request_num += 2;
                            }else {

                                ActivityCompat.requestPermissions(dso30425SplashActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                            }
                            alertMsg("日志7", String.valueOf(request_num));
                        }else {
                            request_num += 2;
                        }
                        if (need_alert){
                            alertMsg("日志8", String.valueOf(request_num));
                            ActivityCompat.requestPermissions(dso30425SplashActivity.this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_WALK);
                            Log.d("walk-","[权限]ACTIVITY_RECOGNITION 未彻底拒绝拒绝，请求用户同意");
                        }
                        alertMsg("日志4", String.valueOf(request_num));
                        Log.e("splashActivity","早已授权!!!!!!!!!!!!!!!!!!!!!!!");
                        // Succeeds only if both units were counted here. Otherwise the permission
                        // results call openWebView again.
                        openWebView();
                    }
                }.start();

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed splash load takes the same path with a null bitmap, so the permission
                // flow still runs.
                onLoadingComplete(imageUri, view, null);
            }
        });

    }




    /**
     * Writes only to the log; nothing is shown on screen.
     */
    public void alertMsg(String title, String msg){
        Log.e("alertMsg*****",title+" : "+ msg);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each branch counts its unit whenever the result array is non-empty, whatever value it
        // holds. It then tries to open the web view and, if the total is still under 3, requests
        // the other permission. Example on Q: phone-state result gives 0+2=2, so openWebView fails
        // and ACTIVITY_RECOGNITION is requested; that result gives 3 and the web view opens.
        switch (requestCode) {
            case REQUEST_WALK:
                // If request is cancelled, the result arrays arearray is empty.
                if (grantResults.length > 0) {
                    request_num += 1;
                    Log.e("splashActivity","授权walk完成!!!!!!!!!!!!!!!!!!!!!!!");
                    if(!openWebView()) {
                        ActivityCompat.requestPermissions(dso30425SplashActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                    }
                }
                break;
            case REQUEST_READ_PHONE_STATE://Manifest.permission.READ_PHONE_STATE
                alertMsg("shouquan", String.valueOf(grantResults.length));
                if (grantResults.length > 0) {
                    request_num += 2;
                    Log.e("splashActivity","授权imei完成!!!!!!!!!!!!!!!!!!!!!!!");
                    // Below Q the walk permission has no runtime dialog, so its unit is added here
                    // if it was not already counted.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (request_num < 3)){
                        request_num += 1;
                    }
                    if(!openWebView()){
                        ActivityCompat.requestPermissions(dso30425SplashActivity.this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_WALK);
                    }
                }
                break;
        }
    }


    /**
     * Returns true when the launch path was taken, including when the sleep was interrupted,
     * because is_show_web_view is already set by then. Returns false while request_num < 3 or
     * after a launch.
     */
    public boolean openWebView(){
        if ((request_num >= 3) && !is_show_web_view){
            is_show_web_view = true;
            try {
                // Blocks the calling thread for two seconds. That is the worker thread from the
                // splash listener, or the main thread when called from onRequestPermissionsResult.
                Thread.sleep(2000);
                Intent intent = new Intent(dso30425SplashActivity.this, asd2WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(0,0);//去除页面切换时候的动画
                finish(); //关闭当前activity
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
