package prj.iyinghun.platform.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * 资源查找: the SDK has no R class of its own, so resources are found by name in the host app's
 * package, and images are read from the assets.
 */
public class UIManager {

    /** Folder of the SDK's images under assets */
    private static final String IMAGES_PATH = "yhsdk/images/";

    /**
     * Layout id by name, 0 when there is none.
     */
    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /**
     * View id by name, 0 when there is none.
     */
    public static int getID(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    /**
     * Drawable resource id by name, 0 when there is none.
     */
    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Image file from assets/yhsdk/images/, for example "iyh_btn_close.png". Null when the file
     * cannot be read.
     */
    public static Drawable getDrawableImg(Context context, String file) {
        InputStream is = null;
        try {
            is = context.getAssets().open(IMAGES_PATH + file);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UIManager getDrawableImg, " + file + " : " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
