/*
 * Builds a registration form whose name and password are generated values the keyboard cannot
 * edit, and shows it in its own static AlertDialog. showDialog stores the callback in a static
 * field and regenerates both values on every call. The register button shows a static progress
 * dialog, dismissed by closeRegDialog, and passes the values to TestActivity.reg. The back button
 * closes this dialog and after 200 ms reopens the view from TestActivity.getLoginView() with the
 * same callback.
 */
package prj.iyinghun.platform.sdk.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.iapi.ICallback;

public class TestRegView extends LinearLayout {

    /**
     * The 290 dp fields in 294 dp grey boxes leave a 2 dp border per side, the same layout as the
     * login form.
     */
    private int wKuang = 350;
    private int wEtx = 290;
    private int wEtx_k = 294;

    private EditText etx_name,etx_pass;
    /**
     * This dialog is separate from the one TestLoginView uses; it is created once and reused on
     * later calls with the same context.
     */
    private static AlertDialog dialog;
    /**
     * A new one is made on each valid register click; closeRegDialog dismisses whichever was
     * stored last.
     */
    private static ProgressDialog progressDialog;
    private LinearLayout view;
    private Context mContext;


    public TestRegView(Context context) {
        super(context);
        mContext = context;
        view = this;
        initRegView();
    }

    /**
     * Called once from the constructor; adds the title, name box, password box and button row to
     * this layout in that order.
     */
    public void initRegView() {
        LinearLayout.LayoutParams lparam_kuang = new LinearLayout.LayoutParams(dip2px(mContext, wKuang), dip2px(mContext, 50));
        LinearLayout.LayoutParams lparam_etx = new LinearLayout.LayoutParams(dip2px(mContext, wEtx), dip2px(mContext, 45));
        LinearLayout.LayoutParams lparam_etx_bg = new LinearLayout.LayoutParams(dip2px(mContext, wEtx_k), dip2px(mContext, 49));
        lparam_kuang.bottomMargin = dip2px(mContext, 10);
        lparam_etx_bg.bottomMargin = dip2px(mContext, 10);
        LinearLayout ll_title = new LinearLayout(mContext);
        ll_title.setLayoutParams(lparam_kuang);
        TextView txv_title = new TextView(mContext);
        txv_title.setTextColor(Color.parseColor("#3E3E3E"));
        txv_title.setText("注册账号");
        txv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        ll_title.setGravity(Gravity.CENTER);
        ll_title.setBackgroundColor(Color.parseColor("#F1F1F1"));
        ll_title.addView(txv_title);

        LinearLayout ll_name = new LinearLayout(mContext);
        ll_name.setLayoutParams(lparam_etx_bg);
        etx_name = new EditText(mContext);
        etx_name.setHint("请输入用户名");
        etx_name.setHintTextColor(Color.parseColor("#CCCCCC"));
        etx_name.setBackgroundColor(Color.parseColor("#FFFFFF"));
        etx_name.setTextColor(Color.parseColor("#000000"));
        etx_name.setLayoutParams(lparam_etx);
        // With no key listener the field takes no typed input, so its text comes only from
        // showDialog.
        etx_name.setKeyListener(null);
        ll_name.setGravity(Gravity.CENTER);
        ll_name.setBackgroundColor(Color.parseColor("#CCCCCC"));
        ll_name.addView(etx_name);

        LinearLayout ll_pass = new LinearLayout(mContext);
        ll_pass.setLayoutParams(lparam_etx_bg);
        etx_pass = new EditText(mContext);
        etx_pass.setHint("请输入密码");
        etx_pass.setHintTextColor(Color.parseColor("#CCCCCC"));
        etx_pass.setBackgroundColor(Color.parseColor("#FFFFFF"));
        etx_pass.setTextColor(Color.parseColor("#000000"));
        etx_pass.setLayoutParams(lparam_etx);
        // Read-only for the same reason; with no password input type set, the password shows as
        // plain text.
        etx_pass.setKeyListener(null);
        ll_pass.setGravity(Gravity.CENTER);
        ll_pass.setBackgroundColor(Color.parseColor("#CCCCCC"));
        ll_pass.addView(etx_pass);

        LinearLayout.LayoutParams lparam_btn_kuang = new LinearLayout.LayoutParams(dip2px(mContext, 300), dip2px(mContext, 50));
        lparam_btn_kuang.bottomMargin = dip2px(mContext, 10);
        LinearLayout.LayoutParams lparam_btn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lparam_btn.rightMargin = dip2px(mContext, 10);
        LinearLayout.LayoutParams lparam_btn1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lparam_btn1.leftMargin = dip2px(mContext, 10);
        LinearLayout ll_btn = new LinearLayout(mContext);
        // Two buttons of weight 1 in a sum of 2 split the 300 dp row in halves, with 10 dp inner
        // margins giving a 20 dp gap.
        ll_btn.setWeightSum(2);
        Button btn_reg = new Button(mContext);
        Button btn_back = new Button(mContext);
        btn_reg.setText("立即注册");
        btn_back.setText("返回");
        btn_reg.setLayoutParams(lparam_btn);
        btn_back.setLayoutParams(lparam_btn1);
        ll_btn.setLayoutParams(lparam_btn_kuang);
        ll_btn.addView(btn_reg);
        ll_btn.addView(btn_back);

        LinearLayout.LayoutParams lparam_main = new LinearLayout.LayoutParams(dip2px(mContext, 350), dip2px(mContext, 300));
        view.setLayoutParams(lparam_main);
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(ll_title);
        view.addView(ll_name);
        view.addView(ll_pass);
        view.addView(ll_btn);

        view.setBackgroundColor(Color.parseColor("#FCFCFC"));

        btn_reg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etx_name.getText().toString();
                String pass = etx_pass.getText().toString();
                // After showDialog both fields are non-empty, since the name ends in the appended
                // number and the password has six digits.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty((pass))) {
                    Toast.makeText(mContext, "账号 或 密码 不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog = new ProgressDialog(mContext, 0);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("正在注册...");
                    progressDialog.show();
                    // The progress dialog stays until closeRegDialog is called; the result goes to
                    // the callback stored by showDialog.
                    TestActivity.reg(name ,pass , loginCallback);
                }
            }
        });
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                // The 200 ms delay lets this dialog's dismiss run first; the login view is fetched
                // from TestActivity rather than made anew, and gets the same callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TestActivity.getLoginView().showDialog(loginCallback);
                    }
                }, 200);
            }
        });
    }

    /**
     * Attached only to a newly created dialog; since closeDialog and loginCallback are static, an
     * earlier instance's listener still acts on the current state.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the first back event counts, not repeats; it closes the dialog and reports code
            // 2 with null data, whereas the back button returns to the login form.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                closeDialog();
                loginCallback.onFinished(2, null);
                return true;
            } else
                return false;
        }
    };


    /**
     * Separate from TestLoginView's field of the same name; set on every showDialog and null
     * before it.
     */
    private static ICallback loginCallback;

    @SuppressLint({"NewApi", "SetTextI18n"})
    public void showDialog(ICallback cb) {
        loginCallback = cb;
        // generated account: time-based name with a five-digit suffix, six-digit password
        int ran = (int)((Math.random() * 9 + 1) * 10000);
        etx_name.setText(TimeUtil.getRegNameNow()+ran);
        // nextInt(900000) gives 0 to 899999, so adding 100000 yields 100000 to 999999.
        etx_pass.setText((new SecureRandom().nextInt(900000) + 100000) +"");
        // A dialog made for an earlier activity (e.g. one since recreated) is not shown again.
        if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != mContext) {
            dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            dialog.setOnKeyListener(keylistener);
            dialog.setCanceledOnTouchOutside(false);
            // show runs before setContentView because an AlertDialog installs its own layout on
            // first show; clearing the input-method flag afterwards lets the soft keyboard open.
            dialog.show();
            dialog.getWindow().setLayout(dip2px(mContext, 350), LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(view);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            dialog.show();
            // The fields were refilled above, so a reopened dialog always shows a fresh name and
            // password.
            dialog.setContentView(view);
        }
    }


    /**
     * Acts only on this class's static dialog; the login dialog is unaffected.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void closeRegDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rounds positive dp values to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5 = 28.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
