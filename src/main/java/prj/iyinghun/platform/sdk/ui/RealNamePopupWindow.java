/*
 * Collects a name and an ID card number, submits them through YHSDK.realNameRegister and shows the
 * outcome as a toast. The constructor builds a form in code on this view. showDialog instead shows
 * a form inflated from the iyh_fx_real_name layout and rebinds the two input fields and the button
 * handlers to it, so submitting reads whichever inputs were bound last. Both forms submit only
 * when neither field is empty, close on success and stay open on failure. The back key and the
 * second button both dismiss the dialog.
 */
package prj.iyinghun.platform.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.UIManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.YHSDK;

public class RealNamePopupWindow extends LinearLayout {

    private Context mContext;
    private LinearLayout view;
    private AlertDialog dialog;

    private EditText etx_name;
    private EditText etx_idc;

    public RealNamePopupWindow(Context context) {
        super(context);
        mContext = context;
        view = this;
        initView();
    }

    public void initView() {
        // params1 is a single LayoutParams object shared by the title, name and ID rows, so
        // changing it resizes all three at once.
        LayoutParams params1 = new LayoutParams(dip2px(mContext, 400), dip2px(mContext, 50));
        LayoutParams params_etx_1 = new LayoutParams(dip2px(mContext, 340), dip2px(mContext, 50));
        // Both buttons take weight 1 at MATCH_PARENT width inside a row whose weightSum is 2, so
        // they split the 340 dp row evenly, each giving up 10 dp on its inner side.
        LayoutParams params_btn_ok = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        LayoutParams params_btn_close = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

        params1.bottomMargin = dip2px(mContext, 10);

        //标题
        LinearLayout lh_1 = new LinearLayout(mContext);
        lh_1.setLayoutParams(params1);

        TextView tv_lh_1 = new TextView(mContext);
        tv_lh_1.setTextColor(Color.parseColor("#3E3E3E"));
        tv_lh_1.setText("实名认证");
        tv_lh_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        lh_1.setGravity(Gravity.CENTER);
        lh_1.setBackgroundColor(Color.parseColor("#F1F1F1"));
        lh_1.addView(tv_lh_1);

        //名字
        LinearLayout lh_2 = new LinearLayout(mContext);
        lh_2.setLayoutParams(params1);

        // showDialog later replaces this field with the inflated input, and the click handlers
        // read the field at click time.
        etx_name = new EditText(mContext);
        etx_name.setHint("请输入姓名");
        etx_name.setBackgroundColor(Color.parseColor("#FFFFFF"));
        etx_name.setLayoutParams(params_etx_1);

        lh_2.setGravity(Gravity.CENTER);
        lh_2.addView(etx_name);

        //身份证
        LinearLayout lh_3 = new LinearLayout(mContext);
        lh_3.setLayoutParams(params1);

        etx_idc = new EditText(mContext);
        etx_idc.setHint("请输入身份证号码");
        etx_idc.setBackgroundColor(Color.parseColor("#FFFFFF"));
        etx_idc.setLayoutParams(params_etx_1);

        lh_3.setGravity(Gravity.CENTER);
        lh_3.addView(etx_idc);

        LayoutParams params_btn = new LayoutParams(dip2px(mContext, 340), dip2px(mContext, 50));
        params_btn.bottomMargin = dip2px(mContext, 10);

        params_btn_ok.rightMargin = dip2px(mContext, 10);

        params_btn_close.leftMargin = dip2px(mContext, 10);

        LinearLayout lh_btn = new LinearLayout(mContext);
        lh_btn.setWeightSum(2);

        Button btn_ok = new Button(mContext);
        Button btn_close = new Button(mContext);

        btn_ok.setText("立即认证");
        btn_close.setText("下次再说");

        btn_ok.setLayoutParams(params_btn_ok);
        btn_close.setLayoutParams(params_btn_close);

        lh_btn.setLayoutParams(params_btn);
        lh_btn.addView(btn_ok);
        lh_btn.addView(btn_close);

        LayoutParams params_lh = new LayoutParams(dip2px(mContext, 400), dip2px(mContext, 300));
        view.setLayoutParams(params_lh);
        view.setGravity(Gravity.CENTER);
        view.setOrientation(LinearLayout.VERTICAL);

        view.addView(lh_1);
        view.addView(lh_2);
        view.addView(lh_3);
        view.addView(lh_btn);

        view.setBackgroundColor(Color.parseColor("#FCFCFC"));

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etx_name.getText().toString();
                String idc = etx_idc.getText().toString();

                // Submits only when both fields are non-empty; otherwise it shows a toast saying
                // both are required, and nothing is sent.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idc)) {
                    YHSDK.getInstance().realNameRegister(name, idc, new ICallback() {
                        @Override
                        public void onFinished(int flag, JSONObject data) {
                            // Only flag 36 is treated as success: it shows a toast and closes. Any
                            // other flag shows the msg from data, or an empty toast when msg is
                            // missing, and keeps the form open for another try.
                            if (flag == 36) {
                                Toast.makeText(mContext, "认证成功", Toast.LENGTH_SHORT).show();
                                closeDialog();
                            } else {
                                String msg = data.optString("msg", "");
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    Toast.makeText(mContext, "姓名 和 身份证 不能为 空", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
    }

    @SuppressLint("NewApi")
    public void showDialog() {
        // Each call builds a new translucent AlertDialog and overwrites the field, so closeDialog
        // and the back key act only on the most recent one.
        dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_Translucent).create();
        dialog.setOnKeyListener(keylistener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setLayout(dip2px(mContext, 350), LayoutParams.WRAP_CONTENT);

        // The layout and the ids below are looked up by name through UIManager; the inflated tree,
        // not this LinearLayout, becomes the dialog content.
        View view = LayoutInflater.from(mContext).inflate(UIManager.getLayout(mContext, "iyh_fx_real_name"), null);

        dialog.setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Rebinding these fields also points the constructor-built submit handler at the inflated
        // inputs.
        etx_name = (EditText) view.findViewById(UIManager.getID(mContext, "iyh_real_etx_name"));
        etx_idc = (EditText) view.findViewById(UIManager.getID(mContext, "iyh_real_etx_idc"));

        Button btn_ok = (Button) view.findViewById(UIManager.getID(mContext, "iyh_real_btn_ok"));
        Button btn_close = (Button) view.findViewById(UIManager.getID(mContext, "iyh_real_btn_close"));

        // Same checks and result handling as the handler built in initView.
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etx_name.getText().toString();
                String idc = etx_idc.getText().toString();

                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idc)) {
                    YHSDK.getInstance().realNameRegister(name, idc, new ICallback() {
                        @Override
                        public void onFinished(int flag, JSONObject data) {
                            if (flag == 36) {
                                Toast.makeText(mContext, "认证成功", Toast.LENGTH_SHORT).show();
                                closeDialog();
                            } else {
                                String msg = data.optString("msg", "");
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    Toast.makeText(mContext, "姓名 和 身份证 不能为 空", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                // Back closes the form just as the second button does; only the first press
                // counts, and repeats and other keys fall through.
                closeDialog();
                return true;
            }
            return false;
        }
    };

    public void closeDialog() {
        // Does nothing before the first showDialog or when the latest dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * dp to px
     */
    public int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 50 dp at density 1.75 gives 87.5 + 0.5 = 88, and 400 dp at
        // 2.0 gives 800.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
