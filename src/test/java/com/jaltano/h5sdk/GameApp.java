package com.jaltano.h5sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.jaltano.h5sdk.ui.SplashScreenActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import platformstub.PlatformServer;

/**
 * Runs the H5 app as a phone would: the stand-in servers up, GameWebViewActivity created from the
 * launcher intent, the splash screen it starts run to its end and its result handed back.
 */
public final class GameApp {

    public final PlatformServer server = PlatformServer.start();
    public ActivityController<GameWebViewActivity> controller;
    public GameWebViewActivity game;
    /** The splash screen's frames and how long it showed (0 when it did not run). */
    public int splashFrames;
    public long splashMillis;

    /**
     * Launches the game activity; its splash (started once per process) runs and returns. A later
     * launch in the same process starts init from onCreate.
     */
    public GameApp start() {
        controller = Robolectric.buildActivity(GameWebViewActivity.class, launcher()).setup();
        game = controller.get();
        ShadowActivity.IntentForResult splash = shadowOf(game).getNextStartedActivityForResult();
        if (splash != null) {
            SplashScreenActivity screen = Robolectric.buildActivity(SplashScreenActivity.class, splash.intent)
                    .setup().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            if (content.getChildCount() > 0) {
                ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
                splashFrames = ((AnimationDrawable) image.getDrawable()).getNumberOfFrames();
            }
            long shownAt = SystemClock.uptimeMillis();
            while (!screen.isFinishing()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            splashMillis = SystemClock.uptimeMillis() - shownAt;
            shadowOf(game).receiveResult(splash.intent, shadowOf(screen).getResultCode(), null);
        }
        return this;
    }

    /** The launcher's intent for the game activity. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.valtemex.h5game.demo", GameWebViewActivity.class.getName());
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
