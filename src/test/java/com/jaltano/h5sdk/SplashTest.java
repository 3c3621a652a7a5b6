/*
 * Builds the game activity, takes the splash it starts for a result, and runs that splash on
 * Robolectric's paused main looper. The frame count comes from the splashscreen_*.png files under
 * yhsdk/config, so the expected run time of 1500 ms per image follows the assets. The splash's
 * result is then handed back to the game activity, and the test waits for the init request to
 * reach the server, which must not happen before.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.jaltano.h5sdk.ui.SplashScreenActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import platformstub.PlatformServer;

/** The splash the game activity starts once per process, from the app's splashscreen_*.png assets. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashShowsEachImage1500msIgnoresBackThenStartsInit() throws Exception {
        PlatformServer server = GamePage.server();
        GameWebViewActivity game = Robolectric.buildActivity(GameWebViewActivity.class, GameApp.launcher()).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The splash is started with request code 1234, and the same value comes back later as its
        // result code.
        assertEquals(1234, started.requestCode);
        long t0 = SystemClock.uptimeMillis();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, started.intent).setup().get();

        long images = Arrays.stream(splash.getAssets().list("yhsdk/config"))
                .filter(name -> name.startsWith("splashscreen_") && name.endsWith(".png")).count();
        ViewGroup content = splash.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        AnimationDrawable frames = (AnimationDrawable) image.getDrawable();
        // One animation frame per matching asset, each shown for 1500 ms.
        assertEquals(images, frames.getNumberOfFrames());
        assertEquals(1500, frames.getDuration(0));

        // A back press one second in, while frames still play, must not end the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.onBackPressed();
        // Measured from before its start, since creating the screen runs a few frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 1500 * images - SystemClock.uptimeMillis()));
        // Example: with two images the wait ends at t0 + 3000 ms, right on the boundary, where the
        // splash must still run; the next 50 ms must take it past its end.
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(splash.isFinishing());
        assertEquals(1234, shadowOf(splash).getResultCode());

        // Init waits for the splash result: nothing reaches /app/init/v2 until the result is
        // delivered to the game activity.
        assertTrue(server.received("/app/init/v2").isEmpty());
        shadowOf(game).receiveResult(started.intent, shadowOf(splash).getResultCode(), null);
        GameApp.waitFor("the init request", () -> !server.received("/app/init/v2").isEmpty());
    }
}
