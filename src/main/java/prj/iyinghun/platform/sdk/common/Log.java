package prj.iyinghun.platform.sdk.common;

/**
 * SDK log, written to android.util.Log under one tag. A null message prints "null".
 */
public class Log {

    private static final String TAG = "YINGHUN";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }
}
