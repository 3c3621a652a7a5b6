/*
 * Shows a checkout screen for one order, lets the user pick one of two payment options, and starts
 * payment. onCreate inflates the layout, binds views by resource name, then reads the order JSON
 * from the ORDER_INFO extra, fills in the product name and price, and marks the default option.
 * Taps on the option rows update buyType and the selection marks. The confirm button hands the
 * order JSON to BuyManager through invokeBuy, guarded by a static isBuy flag and a progress dialog
 * that closeDialog clears. Success, cancel, failure, bad order data, the back key and the close
 * button each report a code through the callback BuyManager stored when it opened this screen.
 */
package prj.iyinghun.platform.sdk.buy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.UIManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.ui.webview.JavaInterface;

public class BuyActivity extends Activity implements View.OnClickListener {

    //当前选择的支付方式
    private int buyType = BuyType.AliBuy;
    /**
     * Set by initData from the order's amount; it stays -1 if parsing fails before that line.
     */
    private int amount = -1;

    /**
     * 支付类型
     */
    class BuyType {
        /**
         * These codes are only compared inside this class; mapPayType turns them into the values
         * given to JavaInterface.
         */
        static final int WXBuy = 20;
        static final int AliBuy = 1;
    }

    //订单参数
    public static final String ORDER_INFO = "order_info";
    /**
     * Order fields parsed from the ORDER_INFO JSON; product_name and amount must be present, and
     * the whole map is serialized back to JSON on confirm.
     */
    private HashMap<String, Object> orderParams;
    /**
     * Static, so the dialog and isBuy are shared by all instances and survive a recreated
     * activity; only closeDialog clears them.
     */
    private static ProgressDialog buy_dialog = null;
    private static boolean isBuy = false;

    //UI
    private Activity mActivity;
    private TextView productName, productAmount, title, ali_text, wx_text;
    private Button btn_ok, btn_close;
    private ImageView ali_icon, wx_icon, ali_buyment_select, wx_buyment_select;
    private RelativeLayout ali_view, wx_view;

    /**
     * Used as a tag in the error objects built for onFinished.
     */
    private String className = getClass().getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(UIManager.getLayout(mActivity, "iyh_activity_buy"));
        // initView must follow setContentView so findViewById finds the views, and initData needs
        // the views already bound.
        initView();
        initData();
    }

    /**
     * 初始化view
     */
    public void initView() {

        // IDs are resolved by resource name through UIManager, so these names must match the
        // layout.
        title = (TextView) this.findViewById(UIManager.getID(mActivity, "iyh_tv_buy_head_title"));
        ali_text = (TextView) this.findViewById(UIManager.getID(mActivity, "iyh_tv_ali_text"));
        wx_text = (TextView) this.findViewById(UIManager.getID(mActivity, "iyh_tv_wx_text"));
        productName = (TextView) this.findViewById(UIManager.getID(mActivity, "iyh_tv_product_name"));
        productAmount = (TextView) this.findViewById(UIManager.getID(mActivity, "iyh_tv_product_amount"));
        ali_icon = (ImageView) this.findViewById(UIManager.getID(mActivity, "iyh_iv_ali_icon"));
        wx_icon = (ImageView) this.findViewById(UIManager.getID(mActivity, "iyh_iv_wx_icon"));
        ali_buyment_select = (ImageView) this.findViewById(UIManager.getID(mActivity, "iyh_iv_ali_buyment_select"));
        wx_buyment_select = (ImageView) this.findViewById(UIManager.getID(mActivity, "iyh_iv_wx_buyment_select"));

        ali_view = (RelativeLayout) this.findViewById(UIManager.getID(mActivity, "iyh_ali_view"));
        wx_view = (RelativeLayout) this.findViewById(UIManager.getID(mActivity, "iyh_wx_view"));

        btn_ok = (Button) this.findViewById(UIManager.getID(mActivity, "iyh_btn_ok"));
        btn_close = (Button) this.findViewById(UIManager.getID(mActivity, "iyh_btn_close"));

        // All four clickable views route to onClick, which tells them apart by id.
        ali_view.setOnClickListener(this);
        wx_view.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_close.setOnClickListener(this);

    }

    public void initData() {

        // A null extras bundle, unparsable order JSON, a missing product_name or amount, or a
        // non-integer amount throws and ends in the catch below.
        Bundle extras = getIntent().getExtras();
        try{
            String orderStr = extras.getString(ORDER_INFO);
            orderParams = HttpParam.jsonToMap(new JSONObject(orderStr));

            // Both failure paths finish the screen first, then report code 33 to the pay callback.
            if(orderParams == null){
                finish();
                MyCommon.showText(mActivity, "订单数据为空");
                JSONObject json = MyCommon.jsonData("创建订单失败,订单数据为空","",33,className+",onBackPressed()");
                BuyManager.getInstance().getPayCallback().onFinished(33,json);
                return;
            }

            String name = orderParams.get("product_name").toString();
            // Parsed through toString, so a JSON number such as 600 or a numeric string "600" both
            // work.
            amount = Integer.valueOf(orderParams.get("amount").toString());
            productName.setText(name);
            // Shown as amount/100.0 through String.valueOf(double), so 600 displays as 6.0 and
            // 1999 as 19.99.
            productAmount.setText(String.valueOf(amount/100.0));

            // Label texts are stored percent-encoded and decoded with the platform default charset
            // by the one-argument URLDecoder.decode.
            title.setText(URLDecoder.decode("%E5%85%85%E5%80%BC%E4%B8%AD%E5%BF%83"));
            ali_text.setText(URLDecoder.decode("%E6%94%AF%E4%BB%98%E5%AE%9D"));
            wx_text.setText(URLDecoder.decode("%E5%BE%AE%E4%BF%A1%E6%94%AF%E4%BB%98"));
            btn_ok.setText(URLDecoder.decode("%E7%A1%AE%E5%AE%9A%E5%85%85%E5%80%BC"));

            // Drawables are loaded by file name through UIManager, not from resource ids.
            ali_icon.setImageDrawable(UIManager.getDrawableImg(mActivity,"iyh_buy_type_icon_01.png"));
            wx_icon.setImageDrawable(UIManager.getDrawableImg(mActivity,"iyh_buy_type_icon_02.png"));
            btn_close.setBackgroundDrawable(UIManager.getDrawableImg(mActivity,"iyh_btn_close.png"));

            // Marks the default option, matching the initial value of buyType.
            updateView(BuyType.AliBuy);

        }catch(Exception e){
            // Any exception closes the screen and reports code 33; the printed stack trace is the
            // only record of the cause.
            e.printStackTrace();
			finish();
			MyCommon.showText(mActivity, "订单数据异常");
            JSONObject json = MyCommon.jsonData("创建订单失败,订单数据异常","",33,className+",onBackPressed()");
            BuyManager.getInstance().getPayCallback().onFinished(33,json);
        }
    }

    @Override
    public void onClick(View view) {

        // Separate ifs, not else-if; each branch compares against the id of one bound view.
        int id = view.getId();
        if(id == ali_view.getId()){
            buyType = BuyType.AliBuy;
            updateView(buyType);
        }
        if(id == wx_view.getId()){
            buyType = BuyType.WXBuy;
            updateView(buyType);
        }

        if(id == btn_ok.getId()){
            // The full order map is sent; the selected option travels separately through buyType.
            String params = HttpParam.map2JsonString(orderParams);
            invokeBuy(buyType,params);
        }
        if(id == btn_close.getId()){
            // Code 34 here carries a plain msg object from jsonData, unlike onBackPressed, which
            // uses MyCommon.jsonData.
            finish();
            //支付取消
            BuyManager.getInstance().getPayCallback().onFinished(34,jsonData("支付取消"));
        }
    }

    /**
     * 更新支付方式选择
     * @param buyType
     */
    public void updateView(int buyType) {

        // Both marks are reset first so only the chosen option looks selected; a value matching
        // neither constant leaves both unselected.
        ali_buyment_select.setBackgroundDrawable(UIManager.getDrawableImg(mActivity,"iyh_buyment_unselect.png"));
        wx_buyment_select.setBackgroundDrawable(UIManager.getDrawableImg(mActivity,"iyh_buyment_unselect.png"));

        if(buyType == BuyType.AliBuy){
            ali_buyment_select.setBackgroundDrawable(UIManager.getDrawableImg(mActivity,"iyh_buyment_select.png"));
        }else if(buyType == BuyType.WXBuy){
            wx_buyment_select.setBackgroundDrawable(UIManager.getDrawableImg(mActivity,"iyh_buyment_select.png"));
        }
    }

    /**
     *  进行支付操作
     * @param buyType  支付方式
     * @param params   支付参数
     */
    public void invokeBuy(final int buyType, final String params){

        // isBuy blocks repeated confirm taps until closeDialog runs after a result or an exception
        // below.
        if(!isBuy){
            isBuy = true;
            // Called from onClick on the UI thread, so runOnUiThread runs this immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("BuyActivity, invokePay");
                    try {
                        // Indeterminate and not cancelable, so the user cannot dismiss it; only
                        // closeDialog removes it.
                        buy_dialog = ProgressDialog.show(mActivity, null, "努力加载中，请稍候……", true, false);
                        // mapPayType also records the option on JavaInterface, so it runs before
                        // invokePay.
                        BuyFactory.BuyType payType = mapPayType(buyType);
                        JSONObject jsData = new JSONObject(params);
                        // BuyManager picks the IPay and calls back here with a result code; each
                        // code is forwarded to the stored pay callback.
                        BuyManager.getInstance().invokePay(mActivity, payType, jsData, new ICallback() {
                            @Override
                            public void onFinished(int retCode, JSONObject data) {
                                Log.i("BuyActivity, buy finished. retCode: " + retCode + ", data: " + data);
                                switch (retCode) {
                                    case 32:
                                        MyCommon.showText(mActivity, "支付成功");
                                        //支付成功
                                        BuyManager.getInstance().getPayCallback().onFinished(32,jsonData("支付成功"));
                                        mActivity.finish();
                                        break;
                                    case 34:
                                        MyCommon.showText(mActivity, "支付取消");
                                        //支付取消
                                        BuyManager.getInstance().getPayCallback().onFinished(34,data);
                                        mActivity.finish();
                                        break;
                                    case 33:
                                        // The payment's own msg is shown when it is present and
                                        // non-empty.
                                        if(data.has("msg")  && !TextUtils.isEmpty(data.optString("msg"))){
                                            MyCommon.showText(mActivity, data.optString("msg"));
                                        }else{
                                            MyCommon.showText(mActivity, "支付失败");
                                        }
                                        //支付失败
                                        BuyManager.getInstance().getPayCallback().onFinished(33,data);
                                        mActivity.finish();
                                        break;
                                    case 36:
                                        // Reported as 33, but the screen stays open and
                                        // closeDialog resets isBuy, so the user can confirm again.
                                        MyCommon.showText(mActivity, "网络异常~");
                                        //支付失败
                                        BuyManager.getInstance().getPayCallback().onFinished(33,data);
                                        break;
                                    case 37:
                                        // Code 37 is passed through unchanged and the screen
                                        // closes.
                                        MyCommon.showText(mActivity, "支付关闭,结果请以游戏币到账为准");
                                        //支付中
                                        BuyManager.getInstance().getPayCallback().onFinished(37,data);
                                        mActivity.finish();
                                        break;
                                    default:
                                        //支付失败
                                        BuyManager.getInstance().getPayCallback().onFinished(33,data);
                                        mActivity.finish();
                                        break;
                                }
                                // Runs after every code and releases the isBuy guard.
                                closeDialog();
                            }
                        });
                    } catch (Exception e) {
                        // Errors here, such as bad params JSON, only show a toast and reset the
                        // guard; no result reaches the pay callback and the screen stays open.
                        MyCommon.showText(mActivity, "获取订单参数出错");
                        e.printStackTrace();
                        Log.e("WebViewActivity, invokePay error: " + e.getMessage());
                        closeDialog();
                    }
                }
            });
        }
    }

    //支付页面恢复调用
    protected void onResume() {
        super.onResume();
        // BuyManager passes this on to the IPay from the latest payment, if there is one.
        BuyManager.getInstance().onResume(mActivity);
    }

    //支付类型转换
    private BuyFactory.BuyType mapPayType(int buyType){
        // Records 1000 or 2000 on JavaInterface and returns UNKNOWN for every input, which
        // BuyFactory maps to CommonH5Buy; an unmatched code records nothing.
        if(buyType == BuyType.AliBuy){
            JavaInterface.setType(1000);
        }else if(buyType == BuyType.WXBuy){
            JavaInterface.setType(2000);
        }
        return BuyFactory.BuyType.UNKNOWN;
    }
    //关闭dialog
    public static void closeDialog() {
        // isBuy is cleared before dismiss, so an exception from dismiss still leaves the guard
        // reset; buy_dialog is nulled only when it was showing.
        try {
            // isBuy is reset even when the dialog is no longer showing, e.g. after the screen
            // was recreated.
            isBuy = false;
            if (buy_dialog != null && buy_dialog.isShowing()) {
                buy_dialog.dismiss();
                buy_dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBackPressed() {
        // super finishes the activity; then code 34 is reported with an object from
        // MyCommon.jsonData tagged with this class and method.
        super.onBackPressed();
        //支付取消
        JSONObject json = MyCommon.jsonData("支付取消","",34,className+",onBackPressed()");
        BuyManager.getInstance().getPayCallback().onFinished(34,json);
    }

    public JSONObject jsonData(String msgInfo){

        // msg is always present: jsonData(null) or jsonData("") gives {"msg":""}, and
        // jsonData("x") gives {"msg":"x"}; put failures are ignored.
        JSONObject json = new JSONObject();
        try{
            json.put("msg","");
            if(!TextUtils.isEmpty(msgInfo)){
                json.put("msg",msgInfo);
            }
        }catch (Exception e){
        }
        return json;
    }

}
