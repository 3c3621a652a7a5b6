/*
 * Runs under Robolectric against the in-JVM PlatformServer, which parses every /fxa1/ report into
 * its FxReportData message, so each test asserts on the fields the SDK actually sent. Before each
 * test, startGame resets the server and the SDK singletons and boots GameApp, which leaves one
 * START report waiting. logIn then signs a new test-channel account in through the page bridge.
 * The tests drive JavaInterface the way the page does and poll with GameApp.waitFor, because
 * reports reach the server over HTTP on its own threads. Where the SDK schedules work, as with the
 * heartbeat, the main looper's clock is moved by hand.
 */
package prj.iyinghun.platform.sdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.jaltano.h5sdk.GameApp;
import com.jaltano.h5sdk.GamePage;
import com.jaltano.h5sdk.ui.JavaInterface;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.test.TestActivity;

/** The reports the page bridge and the SDK send, as the stand-in parses them. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** A role as the page sends it. */
    static final String ROLE = "{\"uid\":\"p1\",\"role_id\":\"r7\",\"role_name\":\"Ada\",\"role_level\":\"12\","
            + "\"vip_level\":\"3\",\"server_id\":\"s2\",\"server_name\":\"North\",\"remain_coin\":\"450\",\"party\":\"Owls\"}";

    /**
     * Counts logins across the whole JVM and is never reset, so each logIn registers a new name
     * (player1, player2, ...) and a registration never collides with an earlier one.
     */
    private static int players;

    private PlatformServer server;
    private GameApp app;
    private final JavaInterface page = new JavaInterface();

    /** Starts the app afresh (init runs again, so START goes out) with nobody logged in. */
    static GameApp startApp(PlatformServer server) {
        // Clearing the server first means the START report that the new app sends is the first one
        // recorded.
        server.reset();
        UserInfo.getInstance().Logout();
        ChannelManager.getInstance().setRole_info(null);
        // Without this the SDK would count itself as initialised from an earlier test and skip
        // init, so no START would be sent.
        YH_Common.getInstance().setInitStatus(false);
        GameApp app = new GameApp().start();
        // Waiting here lets each test read reports("start").get(0) straight away, with no race
        // against the server thread.
        GameApp.waitFor("the START report", () -> !server.reports("start").isEmpty());
        return app;
    }

    /**
     * Logs in as the page does: onLogin, a test-channel account's sid, the token a game server
     * gets for it from /oauth/token, and that reply handed back through onLoginRsp. Returns the uid.
     */
    static String logIn(PlatformServer server, JavaInterface page) throws Exception {
        page.onLogin();
        // A one-element array, because the callback lambda cannot assign a local variable.
        String[] sid = {null};
        // On success (code 0) the callback stores the sid, otherwise the message. Either way
        // sid[0] becomes non-null and the wait below ends; a failed sign-in then fails on the uid
        // check instead of hanging.
        TestActivity.reg("player" + (++players), "secret", (code, data) -> sid[0] = data.optString(code == 0 ? "sid" : "msg"));
        GameApp.waitFor("the channel sign-in", () -> sid[0] != null);
        // The token reply is handed over synchronously, so the logged-in uid can be read on the
        // next line.
        page.onLoginRsp(GamePage.token(sid[0]));
        assertFalse(UserInfo.getInstance().getUid().isEmpty());
        return UserInfo.getInstance().getUid();
    }

    @Before
    public void startGame() {
        // Returns the one server instance and starts listening only if it is not already running.
        server = PlatformServer.start();
        app = startApp(server);
    }

    @Test
    public void startAtInitAndEnterAfterTheLoginResponse() throws Exception {
        // startApp already waited for START, so index 0 exists.
        FxReportData.FxSDKPushLogStart start = (FxReportData.FxSDKPushLogStart) server.reports("start").get(0);
        assertEquals("101", start.getGid());
        assertEquals("1", start.getCid());
        assertEquals("test", start.getOc().getCh());
        assertEquals("1.6.1", start.getDi().getSdkv());
        // ENTER must not go out before the login response.
        assertTrue(server.reports("enter").isEmpty());

        String uid = logIn(server, page);

        GameApp.waitFor("the ENTER report", () -> !server.reports("enter").isEmpty());
        FxReportData.FxSDKPushLogEnter enter = (FxReportData.FxSDKPushLogEnter) server.reports("enter").get(0);
        assertEquals(uid, enter.getUid());
        assertEquals("1001", enter.getAid());
        assertEquals("com.valtemex.h5game.demo", enter.getDi().getPn());
        // Covers every report sent so far, which here is START and ENTER.
        assertUrlSafe(server, "/fxa1/");
    }

    /** Each report's query is its Base64 text on one line, URL-encoded. */
    static void assertUrlSafe(PlatformServer server, String path) {
        // The raw query may hold only letters, digits and '%', so any '+', '/', '=' or line break
        // has to be percent-encoded. Once decoded it must be plain Base64 with padding only at the
        // end. For example "QUJD%3D" decodes to "QUJD=" and passes, while an encoded line break
        // passes the first check but fails the second.
        for (PlatformServer.Request report : server.received(path)) {
            assertTrue(report.query, report.query.matches("[A-Za-z0-9%]+")
                    && Uri.decode(report.query).matches("[A-Za-z0-9+/]+=*"));
        }
    }

    @Test
    public void roleReportsCarryTheMappedRoleWhichHeartbeatAndGameSpiritKeep() throws Exception {
        String uid = logIn(server, page);

        // ROLE's only "12" value is role_level, so the replace on the update call changes just
        // that field to 13.
        page.onUploadCreateRole(ROLE);
        page.onLoginRoleInfo(ROLE);
        page.onUpdateRoleInfo(ROLE.replace("\"12\"", "\"13\""));
        // Waits for exactly one of each, so a duplicate send would keep the wait going.
        GameApp.waitFor("ROLE, GAME and ROLEUPDATE", () -> server.reports("role").size() == 1
                && server.reports("game").size() == 1 && server.reports("roleup").size() == 1);

        FxReportData.FxSDKPushLogUserInfo role = ((FxReportData.FxSDKPushLogRole) server.reports("role").get(0)).getUi();
        // The report's uid is the logged-in user's, not the page's "p1". Joining all nine fields
        // into one string makes a failure show every field at once.
        assertEquals("r7 Ada 12 3 s2 North 450 Owls " + uid, role.getRid() + " " + role.getRn() + " " + role.getRl() + " "
                + role.getVl() + " " + role.getSid() + " " + role.getSn() + " " + role.getRcoin() + " " + role.getParty()
                + " " + role.getUid());
        FxReportData.FxSDKPushLogGame game = (FxReportData.FxSDKPushLogGame) server.reports("game").get(0);
        assertEquals("r7", game.getUi().getRid());
        assertEquals(ChannelManager.getInstance().getAndroidID(), game.getDi().getAndId());
        // The update report carries the new level, 13, not the 12 sent at login.
        assertEquals(13, ((FxReportData.FxSDKPushLogRoleUpdate) server.reports("roleup").get(0)).getUi().getRl());

        // the heartbeat, five minutes after the login response, names the last role
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        GameApp.waitFor("the heartbeat", () -> !server.received("/kick").isEmpty());
        PlatformServer.Request beat = server.received("/kick").get(0);
        // The heartbeat's role_id and server come from the last role the page gave.
        assertEquals(uid + " r7 s2", beat.params.get("uid") + " " + beat.params.get("role_id") + " " + beat.params.get("server"));

        page.onShowGameSpirit();
        // The spirit dialog's WebView is found by walking the latest dialog's view tree; its last
        // loaded URL is the one the SDK built.
        String spirit = shadowOf((WebView) GamePage.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof WebView)).getLastLoadedUrl();
        assertTrue(spirit, spirit.startsWith("https://game.gamesdk.example/spirit.html?role_id=r7&"));
        // role_rank=13 shows the spirit uses the updated role, not the one given at login.
        assertTrue(spirit, spirit.contains("&service_id=s2&role_name=Ada&vip=3&role_rank=13"));
    }

    @Test
    public void roleCallsBeforeLoginOrWithoutAnActivitySendNothing() throws Exception {
        // Sent before login, so this call must not produce a ROLE report.
        page.onUploadCreateRole(ROLE);
        logIn(server, page);
        // With no activity set, the next two calls must send nothing. The activity is restored
        // afterwards so that the ROLEUPDATE below still goes out.
        JavaInterface.setActivity(null);
        page.onLoginRoleInfo(ROLE);
        page.onBuyItem(ROLE, "{\"coin\":\"1\"}");
        JavaInterface.setActivity(app.game);

        page.onUpdateRoleInfo(ROLE);
        // Waiting for this report first gives any earlier report time to reach the server before
        // the empty checks.
        GameApp.waitFor("ROLEUPDATE", () -> !server.reports("roleup").isEmpty());
        assertTrue(server.reports("role").isEmpty());
        assertTrue(server.reports("game").isEmpty());
        assertTrue(server.reports("gold").isEmpty());
    }

    @Test
    public void taskReportCarriesServerRoleAndLevelAndNamesAnUnnamedTaskUnknown() throws Exception {
        String uid = logIn(server, page);

        // Inserts a task field at the front of the role JSON. The second call has none and must be
        // reported as "unknown".
        page.onReportTaskEvent(ROLE.replace("{", "{\"task\":\"slay_dragon\","));
        page.onReportTaskEvent(ROLE);
        GameApp.waitFor("two TASK reports", () -> server.reports("task").size() == 2);

        // A set, so the check does not depend on the order in which the two reports arrive.
        Set<String> tasks = new HashSet<>();
        for (Object report : server.reports("task")) {
            FxReportData.FxSDKPushLogTask task = (FxReportData.FxSDKPushLogTask) report;
            // Every task report takes server, role and level from the role JSON and the uid from
            // the login.
            assertEquals("s2 r7 12 " + uid, task.getSid() + " " + task.getRid() + " " + task.getRl() + " " + task.getUid());
            tasks.add(task.getTask());
        }
        assertEquals(Set.of("slay_dragon", "unknown"), tasks);
    }

    @Test
    public void buyItemSendsAConsumeReportWithCoinItemCountAndGainPayAsGiven() throws Exception {
        String uid = logIn(server, page);

        // isGain and fromPay are JSON booleans and come back as the report's gain and pay flags.
        page.onBuyItem(ROLE, "{\"coin\":\"60\",\"item_name\":\"Potion\",\"item_count\":\"3\",\"action_name\":\"shop\","
                + "\"isGain\":true,\"fromPay\":false}");
        GameApp.waitFor("the CONSUME report", () -> !server.reports("gold").isEmpty());

        FxReportData.FxSDKPushLogGold gold = (FxReportData.FxSDKPushLogGold) server.reports("gold").get(0);
        assertEquals("s2 r7 12 " + uid, gold.getSid() + " " + gold.getRid() + " " + gold.getRl() + " " + gold.getUid());
        assertEquals("60 Potion 3 shop", gold.getCoin() + " " + gold.getItem() + " " + gold.getItemc() + " " + gold.getAction());
        assertTrue(gold.getGain());
        assertFalse(gold.getPay());
    }

    @Test
    public void payFailSendsTheFormReportWithOrderErrorCodeAndClass() throws Exception {
        String uid = logIn(server, page);
        HashMap<String, Object> order = new HashMap<>();
        order.put("yh_order_id", "YH00000042");
        order.put("error", "cancelled");
        order.put("code", 34);
        order.put("class", "BuyActivity,pay()");

        // Called straight on YH_Common, as the SDK's pay code would call it after a failed pay.
        YH_Common.getInstance().onPayFail(app.game, order);

        // PAYFAIL goes to /fxapp as form parameters, not as an /fxa1/ protobuf report.
        GameApp.waitFor("the PAYFAIL report", () -> !server.received("/fxapp").isEmpty());
        PlatformServer.Request report = server.received("/fxapp").get(0);
        assertEquals("PAYFAIL " + uid + " YH00000042 cancelled 34 BuyActivity,pay()", report.params.get("event") + " "
                + report.params.get("uid") + " " + report.params.get("order") + " " + report.params.get("error") + " "
                + report.params.get("code") + " " + report.params.get("class"));
        assertEquals("101", report.params.get("gid"));
        // the stand-in checks the sign
        assertEquals(0, new JSONObject(report.reply).getInt("ret"));
    }
}
