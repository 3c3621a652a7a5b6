/*
 * Reads the default display's DisplayMetrics afresh on every call and returns the width, the
 * height, or both joined as text.
 */
package prj.iyinghun.platform.sdk.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸工具, in pixels of the default display.
 */
public class ScreenUtils {

    /**
     * Width and height joined by "x", for example "1080x1920".
     */
    public static String getScreen(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Width comes first and the metrics follow the current rotation, so a phone that gives
        // "1080x1920" in portrait gives "1920x1080" in landscape.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics, unlike getRealMetrics, can leave out system bars, so the height may be less
        // than the panel's full height.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
