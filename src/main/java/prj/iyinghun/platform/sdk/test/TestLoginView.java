/*
 * Builds a fixed-size login form in code and shows it inside one static AlertDialog, prefilling
 * the fields from the "userInfo" preferences. showDialog must run before the buttons or the back
 * key are used, because it stores the callback in a static field. The login request, the hand-off
 * to registration and the back-key handler all read that field. A login click with both fields
 * filled shows a static progress dialog, which closeLoginDialog dismisses, and passes the input to
 * TestActivity.login.
 */
package prj.iyinghun.platform.sdk.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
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

import prj.iyinghun.platform.sdk.iapi.ICallback;

public class TestLoginView extends LinearLayout{

    /**
     * Widths in dp: each 290 dp field sits in a 294 dp grey box, leaving a 2 dp grey edge per side
     * ((294 - 290) / 2); heights 45 and 49 leave 2 dp above and below likewise.
     */
    private int wKuang = 350;
    private int wEtx = 290;
    private int wEtx_k = 294;

    private EditText etx_name,etx_pass;
    /**
     * Created on the first showDialog and reused afterwards while the context stays the same;
     * later calls only re-show it and re-attach this instance's view.
     */
    public static AlertDialog dialog;
    /**
     * Replaced by a new instance on each valid login click; static, so closeLoginDialog on any
     * instance dismisses the latest one.
     */
    private static ProgressDialog progressDialog;
    private LinearLayout view;
    private Context mContext;

    public TestLoginView(Context context) {
        super(context);
        mContext = context;
        view = this;
        initLoginView();
    }

    /**
     * Called once from the constructor; adds the title bar, name box, password box and button row
     * to this layout in that order.
     */
    public void initLoginView() {
        LinearLayout.LayoutParams lparam_kuang = new LinearLayout.LayoutParams(dip2px(mContext, wKuang), dip2px(mContext, 50));
        LinearLayout.LayoutParams lparam_etx = new LinearLayout.LayoutParams(dip2px(mContext, wEtx), dip2px(mContext, 45));
        LinearLayout.LayoutParams lparam_etx_bg = new LinearLayout.LayoutParams(dip2px(mContext, wEtx_k), dip2px(mContext, 49));
        lparam_kuang.bottomMargin = dip2px(mContext, 10);
        lparam_etx_bg.bottomMargin = dip2px(mContext, 10);
        LinearLayout ll_title = new LinearLayout(mContext);
        ll_title.setLayoutParams(lparam_kuang);
        TextView txv_title = new TextView(mContext);
        txv_title.setTextColor(Color.parseColor("#3E3E3E"));
        txv_title.setText("账号登陆");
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
        // The password variation only takes effect together with the text class bit, so both are
        // OR-ed in; typed characters are masked.
        etx_pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        ll_pass.setGravity(Gravity.CENTER);
        ll_pass.setBackgroundColor(Color.parseColor("#CCCCCC"));
        ll_pass.addView(etx_pass);

        LinearLayout.LayoutParams lparam_btn_kuang = new LinearLayout.LayoutParams(dip2px(mContext, 300), dip2px(mContext, 50));
        lparam_btn_kuang.bottomMargin = dip2px(mContext, 10);
        // Both buttons have weight 1 against a weight sum of 2, so each takes half of the 300 dp
        // row; the 10 dp inner margins leave a 20 dp gap between them.
        LinearLayout.LayoutParams lparam_btn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lparam_btn.rightMargin = dip2px(mContext, 10);
        LinearLayout.LayoutParams lparam_btn1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lparam_btn1.leftMargin = dip2px(mContext, 10);
        LinearLayout ll_btn = new LinearLayout(mContext);
        ll_btn.setWeightSum(2);
        Button btn_login = new Button(mContext);
        Button btn_reg = new Button(mContext);
        btn_login.setText("立即登录");
        btn_reg.setText("一键注册");
        btn_login.setLayoutParams(lparam_btn);
        btn_reg.setLayoutParams(lparam_btn1);
        ll_btn.setLayoutParams(lparam_btn_kuang);
        ll_btn.addView(btn_login);
        ll_btn.addView(btn_reg);

        LinearLayout.LayoutParams lparam_main = new LinearLayout.LayoutParams(dip2px(mContext, 350), dip2px(mContext, 300));
        view.setLayoutParams(lparam_main);
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(ll_title);
        view.addView(ll_name);
        view.addView(ll_pass);
        view.addView(ll_btn);

        view.setBackgroundColor(Color.parseColor("#FCFCFC"));

        btn_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etx_name.getText().toString();
                String pass = etx_pass.getText().toString();
                // An empty field stops here with a toast; no request is made and no progress
                // dialog appears.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty((pass))) {
                    Toast.makeText(mContext, "账号 或 密码 不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog = new ProgressDialog(mContext, 0);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("正在登录...");
                    progressDialog.show();
                    // The progress dialog stays up until closeLoginDialog is called; loginCallback
                    // is the one stored by the latest showDialog.
                    TestActivity.login("login", name, pass, loginCallback);
                }
            }
        });
        btn_reg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                // The Handler binds to the looper of the thread running the click, and the 200 ms
                // delay lets this dialog's dismiss run before the registration dialog is built
                // with the same callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new TestRegView(mContext).showDialog(loginCallback);
                    }
                }, 200);
            }
        });
    }

    /**
     * Attached only when showDialog creates a new dialog, so a reused dialog keeps an earlier
     * instance's listener; that still works because closeDialog and loginCallback act on static
     * state.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Repeat events from a held back key are ignored; the first closes the dialog and
            // reports code 2 with null data, and returning true consumes the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                closeDialog();
                loginCallback.onFinished(2, null);
                return true;
            } else
                return false;
        }
    };


    /**
     * Shared by every instance and overwritten on each showDialog; null until showDialog has run
     * once.
     */
    private static ICallback loginCallback;

    @SuppressLint("NewApi")
    public void showDialog(ICallback cb) {
        loginCallback = cb;
        // The fields are prefilled from the saved "name" and "pass"; each is empty when nothing is
        // saved, and TestActivity saves no password.
        SharedPreferences sp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String name = sp.getString("name","");
        String pass = sp.getString("pass","");
        etx_name.setText(name);
        etx_pass.setText(pass);
        // A dialog made for an earlier activity (e.g. one since recreated) is not shown again.
        if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != mContext) {
            // Content is set after show because an AlertDialog installs its own layout on first
            // show, which would replace a view set earlier; the window width is applied once the
            // window exists.
            dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            dialog.setOnKeyListener(keylistener);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getWindow().setLayout(dip2px(mContext, 350), LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(view);
            // AlertDialog sets this flag when its own layout has no text input, which keeps the
            // soft keyboard away; clearing it lets the keyboard open for the two fields.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            // The reused dialog takes this instance's view as content, so a newer TestLoginView
            // replaces the previous form.
            dialog.show();
            dialog.setContentView(view);
        }
    }


    public void closeDialog() {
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
     * Rounds positive dp values to the nearest pixel: at density 1.5, 45 dp gives 67.5 + 0.5 = 68,
     * and at density 2, 350 dp gives 700.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
