/*
 * Shows YHSDK's download dialog for a fixed link, presses one of its buttons and runs the main
 * looper, then checks the callback code, the started intent and the process state. The PID is set
 * through ShadowProcess so a kill of the app's own process can be seen, and answer starts at -1 so
 * a missing callback shows. OK opens a chooser for the link whether forced or not; an unforced
 * dialog calls back with 0 on either button, a forced one never calls back, and a forced cancel
 * kills the process.
 */
package prj.iyinghun.platform.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** YHSDK.showDownloadDialog: the update prompt that opens the download link in a browser. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    static final String LINK = "https://game.gamesdk.example/download/game.apk";
    static final int PID = 4444;
    Activity activity;
    int answer = -1;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelManager.getInstance().init(activity);
        ShadowProcess.setPid(PID);
    }

    /**
     * isForce 1 makes the dialog forced; the callback keeps only the code and ignores the data.
     */
    AlertDialog showAndPress(int isForce, int button) {
        YHSDK.getInstance().showDownloadDialog(activity, LINK, isForce, (code, data) -> answer = code);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every shown dialog must be the update prompt, checked by its title.
        assertEquals("当前游戏有更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Work the click posts to the main looper runs here, before any checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void okOpensAChooserForTheLinkAndGoesOn() {
        AlertDialog dialog = showAndPress(0, AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_VIEW intent for the link, so the user can pick an app to
        // open it.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LINK), view.getData());
        assertEquals(0, answer);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedOkOpensTheLinkButDoesNotGoOn() {
        showAndPress(1, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(-1, answer);
        // A forced OK opens the link but neither calls back nor ends the process.
        assertFalse(ShadowProcess.wasKilled(PID));
    }

    @Test
    public void cancelNotForcedGoesOn() {
        AlertDialog dialog = showAndPress(0, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(0, answer);
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(PID));
    }

    @Test
    public void forcedCancelEndsTheProcess() {
        showAndPress(1, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(ShadowProcess.wasKilled(PID));
        assertEquals(-1, answer);
    }
}
