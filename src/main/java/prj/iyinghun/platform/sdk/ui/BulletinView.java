/*
 * Builds an announcement panel in code and shows it as a modal dialog that the back key cannot
 * close, so only its buttons lead out. The forceMsg value given to the constructor picks the mode.
 * With 1, only the quit button shows, and pressing it finishes the init activity and kills the
 * process. With any other value, only the top-right close button shows, and closing reports
 * through the callback from setCallBack whether the data carries an update URL. Callers construct
 * the panel, then call setText, setCallBack and showDialog; setCallBack must run before the close
 * button is pressed, because callBackInit reads both the callback and the data it stored.
 */
package prj.iyinghun.platform.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.UIManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.YH_Common;

public class BulletinView extends LinearLayout {

    /**
     * Static, so it is shared across instances; only closeLoginDialog touches it, and it never
     * affects this panel's own dialog.
     */
    private static ProgressDialog progressDialog;

    private Context mContext;
    private LinearLayout view;
    private JSONObject data;
    private ICallback callback;
    /**
     * Widths in dp, turned into pixels through dip2px: wKuang sizes the title bar and wEtx_k sizes
     * the text row.
     */
    private int wKuang = 350;
    private int wEtx_k = 290;
    private int forceMsg = 1;    //1是强制  其他非强制

    private TextView tv_text;

    private AlertDialog dialog;

    public BulletinView(Context context, int forceMsg) {
        super(context);
        mContext = context;
        view = this;
        this.forceMsg = forceMsg;
        initLoginView();
    }

    /**
     * Parses the string as HTML, so markup is rendered and links can be tapped through the
     * movement method set in initLoginView; tv_text exists only after the constructor has run
     * initLoginView.
     */
    public void setText(String string) {
        tv_text.setText(Html.fromHtml(string));
    }

    public void initLoginView() {
        // The text row is 150 dp tall, or 190 dp only when forceMsg is exactly 0. Other non-forced
        // values also hide the quit row but keep 150 dp. At density 2.0, 190 dp becomes 380 px.
        int height = dip2px(mContext, 150);
        if (forceMsg == 0) {
            height = dip2px(mContext, 190);
        }

        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(dip2px(mContext, wKuang), dip2px(mContext, 50));
        LinearLayout.LayoutParams params_login = new LinearLayout.LayoutParams(dip2px(mContext, wEtx_k), height);
        RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_btn_close = new RelativeLayout.LayoutParams(dip2px(mContext, 30), dip2px(mContext, 30));

        params0.bottomMargin = dip2px(mContext, 10);
        params_login.bottomMargin = dip2px(mContext, 10);

        RelativeLayout lh_0 = new RelativeLayout(mContext);
        lh_0.setLayoutParams(params0);

        TextView tv_lh_0 = new TextView(mContext);
        tv_lh_0.setTextColor(Color.parseColor("#3E3E3E"));
        tv_lh_0.setText("公告");
        tv_lh_0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_lh_0.setLayoutParams(params_title);

        Button btn_lh_0 = new Button(mContext);
        btn_lh_0.setBackgroundDrawable(UIManager.getDrawableImg(mContext, "iyh_btn_close.png"));
        params_btn_close.addRule(RelativeLayout.CENTER_VERTICAL);
        params_btn_close.addRule(RelativeLayout.ALIGN_PARENT_END);
        params_btn_close.rightMargin = dip2px(mContext, 20);
        btn_lh_0.setLayoutParams(params_btn_close);

        lh_0.setBackgroundColor(Color.parseColor("#F1F1F1"));
        lh_0.addView(tv_lh_0);
        lh_0.addView(btn_lh_0);

        LinearLayout lh_1 = new LinearLayout(mContext);
        lh_1.setLayoutParams(params_login);

        tv_text = new TextView(mContext);
        tv_text.setHeight(dip2px(mContext, 250));
        tv_text.setTextColor(Color.BLACK);
        tv_text.setText(Html.fromHtml(""));
        tv_text.setTextIsSelectable(true);
        tv_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // LinkMovementMethod lets taps on links in the HTML reach them; the text can also be
        // selected.
        tv_text.setMovementMethod(LinkMovementMethod.getInstance());

        lh_1.addView(tv_text);

        LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(dip2px(mContext, 300), dip2px(mContext, 40));
        params_btn.bottomMargin = dip2px(mContext, 10);

        LinearLayout.LayoutParams params_btn_2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout lh_btn_0 = new LinearLayout(mContext);

        Button btn_lh_2 = new Button(mContext);

        btn_lh_2.setText("退出游戏");
        btn_lh_2.setBackgroundResource(UIManager.getDrawable(mContext, "iyh_button_blue"));
        btn_lh_2.setLayoutParams(params_btn_2);

        lh_btn_0.setLayoutParams(params_btn);
        lh_btn_0.addView(btn_lh_2);

        LinearLayout.LayoutParams params_lh = new LinearLayout.LayoutParams(dip2px(mContext, 350), dip2px(mContext, 300));
        view.setLayoutParams(params_lh);
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.VERTICAL);

        view.addView(lh_0);
        view.addView(lh_1);
        view.addView(lh_btn_0);

        view.setBackgroundColor(Color.parseColor("#FCFCFC"));

        // Exactly one exit is left visible: forced mode hides the close button, and every other
        // value hides the quit row.
        if (forceMsg == 1) {
            btn_lh_0.setVisibility(GONE);
        } else {
            lh_btn_0.setVisibility(GONE);
        }

        btn_lh_2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                // Finishes the activity that YH_Common keeps as the init context, then kills this
                // process, so nothing of the app keeps running after a forced notice.
                YH_Common.getInstance().getInitContext().finish();
                int pid = android.os.Process.myPid();
                if (pid != 0) {
                    android.os.Process.killProcess(pid);
                }
            }
        });

        btn_lh_0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                // In non-forced mode, control returns to the caller through callBackInit only
                // after the dialog has been dismissed.
                callBackInit();
            }
        });
    }

    @SuppressLint("NewApi")
    public void showDialog() {
        // The dialog is built on the first call and kept; later calls just show it again with the
        // same panel.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            dialog.setOnKeyListener(keylistener);
            dialog.setCanceledOnTouchOutside(false);
            // Window size and content are applied after show(), once the window exists, so this
            // panel replaces the default alert layout at 350 dp wide.
            dialog.show();
            dialog.getWindow().setLayout(dip2px(mContext, 350), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(view);
            // Clearing this flag lets the dialog window take soft keyboard input.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            dialog.show();
        }
    }

    // 屏蔽返回键
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            // Returning true for the first back press consumes it, so back never dismisses the
            // panel; repeats and all other keys return false and get default handling.
            return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0;
        }
    };

    public void setCallBack(ICallback callback, JSONObject data) {
        this.callback = callback;
        this.data = data;
    }

    public void callBackInit() {
        // Reads content.updateUrl from the data given to setCallBack. When it is non-empty, the
        // whole data object is reported with flag 2; when it is missing or empty, flag 0 is
        // reported with null data.
        String updateUrl = data.optJSONObject("content").optString("updateUrl");
        if (!TextUtils.isEmpty(updateUrl)) {
            callback.onFinished(2, data);
        } else {
            callback.onFinished(0, null);
        }
    }

    public void closeDialog() {
        // Does nothing before the first showDialog or when the dialog is already hidden; the
        // dialog object is kept so it can be shown again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void closeLoginDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * dp to px
     */
    public int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 350 dp at density 1.5 gives 525.0 + 0.5 and truncates to
        // 525, and 15 dp at 1.5 gives 22.5 + 0.5 = 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
