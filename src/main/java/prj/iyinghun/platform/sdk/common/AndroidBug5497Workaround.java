package prj.iyinghun.platform.sdk.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Works around Android issue 5497: in a full-screen window adjustResize does not shrink the
 * content when the soft keyboard shows, so inputs near the bottom end up under it. A global
 * layout listener resizes the given view to the part of the screen the keyboard leaves, and gives
 * it back its own height when the keyboard hides.
 */
public class AndroidBug5497Workaround {

    /**
     * true while the soft keyboard is up (shared by every assisted view).
     */
    public static boolean isKeyBoard = false;

    public static void assistActivity(Activity activity, View view) {
        new AndroidBug5497Workaround(activity, view);
    }

    private Activity mActivity;
    private View mChildOfContent;
    /** Bottom of the visible frame at the last check, on screen */
    private int visibleBottomPrevious;
    private boolean keyboardShown = false;
    /** Layout height and real height of the view before the keyboard came up */
    private int layoutHeightSansKeyboard;
    private int viewHeightSansKeyboard;

    private AndroidBug5497Workaround(Activity activity, View view) {
        mActivity = activity;
        mChildOfContent = view;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int visibleBottom = r.bottom;
        if (visibleBottom == visibleBottomPrevious) {
            return;
        }
        visibleBottomPrevious = visibleBottom;

        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        // The activity's window spans the screen, also when the view sits in a dialog over it.
        int screenHeight = mActivity.getWindow().getDecorView().getHeight();
        // More than a quarter of the screen hidden at the bottom means the keyboard is up; a
        // navigation bar alone stays well below that.
        if (screenHeight - visibleBottom > screenHeight / 4) {
            if (!keyboardShown) {
                keyboardShown = true;
                layoutHeightSansKeyboard = params.height;
                viewHeightSansKeyboard = mChildOfContent.getHeight();
            }
            // Ends the view at the top of the keyboard; a view already above it keeps its height.
            int[] location = new int[2];
            mChildOfContent.getLocationOnScreen(location);
            params.height = Math.min(viewHeightSansKeyboard, visibleBottom - location[1]);
            isKeyBoard = true;
        } else {
            if (keyboardShown) {
                keyboardShown = false;
                params.height = layoutHeightSansKeyboard;
            }
            isKeyBoard = false;
        }
        mChildOfContent.requestLayout();
    }
}
