/*
 * Starts the platform server and runs YH_Platform's init with landscape orientation and version
 * 1.6.1, expecting code 64. It then waits for the START report and checks its gid, aid and package
 * name from the demo channel config, and that the init request carried gameId 101.
 */
package prj.iyinghun.platform.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.jaltano.h5sdk.GameApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.statistics.FxReportData;

/** Init through the SDK's entry against the stand-in platform, with the demo channel config. */
@RunWith(RobolectricTestRunner.class)
public class PlatformInitTest {

    @Test
    public void initReaches64AndSendsTheStartReport() {
        PlatformServer server = PlatformServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformGuardTest.Answer init = new PlatformGuardTest.Answer();

        YH_Platform.getInstance().init(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true, "1.6.1", init);
        // The answer arrives asynchronously, so the code is polled until it leaves -1 rather than
        // read right after init returns.
        GameApp.waitFor("init", () -> init.code != -1);
        assertEquals(64, init.code);

        // The START report is sent after init answers, so it needs its own wait.
        GameApp.waitFor("the START report", () -> !server.reports("start").isEmpty());
        FxReportData.FxSDKPushLogStart start = (FxReportData.FxSDKPushLogStart) server.reports("start").get(0);
        assertEquals("101", start.getGid());
        assertEquals("1001", start.getAid());
        assertEquals("com.valtemex.h5game.demo", start.getDi().getPn());
        assertEquals("101", server.received("/app/init/v2").get(0).params.get("gameId"));
    }
}
