/*
 * Application subclass that, on process start, pre-initialises the Tencent X5 web core if it is
 * not already up, then starts a service that sets up the X5 environment so web views created later
 * find it loaded. The callbacks of both steps only log.
 */
package com.jaltano.h5sdk.webview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jaltano.sdk.platform.BN_Application;
import com.tencent.smtt.sdk.QbSdk;

import prj.iyinghun.platform.sdk.common.Log;

/**
 * 预初始化X5内核，并启动服务预加载X5环境
 */
public class H5Application extends BN_Application {

    @Override
    public void onCreate() {
        // The parent application's setup runs first, before any X5 work.
        super.onCreate();

        preinitX5WebCore();

        //启动服务，预加载X5
        Intent intent = new Intent(this, AdvanceLoadX5Service.class);
        startService(intent);
    }

    /**
     * X5内核未初始化时进行预初始化
     * void onViewInitFinished(boolean var)：
     *          false表示未使用X5内核，true表示使用了X5内核
     */
    private void preinitX5WebCore() {
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean isX5) {
                    Log.e("11初始化状态 : " + isX5);

                }

                @Override
                public void onCoreInitFinished() {
                    Log.e("11初始化状态 : onCoreInitFinished");
                }
            });
        }
    }

    /**
     * 在服务中初始化X5环境
     */
    public static class AdvanceLoadX5Service extends Service{

        @Override
        public void onCreate() {
            super.onCreate();
            // Runs in onCreate, so a second startService call while the service is alive does not
            // repeat the setup.
            initX5();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Null means the service can only be started, never bound.
            return null;
        }

        private void initX5(){
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean isX5) {
                    Log.d("初始化状态1 : "+ isX5);
                }

                @Override
                public void onCoreInitFinished() {
                    Log.d("初始化状态1 : onCoreInitFinished");
                }
            });
        }
    }

}
