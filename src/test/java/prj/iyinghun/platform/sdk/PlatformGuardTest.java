/*
 * Calls YH_Platform's singleton before any successful init and records each ICallback answer in
 * Answer. login, onLoginRsp and logout each answer at once with their own code and the same
 * not-initialised msg, while init with an empty game version answers 65.
 */
package prj.iyinghun.platform.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prj.iyinghun.platform.sdk.iapi.ICallback;

/** The rules that guard every call of the SDK's entry before init has succeeded. */
@RunWith(RobolectricTestRunner.class)
public class PlatformGuardTest {

    /** Keeps the last answer a call gave. */
    static class Answer implements ICallback {
        /**
         * Starts at -1 so an untouched callback is visible; PlatformInitTest polls for a change
         * from this value.
         */
        int code = -1;
        JSONObject data;

        @Override
        public void onFinished(int code, JSONObject data) {
            this.code = code;
            this.data = data;
        }
    }

    @Test
    public void callsBeforeInitAnswerNotInitialised() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer login = new Answer(), loginRsp = new Answer(), logout = new Answer();

        YH_Platform.getInstance().login(activity, login);
        YH_Platform.getInstance().onLoginRsp("{\"userId\":\"1\"}", loginRsp);
        YH_Platform.getInstance().logout(activity, logout);

        // The codes differ per call, 1, 8 and 22, while the message in data is shared.
        assertEquals(1, login.code);
        assertEquals("未初始化", login.data.optString("msg"));
        assertEquals(8, loginRsp.code);
        assertEquals("未初始化", loginRsp.data.optString("msg"));
        assertEquals(22, logout.code);
        assertEquals("未初始化", logout.data.optString("msg"));
    }

    @Test
    public void initWithoutGameVersionAnswers65() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer init = new Answer();

        YH_Platform.getInstance().init(activity, 0, true, "", init);

        assertEquals(65, init.code);
    }
}
