package com.jaltano.h5sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;

import com.jaltano.h5sdk.ui.GameWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (README: mvn -q test -Dtest=GameStart): the H5 app launched under Robolectric
 * against the stand-in servers, printing what the player sees. Its name keeps it out of the test
 * run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        GameApp app = new GameApp().start();
        System.out.println("splash: " + app.splashFrames + " image(s) shown for " + app.splashMillis + " ms");
        GameApp.waitFor("the game or a dialog", () -> GameWebViewActivity.gameView.getUrl() != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String url = GameWebViewActivity.gameView.getUrl();
        if (url != null) {
            int orientation = app.game.getRequestedOrientation();
            System.out.println("game: " + url);
            System.out.println("orientation: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    ? "landscape" : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? "portrait" : "unset"));
        } else {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
        app.server.stop();
    }
}
