/*
 * Application subclass whose onCreate prepares the SDK's channel state once per process, before
 * any activity starts.
 */
package com.jaltano.sdk.platform;

import android.app.Application;

import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;

/**
 * 应用入口：进程启动时加载渠道配置，
 * 使 init 之前转发的生命周期调用也能到达渠道实现
 */
public class BN_Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Passes the Application, which lives as long as the process, to ChannelManager.init,
        // which keeps it for its getters that take no Context. This runs before initCfg.
        ChannelManager.getInstance().init(this);
        YH_Common.getInstance().initCfg();
    }
}
