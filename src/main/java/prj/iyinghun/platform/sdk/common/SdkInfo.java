package prj.iyinghun.platform.sdk.common;

import android.content.pm.ActivityInfo;

/**
 * SDK 运行信息 (单例). The orientation is set by YHSDK.init and requested by the pay activities.
 */
public class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value. Until init sets it, the activities request no
     * particular orientation.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        return instance;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
