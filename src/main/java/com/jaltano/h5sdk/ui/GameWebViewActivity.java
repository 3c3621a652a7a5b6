/*
 * Hosts the H5 game in a WebViewBase and ties it to BN_Platform. onCreate prepares the window,
 * cache manager, web view and a progress dialog, then starts the splash activity once per process.
 * When the splash returns request and result 1234, init sets up BnVersionAdapter and initializes
 * the platform. On platform result 64, startGame loads the adapter's URL through
 * CacheWebViewManager. Lifecycle events go to both gameView and BN_Platform. mActivity, gameView
 * and gameWebView are static and are overwritten by each new instance, so they always point at the
 * latest one.
 */
package com.jaltano.h5sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.jaltano.h5sdk.cache.CacheWebViewManager;
import prj.iyinghun.platform.sdk.common.AndroidBug5497Workaround;
import com.jaltano.h5sdk.iapi.H5IPageLoader;
import com.jaltano.h5sdk.webview.MyWebView;
import com.jaltano.h5sdk.webview.WebViewBase;
import com.jaltano.sdk.platform.BN_Platform;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;

@SuppressLint("StaticFieldLeak")
public class GameWebViewActivity extends Activity implements H5IPageLoader {

    /**
     * Set in onCreate to the newest instance.
     */
    public static GameWebViewActivity gameWebView = null;

    private static Activity mActivity;
    private ProgressDialog progressDialog;

    /**
     * Recreated in every onCreate. The lifecycle methods call it without a null check, so it has
     * to exist before they run.
     */
    public static WebViewBase gameView;

    private static boolean isSplashScreen = false;
    /**
     * Set only in onActivityResult, after the splash returns with result 1234.
     */
    private static boolean isSplashScreenDone = false;

    /**
     * 加载游戏入口
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        gameWebView  = this;
        // Keeps the screen on for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 游戏预热准备
        CacheWebViewManager.getInstance().init(mActivity);

        gameView = new WebViewBase(mActivity);
        // The dialog cannot be cancelled by the user. It closes only through onProgressChanged
        // above 60, fail, or onDestroy.
        progressDialog = new ProgressDialog(mActivity, 0);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("游戏正在 加载中...");
        progressDialog.show();

        BN_Platform.getInstance().onCreate(mActivity);

        // The flag is static, so the splash screen is launched once per process. init() runs when
        // that splash returns; an activity recreated after that (e.g. by the orientation change
        // that setViewOrientation requests) runs init() from here to show its new web view.
        if (!isSplashScreen) {
            isSplashScreen = true;
            Intent splashActivity = new Intent();
            splashActivity.setClass(mActivity, SplashScreenActivity.class);
            startActivityForResult(splashActivity ,1234);
        } else if (isSplashScreenDone) {
            init();
        }

    }

    /**
     * 设置游戏方向
     */
    public void setViewOrientation() {
        // An empty string, returned when no adapter child exists, leaves the orientation
        // unchanged. Values other than "0" and "1" are ignored.
        String orientation = BnVersionAdapter.getInstance().getOrientation();
        if(!TextUtils.isEmpty(orientation)) {
            if (orientation.equals("0")) {//竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (orientation.equals("1")) {//横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    /**
     * 游戏初始化
     */
    public void init() {
        // Falls back to "0.0.0" if the package lookup fails.
        String version = getVersionName(mActivity);

        // Must run before the platform callback, which reads the URL, orientation and IMEI from
        // this adapter.
        BnVersionAdapter.getInstance().init(mActivity);

        // Passes the device's current orientation, read from its configuration, to the platform.
        int orientation = (isLandscape(mActivity)) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

        BN_Platform.getInstance().init(mActivity, orientation, true, version, new ICallback() {
            @Override
            public void onFinished(int result, JSONObject data) {
                // Only result 64 continues to load the game. Every other result shows the
                // exit-only failure dialog.
                if (64 == result) {
                    String gameUrl = BnVersionAdapter.getInstance().getH5Url();
                    setViewOrientation();
                    if (TextUtils.isEmpty(gameUrl)) {
                        Log.d("游戏Url 为 null");
                        fail("游戏初始化加载失败 , 请尝试重新打开游戏");
                    } else {
                        // For URLs on this fusion app path, the placeholders are filled in before
                        // loading, and the user agent is set to WebViewBase.ua. For example,
                        // "...?os={os}&muid={muid}" becomes "...?os=android&muid=" followed by the
                        // adapter's IMEI.
                        if(gameUrl.contains("oauth.sdkhost.example/fusion/app")){
                            gameUrl = gameUrl.replace("{os}","android").replace("{muid}",BnVersionAdapter.getInstance().getIMEI());
                            gameView.getSettings().setUserAgentString(WebViewBase.ua);
                        }
                        startGame(gameUrl);
                    }
                } else {
                    fail("游戏初始化加载失败 , 请尝试重新打开游戏");
                }
            }
        });
    }

    /**
     * 开始游戏
     */
    public void startGame(String gameUrl){
        Log.e("Game Start , Url : " + gameUrl);
        // Replaces the current content with the web view. JavaInterface is given the activity and
        // the view before any page load starts.
        setContentView(gameView);
        JavaInterface.setActivity(mActivity);
        JavaInterface.setWebView(gameView);
        // Registers this activity as gameView's H5IPageLoader, so the progress and error callbacks
        // below apply to it.
        gameView.setPageLoader(this);
        CacheWebViewManager.getInstance().loadUrl(gameView, gameUrl);
        AndroidBug5497Workaround.assistActivity(mActivity, gameView);
    }

    /**
     * 加载失败的 提示
     */
    public void fail(String message) {
        // The progress dialog is dismissed first. The alert offers only "exit", which finishes the
        // activity and kills this process.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(mActivity)
                .setTitle("系统提示")
                .setMessage(message)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        int myPid = android.os.Process.myPid();
                        if (myPid != 0) {
                            android.os.Process.killProcess(myPid);
                        }
                    }
                }).show();
    }

    @Override
    public void onProgressChanged(int progress) {
        // The dialog closes at the first report above 60, for example 61. Later reports find it no
        // longer showing and do nothing.
        if (progress > 60) {
            if(null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onPageFinished(String url) {
        Log.d("Page Load Finished");
    }

    @Override
    public void onReceivedError(MyWebView view, int errorCode, String description, String failingUrl) {
        Log.d("Page Failed To Load");
        Log.d("ErrorCode : " + errorCode);
        Log.d("Desc : " + description);
        Log.d("FailingUrl : " + failingUrl);
        // Only failing URLs that contain "http:" or "https:" trigger a reload. Any other failure
        // is only logged.
        if (failingUrl.contains("http:") || failingUrl.contains("https:")) {
            gameView.reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Exit is decided by the platform. Result 27 ends the process immediately, 28 asks the
        // player to confirm, and any other result does nothing.
        BN_Platform.getInstance().exit(mActivity, new ICallback() {
            @Override
            public void onFinished(int result, JSONObject json) {
                if (27 == result) {//退出跳转
                        finish();
                        int myPid = android.os.Process.myPid();
                        if (myPid != 0) {
                            android.os.Process.killProcess(myPid);
                        }
                }else if(28 == result){//退出游戏
                    onQuitGameView();
                }
            }
        });
    }

    public void onQuitGameView(){
        new AlertDialog.Builder(this)
                .setTitle("系统提示")
                .setMessage("请确认是否要退出游戏！")
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        int myPid = android.os.Process.myPid();
                        if (myPid != 0) {
                            android.os.Process.killProcess(myPid);
                        }
                    }
                })
                .setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BN_Platform.getInstance().onStart(mActivity);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BN_Platform.getInstance().onRestart(mActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the web view along with the platform, and onResume resumes both.
        gameView.onPause();
        BN_Platform.getInstance().onPause(mActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        BN_Platform.getInstance().onResume(mActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BN_Platform.getInstance().onStop(mActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Destroys this instance's web view. The static field still points at the destroyed view
        // until the next onCreate replaces it.
        gameView.destroy();
        BN_Platform.getInstance().onDestroy(mActivity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BN_Platform.getInstance().onNewIntent(mActivity,intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BN_Platform.getInstance().onWindowFocusChanged(mActivity,hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal 1234. Any other splash result leaves isSplashScreenDone false, so
        // init is not called from here or from onCreate. The platform receives every result either
        // way.
        if (requestCode == 1234 && resultCode == 1234) {
            isSplashScreenDone = true;
            init();
        }
        BN_Platform.getInstance().onActivityResult(mActivity, requestCode, resultCode, data);
    }

    /**
     * @return 应用程序的版本名
     */
    public static String getVersionName(Context context) {
        try {
            // Reads versionName for this app's own package, with flags 0.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("getApkVersion exception, return 0.0.0. error= " + e.getMessage());
        }
        return "0.0.0";
    }

    /**
     * 判断屏幕方向(横屏)
     */
    public static boolean isLandscape(Activity activity) {
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        } else {
            return false;
        }
    }

}
