/*
 * Robolectric tests for the dialogs init shows before the game: the notice from boardMsg and the
 * update from updateUrl. Each test edits game "101" on the server, launches until a non-progress
 * dialog replaces the game, then clicks its buttons. Flags decide which buttons exist: forceMsg
 * leaves only exit on the notice, and isForce swaps "later" for exit on the update. Closing a
 * notice with an updateUrl leads on to the update dialog. Skipping or finishing the update leads
 * on to the game, and exiting finishes the init activity and kills the process.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltano.h5sdk.ui.GameWebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.ui.UpdateView;

/** The notice (boardMsg) and update (updateUrl) dialogs that init shows before the game. */
@RunWith(RobolectricTestRunner.class)
public class GameNoticeUpdateTest {

    /**
     * This pid differs from GameInitTest's, so wasKilled checks only this class's kills.
     */
    static final int PID = 4343;
    /**
     * The server serves this file, and the tests compare its bytes with the downloaded copy.
     */
    static final String APK = "https://game.gamesdk.example/download/game.apk";
    PlatformServer server;

    @Before
    public void setUp() {
        server = GamePage.initAgain(PID);
    }

    /** Starts the app and waits for the dialog that init shows instead of the game. */
    static Dialog launchToDialog() {
        new GameApp().start();
        // The dialog blocks init, so the game URL must still be unloaded at this point.
        GameApp.waitFor("the init dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertNull(GamePage.loaded());
        return ShadowDialog.getLatestDialog();
    }

    /** The shown view of that type and text in the dialog, or null. */
    static <T extends TextView> T shown(Dialog dialog, Class<T> type, String text) {
        // The search is depth-first from the decor view; isShown excludes hidden views, so null
        // means the view is absent or hidden.
        return type.cast(GamePage.find(dialog.getWindow().getDecorView(), view -> type.isInstance(view)
                && view.isShown() && text.equals(((TextView) view).getText().toString())));
    }

    static void assertEnded() {
        // The context init ran in must be finishing and the process killed, with no game loaded.
        assertTrue(YH_Common.getInstance().getInitContext().isFinishing());
        assertTrue(ShadowProcess.wasKilled(PID));
        assertNull(GamePage.loaded());
    }

    @Test
    public void noticeNotForcedClosesIntoTheGame() throws Exception {
        server.game("101").put("boardMsg", "<b>维护</b>公告正文");

        Dialog notice = launchToDialog();

        assertNotNull(shown(notice, TextView.class, "公告"));
        // The body is expected with its markup tags removed, so the notice renders boardMsg as
        // HTML rather than raw text.
        assertNotNull(shown(notice, TextView.class, "维护公告正文"));
        assertNull(shown(notice, Button.class, "退出游戏"));
        // The button with empty text is the close control; closing an unforced notice with no
        // updateUrl loads the game.
        shown(notice, Button.class, "").performClick();
        assertFalse(notice.isShowing());
        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
    }

    @Test
    public void noticeNotForcedWithUpdateUrlClosesIntoTheUpdate() throws Exception {
        server.game("101").put("boardMsg", "公告正文").put("updateUrl", APK);

        // With updateUrl set, closing the notice opens the update dialog instead of loading the
        // game.
        shown(launchToDialog(), Button.class, "").performClick();

        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertNotNull(shown(update, Button.class, "立即下载"));
        assertNull(GamePage.loaded());
    }

    @Test
    public void forcedNoticeOnlyExits() throws Exception {
        server.game("101").put("boardMsg", "停服公告").put("forceMsg", 1);

        Dialog notice = launchToDialog();

        // forceMsg removes the close button, so exit is the only way out.
        assertNull(shown(notice, Button.class, ""));
        shown(notice, Button.class, "退出游戏").performClick();
        assertEnded();
    }

    @Test
    public void downloadSavesTheFileThenTheGameGoesOnAndTheInstallerOpens() throws Exception {
        server.game("101").put("updateUrl", APK).put("updateMsg", "新版本");
        Dialog update = launchToDialog();

        shown(update, Button.class, "立即下载").performClick();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        Intent[] install = {null};
        // The activity's started intents are drained until an ACTION_VIEW one appears; other
        // started activities are skipped.
        GameApp.waitFor("the install intent", () -> {
            Intent next = shadowOf(GameWebViewActivity.gameWebView).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });

        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertFalse(update.isShowing());
        // The request starts at byte 0, and the file is saved under jaltano/download on external
        // storage.
        assertEquals("bytes=0-", server.received("/download/game.apk").get(0).headers.get("range"));
        File apk = new File(install[0].getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "jaltano/download"), apk.getParentFile());
        assertEquals(Uri.fromFile(apk), install[0].getData());
        // The install intent's data is the saved file's URI, with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(server.file("/download/game.apk"), Files.readAllBytes(apk.toPath()));
        // Once the download finishes, both dialogs close and the game loads as well.
        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
    }

    @Test
    public void updateLaterGoesOnToTheGame() throws Exception {
        server.game("101").put("updateUrl", APK);

        Dialog update = launchToDialog();
        shown(update, Button.class, "下次再说").performClick();

        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
        // Choosing later sends no download request at all.
        assertTrue(server.received("/download/").isEmpty());
        // shown again, the same view does not repeat its rows
        UpdateView view = (UpdateView) ((ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
        int rows = view.getChildCount();
        // Calling showDialog again on the same view must not add rows, so its child count stays
        // the same.
        view.showDialog(0, "", APK, (c, d) -> { });
        assertEquals(rows, view.getChildCount());
    }

    @Test
    public void forcedUpdateOffersOnlyExitInsteadOfLater() throws Exception {
        // isForce replaces the later button with exit, which closes the dialog and ends the app.
        server.game("101").put("updateUrl", APK).put("isForce", 1);

        Dialog update = launchToDialog();

        assertNull(shown(update, Button.class, "下次再说"));
        shown(update, Button.class, "退出游戏").performClick();
        assertFalse(update.isShowing());
        assertEnded();
    }
}
