/*
 * Opens the SDK's pay screens and real-name popup under Robolectric, with the app's own layouts
 * and resources, and checks what they show and what they report. startPay goes through
 * BuyManager.invokePay and builds whichever activity it started from the captured intent.
 * payCallback records the last code and data, so a test reads the result straight after a setup or
 * a click. Toasts and dialogs are read back through Robolectric's shadows.
 */
package prj.iyinghun.platform.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltano.h5sdk.GamePage;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prj.iyinghun.platform.sdk.buy.BuyActivity;
import prj.iyinghun.platform.sdk.buy.BuyManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.ui.webview.WebViewActivity;

/** The SDK's screens with the app's own layouts, drawables and assets. */
@RunWith(RobolectricTestRunner.class)
public class AppViewsTest {

    /**
     * -1 until payCallback is called; each call overwrites both fields.
     */
    int code = -1;
    JSONObject data;
    final ICallback payCallback = new ICallback() {
        @Override
        public void onFinished(int c, JSONObject d) {
            code = c;
            data = d;
        }
    };

    /** Starts the pay screen the way BuyManager.invokePay starts it, with or without the flag. */
    Activity startPay(boolean buyActivity, HashMap<String, Object> order) {
        // A bare host activity, set up so it can start the pay screen.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelManager.getInstance().setBuyActivity(buyActivity);
        BuyManager.getInstance().invokePay(game, order, payCallback);
        // invokePay only records the start under Robolectric. The activity is then built from that
        // intent so that its onCreate sees the order extras.
        Intent started = shadowOf(game).getNextStartedActivity();
        Class<? extends Activity> type = buyActivity ? BuyActivity.class : WebViewActivity.class;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static HashMap<String, Object> order(Integer amount) {
        HashMap<String, Object> order = new HashMap<>();
        order.put("product_name", "60 钻石");
        // A null amount leaves the key out entirely, which is the order-data error case.
        if (amount != null) {
            order.put("amount", amount);
        }
        return order;
    }

    @Test
    public void buyActivityShowsProductAndAmountInYuan() {
        Activity buy = startPay(true, order(600));

        assertEquals("60 钻石", ((TextView) buy.findViewById(GamePage.id(buy, "iyh_tv_product_name"))).getText().toString());
        // The amount 600 is shown as 6.0, which is the amount divided by 100.
        assertEquals("6.0", ((TextView) buy.findViewById(GamePage.id(buy, "iyh_tv_product_amount"))).getText().toString());
        assertFalse(buy.isFinishing());
    }

    @Test
    public void buyActivityReports33ForAnOrderWithoutAmount() {
        Activity buy = startPay(true, order(null));

        // With no amount, the screen reports code 33, shows a toast and finishes itself during
        // setup.
        assertEquals(33, code);
        assertEquals("创建订单失败,订单数据异常", data.optString("msg"));
        assertEquals("订单数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isFinishing());
    }

    @Test
    public void realNamePopupShowsFieldsAndRefusesAnEmptyName() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new RealNamePopupWindow(game).showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        EditText idCard = dialog.findViewById(GamePage.id(game, "iyh_real_etx_idc"));
        assertNotNull(dialog.findViewById(GamePage.id(game, "iyh_real_etx_name")));
        // Only the ID number is filled in; the name is left empty.
        idCard.setText("110101199003071234");
        dialog.findViewById(GamePage.id(game, "iyh_real_btn_ok")).performClick();

        assertEquals("姓名 和 身份证 不能为 空", ShadowToast.getTextOfLatestToast());
        // The refused submit keeps the dialog open.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void payQuitDialogCloseReports34() {
        // Without the flag the pay screen is WebViewActivity, which owns the quit dialog.
        Activity pay = startPay(false, order(600));
        ((WebViewActivity) pay).showPayQuitDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        View close = dialog.findViewById(GamePage.id(pay, "iyh_dialog_buy_quit_btn_close"));
        assertNotNull(dialog.findViewById(GamePage.id(pay, "iyh_dialog_buy_quit_btn_continue")));
        // Close reports code 34, then dismisses the dialog and finishes the pay screen.
        close.performClick();

        assertEquals(34, code);
        assertFalse(dialog.isShowing());
        assertTrue(pay.isFinishing());
    }
}
