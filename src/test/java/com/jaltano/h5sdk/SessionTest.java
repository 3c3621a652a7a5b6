/*
 * Tests what runs for a signed-in user: the heartbeat and the account-hub bind. signIn sets
 * tobnapp for game 101, marks external storage as mounted and signs a user in. It keeps the login
 * response and the uid for later steps. bind waits until the private preferences named 1001 hold a
 * JSON entry under the uid. The tests then expect the copy kept in a file on external storage to
 * equal that entry without its pass field.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Cryptography;
import prj.iyinghun.platform.sdk.manager.BnBindInfo;

/** What runs for a signed-in user: the heartbeat, and the account-hub bind (config tobnapp). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The heartbeat takes role_id and server_id from this report.
     */
    static final String ROLE = "{\"uid\":\"u\",\"role_id\":\"r9\",\"role_name\":\"Lancelot\",\"role_level\":\"12\","
            + "\"vip_level\":\"1\",\"server_id\":\"s2\",\"server_name\":\"Camelot\",\"remain_coin\":\"5\",\"party\":\"\"}";

    PlatformServer server;
    GamePage page;
    /**
     * The login response, replayed through onLoginRsp to trigger a second user lookup.
     */
    String rsp;
    String uid;

    @Before
    public void signIn() throws Exception {
        server = GamePage.server();
        // tobnapp is sent as jh_app_id when the hub account is registered.
        server.game("101").put("tobnapp", "2001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = GamePage.signedOut();
        rsp = page.loginRsp(page.signIn("knight", "secret"));
        uid = UserInfo.getInstance().getUid();
    }

    @Test
    public void heartbeatEveryFiveMinutesAndA403LogsTheUserOut() throws Exception {
        // The role report comes first, because the heartbeat carries its role_id and server.
        page.bridge.onLoginRoleInfo(ROLE);

        // Five minutes of main-looper time fire the first heartbeat; the request can arrive later,
        // so waitFor polls the server for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        GameApp.waitFor("the heartbeat", () -> !server.received("/kick").isEmpty());
        Map<String, String> beat = server.received("/kick").get(0).params;
        assertEquals("1001", beat.get("app_id"));
        assertEquals(uid, beat.get("uid"));
        assertEquals("r9", beat.get("role_id"));
        assertEquals("s2", beat.get("server"));

        // After kick, the next heartbeat gets a 403. That ends in a logout callback with ret 1 and
        // leaves an empty uid.
        server.kick(uid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, page.next("logout").getInt("ret"));
        assertEquals(403, server.received("/kick").get(1).status);
        assertEquals("", UserInfo.getInstance().getUid());
    }

    @Test
    public void startBnBindStoresTheBoundHubAccountAndRoleReportsAddTheRole() throws Exception {
        // as on a phone that refuses world-readable preferences (target 24 and up)
        page.app.game.getApplicationInfo().targetSdkVersion = 24;
        String[] issued = bind();
        JSONObject info = stored();
        assertTrue(info.getBoolean("isBind"));
        assertEquals(issued[0], info.getString("user_name"));
        assertEquals(issued[1], info.getString("pass"));
        assertEquals("2001", server.received("/user/quickRegV3").get(0).params.get("jh_app_id"));
        assertEquals(uid, server.received("/bnuser/bind").get(0).params.get("userId"));
        // The external file holds the same entry as the preferences, minus pass.
        assertEquals(shared(info), onStorage());

        // The role report adds role_name, server_id and server_name, both to the stored entry and
        // to the file.
        page.bridge.onLoginRoleInfo(ROLE);

        info = stored();
        assertEquals("Lancelot", info.getString("role_name"));
        assertEquals("s2", info.getString("server_id"));
        assertEquals("Camelot", info.getString("server_name"));
        assertEquals(shared(info), onStorage());
    }

    @Test
    public void lookupOfABoundUserSavesTheBindInfoWithThePasswordDecrypted() throws Exception {
        String[] issued = bind();
        String hubUid = stored().getString("user_id");
        // With both the preferences entry and the file gone, only the server lookup can bring the
        // bind info back.
        prefs().edit().clear().commit();
        assertTrue(storageFile().delete());

        page.bridge.onLoginRsp(rsp);
        GameApp.waitFor("the bind info", () -> !prefs().getString(uid, "").isEmpty());

        JSONObject info = stored();
        assertTrue(info.getBoolean("isBind"));
        assertEquals(hubUid, info.getString("user_id"));
        assertEquals(issued[1], info.getString("pass"));
        // The second lookup's reply does not contain the plain password, yet the stored pass
        // equals it.
        assertFalse(server.received("/user/info/v2").get(1).reply.contains(issued[1]));
        assertEquals(hubUid, UserInfo.getInstance().getBnUid());
        assertEquals(shared(info), onStorage());
    }

    @Test
    public void aFailedBindIsStoredUnboundAndTheNextStartBindsTheSameHubAccount() throws Exception {
        // With paySign changed on the server, the bind fails, but the entry is still stored with
        // isBind false.
        server.game("101").put("paySign", "another");
        String[] issued = bind();
        assertFalse(stored().getBoolean("isBind"));

        server.game("101").put("paySign", "demopaysign");
        BnBindInfo.getInstance().startBnBind();
        GameApp.waitFor("the bind info", () -> stored().optBoolean("isBind"));

        assertEquals(issued[0], stored().getString("user_name"));
        // The second start reuses the stored hub name instead of registering again, so there is
        // only one quickRegV3 in all.
        assertEquals(1, server.received("/user/quickRegV3").size());
    }

    /** Runs BnBindInfo.startBnBind to its stored result; the hub name and password it issued. */
    String[] bind() throws Exception {
        BnBindInfo.getInstance().startBnBind();
        GameApp.waitFor("the bind", () -> !prefs().getString(uid, "").isEmpty());
        // The reply's content is name|password; the pipe is escaped because split takes a regex.
        return new JSONObject(server.received("/user/quickRegV3").get(0).reply).getString("content").split("\\|");
    }

    SharedPreferences prefs() {
        return page.app.game.getSharedPreferences("1001", Context.MODE_PRIVATE);
    }

    JSONObject stored() {
        try {
            // A missing entry reads as an empty string, which fails to parse and becomes an
            // AssertionError.
            return new JSONObject(prefs().getString(uid, ""));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    File storageFile() {
        // The folder under accounthub is named by the MD5 of bnBindInfo, and the file by the app
        // id.
        return new File(Environment.getExternalStorageDirectory() + "/accounthub/" + Cryptography.md5("bnBindInfo"), "1001");
    }

    /** The bind info as the shared storage keeps it: without the password. */
    static String shared(JSONObject info) throws JSONException {
        // Copies through toString, so removing pass leaves the caller's object as it was.
        JSONObject copy = new JSONObject(info.toString());
        copy.remove("pass");
        return copy.toString();
    }

    String onStorage() throws Exception {
        // The file is one JSON object keyed by uid, read as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(storageFile().toPath()), "UTF-8")).getString(uid);
    }
}
