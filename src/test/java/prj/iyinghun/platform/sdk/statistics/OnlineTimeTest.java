/*
 * Starts the platform server and app, logs in and enters a role, then moves the app between
 * background and foreground by setting the process importance ActivityManager reports and stepping
 * the activity lifecycle. Durations in DUR reports are checked against ranges built from unix
 * times read just before and after each step, as the exact moment within a step is unknown. Other
 * tests stop the server to make an upload fail, then check that the kept copy in the
 * onlineTimeInfo preferences is sent by the next init or retry and then removed, and that the
 * first start time is kept on external storage and sent as fst_start.
 */
package prj.iyinghun.platform.sdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.jaltano.h5sdk.GameApp;
import com.jaltano.h5sdk.ui.JavaInterface;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.data.SdCardDataManager;
import prj.iyinghun.platform.sdk.data.StartGameTimeModel;
import prj.iyinghun.platform.sdk.manager.YH_Common;

/** Online time across background and foreground, its kept uploads, and the first start's time. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTimeTest {

    private PlatformServer server;
    private GameApp app;
    private String uid;
    /** Bounds of the moment init started the clock. */
    private long startedFrom, startedTo;

    @Before
    public void startAndEnterWithARole() throws Exception {
        server = PlatformServer.start();
        startedFrom = TimeUtil.unixTime();
        app = ReportsTest.startApp(server);
        startedTo = TimeUtil.unixTime();
        JavaInterface page = new JavaInterface();
        uid = ReportsTest.logIn(server, page);
        page.onLoginRoleInfo(ReportsTest.ROLE);
        GameApp.waitFor("the GAME report", () -> !server.reports("game").isEmpty());
    }

    @Test
    public void backgroundSendsTheOnlineTimeAndForegroundBeatsAndRestartsTheClock() throws Exception {
        // The pause keeps the lower bound of the duration above zero, so a report of 0 would fail.
        Thread.sleep(1100);
        long stopFrom = TimeUtil.unixTime();
        toBackground();
        long stopTo = TimeUtil.unixTime();
        GameApp.waitFor("the DUR report", () -> server.reports("dur").size() == 1);
        FxReportData.FxSDKPushLogDur first = (FxReportData.FxSDKPushLogDur) server.reports("dur").get(0);
        // Example: clock started between startedFrom 100 and startedTo 101 and stopped between
        // stopFrom 102 and stopTo 102 gives an allowed duration of 1 to 2.
        assertTrue(first.getDur() + " s", first.getDur() >= stopFrom - startedTo && first.getDur() <= stopTo - startedFrom);
        // lifeid is HttpProtobuf's init time id and must stay the same for both reports of one
        // run.
        assertEquals(String.valueOf(HttpProtobuf.getInstance().initTimeID), first.getLifeid());
        // One string compares uid, sid s2, role r7 and level 12 at once, so a failure shows all
        // four.
        assertEquals(uid + " s2 r7 12", first.getUid() + " " + first.getSid() + " " + first.getRid() + " " + first.getRl());
        // its reply also restarts the clock; then a while in the background
        GameApp.waitFor("the reply", () -> logged("uploadData OnlineTime Success") == 1);
        // Two seconds in the background that must not count towards the second report.
        Thread.sleep(2100);
        // Heartbeats already sent are counted, so the wait looks for exactly one more after the
        // return.
        int beats = server.received("/kick").size();
        long backFrom = TimeUtil.unixTime();
        toForeground();
        long backTo = TimeUtil.unixTime();
        GameApp.waitFor("the heartbeat", () -> server.received("/kick").size() == beats + 1);
        assertEquals(uid, server.received("/kick").get(beats).params.get("uid"));

        Thread.sleep(1100);
        long againFrom = TimeUtil.unixTime();
        toBackground();
        long againTo = TimeUtil.unixTime();
        GameApp.waitFor("the second DUR report", () -> server.reports("dur").size() == 2);
        FxReportData.FxSDKPushLogDur second = (FxReportData.FxSDKPushLogDur) server.reports("dur").get(1);
        // counted from the return to the foreground, not from the first report
        assertTrue(second.getDur() + " s", second.getDur() >= againFrom - backTo && second.getDur() <= againTo - backFrom);
        assertEquals(first.getLifeid(), second.getLifeid());
        ReportsTest.assertUrlSafe(server, "/fxa1/dur");
    }

    @Test
    public void anOnlineTimeThatFailsIsKeptAndSentAgainAtTheNextInit() throws Exception {
        // With the server stopped the upload fails and the report is kept under data in
        // onlineTimeInfo.
        server.stop();
        toBackground();
        GameApp.waitFor("the failed upload", () -> logged("uploadData OnlineTime Fail") == 1);
        SharedPreferences kept = app.game.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        String data = kept.getString("data", "");
        assertFalse(data.isEmpty());

        server.start();
        // Clearing the init status lets init run again in the same process, and that init sends
        // the kept report.
        YH_Common.getInstance().setInitStatus(false);
        app.game.init();
        GameApp.waitFor("the kept DUR report", () -> !server.reports("dur").isEmpty());
        // The kept string is URL-encoded Base64 of the DUR protobuf, so decoding both layers must
        // give exactly the report the server got.
        assertEquals(FxReportData.FxSDKPushLogDur.parseFrom(Base64.decode(Uri.decode(data), Base64.DEFAULT)), server.reports("dur").get(0));
        GameApp.waitFor("the kept copy dropped", () -> !kept.contains("data"));
    }

    @Test
    public void theFirstStartTimeIsKeptOnExternalStorageAndSentByLaterInits() throws Exception {
        // The first start time is kept on external storage, which must be mounted for this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long from = TimeUtil.unixTime();
        String first = initAgain();
        assertTrue(first, Long.parseLong(first) >= from && Long.parseLong(first) <= TimeUtil.unixTime());
        JSONObject stored = SdCardDataManager.getInstance().getSdCardData(StartGameTimeModel.START_GAME_TIME);
        // Stored as a JSON string under the aid key 1001, whose object holds the time.
        assertEquals(first, new JSONObject(stored.getString("1001")).getString(StartGameTimeModel.START_GAME_TIME));

        // Overwriting the stored time with a fixed value shows that a later init sends the stored
        // value, not a new one.
        SdCardDataManager.getInstance().savaSdCardData(StartGameTimeModel.START_GAME_TIME,
                new JSONObject().put(StartGameTimeModel.START_GAME_TIME, "1500000000"));
        assertEquals("1500000000", initAgain());
    }

    @Test
    public void uploadDataSendsOnlineTimeToFxappAndRetriesAKeptOneLater() throws Exception {
        long from = TimeUtil.unixTime();
        // UploadData's clock is started directly, so from and to bracket this call for the bounds
        // below.
        UploadData.initStartTime();
        long to = TimeUtil.unixTime();
        Thread.sleep(1100);
        long sentFrom = TimeUtil.unixTime();
        UploadData.uploadOnlineTime();
        long sentTo = TimeUtil.unixTime();
        GameApp.waitFor("the DUR form report", () -> server.received("/fxapp").size() == 1);
        PlatformServer.Request report = server.received("/fxapp").get(0);
        // event DUR, uid, aid 1001, cid 1 and gid 101 are compared in one string.
        assertEquals("DUR " + uid + " 1001 1 101", report.params.get("event") + " " + report.params.get("uid") + " "
                + report.params.get("aid") + " " + report.params.get("cid") + " " + report.params.get("gid"));
        long dur = Long.parseLong(report.params.get("dur"));
        assertTrue(dur + " s", dur >= sentFrom - to && dur <= sentTo - from);
        assertEquals(String.valueOf(UploadData.initTimeID), report.params.get("lifeid"));
        assertEquals(0, new JSONObject(report.reply).getInt("ret"));

        server.stop();
        UploadData.uploadOnlineTime();
        GameApp.waitFor("the failed upload", () -> logged("Upload OnlineTime Fail , Need To Save The Data") == 1);
        SharedPreferences kept = app.game.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        // The failed upload is kept as one entry whose key is later sent as st and whose JSON's
        // gTime is sent as dur.
        assertEquals(1, kept.getAll().size());
        String cTime = kept.getAll().keySet().iterator().next();
        JSONObject saved = new JSONObject(kept.getString(cTime, ""));

        server.start();
        // The retry resends the kept entry with its original st and dur, and the entry is removed
        // afterwards.
        UploadData.retryOnlineTime(app.game);
        GameApp.waitFor("the kept DUR form report", () -> server.received("/fxapp").size() == 2);
        PlatformServer.Request again = server.received("/fxapp").get(1);
        assertEquals(cTime + " " + saved.getLong("gTime") + " " + uid, again.params.get("st") + " "
                + again.params.get("dur") + " " + again.params.get("uid"));
        GameApp.waitFor("the kept copy dropped", () -> kept.getAll().isEmpty());
    }

    private String initAgain() {
        int inits = server.received("/app/init/v2").size();
        // Cleared so init runs again; the count taken first picks out the new /app/init/v2
        // request.
        YH_Common.getInstance().setInitStatus(false);
        app.game.init();
        GameApp.waitFor("init", () -> server.received("/app/init/v2").size() == inits + 1);
        return server.received("/app/init/v2").get(inits).params.get("fst_start");
    }

    private void toBackground() {
        // The process importance is set before the lifecycle steps, so both show the same state
        // when the SDK checks.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        app.controller.pause().stop();
    }

    private void toForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        app.controller.restart().resume();
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.game.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** How often the SDK has logged this message in this test. */
    private static long logged(String message) {
        // Only exact matches of the message under the YINGHUN tag are counted.
        return ShadowLog.getLogsForTag("YINGHUN").stream().filter(item -> item.msg.equals(message)).count();
    }
}
