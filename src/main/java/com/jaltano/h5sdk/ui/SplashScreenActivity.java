/*
 * Shows the splash images bundled under yhsdk/config as a one-shot frame animation that matches
 * the screen orientation, holding each frame for 1500 ms, then finishes with result code 1234 once
 * the total time has passed. initFromAsset fills the parallel image and duration lists and returns
 * their summed time. onCreate uses that total both to build the animation and to schedule
 * onTimeout, and finishes at once when no image was loaded. The back key is ignored while the
 * screen is shown.
 */
package com.jaltano.h5sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;

import prj.iyinghun.platform.sdk.common.Log;

public class SplashScreenActivity extends Activity {

	/**
	 * mListImages and mListDurations are parallel: the entry at the same index in each list
	 * describes one frame.
	 */
	private ArrayList<Drawable> mListImages;
	private ArrayList<Integer> mListDurations;
	private String mMainActivity;
	/**
	 * Milliseconds each frame is shown; setAlpha also uses it as the length of each fade.
	 */
	private int time = 1500;

	/**
	 * 加载引导界面的图片资源
	 * @return 引导图总显示时长
     */
	private int initFromAsset() {
		int durations = 0;
		mListImages = new ArrayList<Drawable>();
		mListDurations = new ArrayList<Integer>();
		try {
			// Takes names that start with splashscreen_ and contain .png. Names with
			// splashscreen_s are used only in portrait, names with splashscreen_h only in
			// landscape, and all others in both. In landscape, splashscreen_h1.png plus
			// splashscreen_logo.png give two frames and a total of 3000 ms.
			String[] picNames = getAssets().list("yhsdk/config");
			for (String fName : picNames) {
				if (fName.startsWith("splashscreen_") && fName.contains(".png")) {
					boolean fitScreen = true;
					if (fName.contains("splashscreen_s")) {
						fitScreen = !isLandscape();
					} else if (fName.contains("splashscreen_h")) {
						fitScreen = isLandscape();
					}
					if (fitScreen) {
						try (InputStream istr = getAssets().open("yhsdk/config/" + fName)) {
							mListImages.add(Drawable.createFromStream(istr, null));
						}
						mListDurations.add(time);
						durations += time;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			Log.e("Fail to load splash screen: " + e.getMessage());
			// Any failure resets the total to 0, so onCreate finishes at once even if some images
			// were already loaded.
			durations = 0;
		}
		return durations;
	}

	/**
	 * 引导界面启动后，开始游戏的主Activity
	 */
	private void startRealMainAndKillSelf() {
		Intent intent = new Intent();
		try {
			// An unknown class name ends in a RuntimeException, so finish is not reached.
			intent.setClass(getApplicationContext(), Class.forName(mMainActivity));
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Fail to get the main activity of the game " + mMainActivity);
		}
		finish();
	}

	/**
	 * 界面显示到时后，结束引导界面
	 */
	private void onTimeout() {
		Log.d("SplashScreenActivity on timeout");
		// The caller receives 1234 whenever the splash ends, whether or not any image was shown.
		setResult(1234, null);
		finish();
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int durations = initFromAsset();
		if(durations > 0) {
			Log.d("after setting the splash activity");
			if (mListImages.size() > 0) {
				AnimationDrawable animDrawable = new AnimationDrawable();
				animDrawable.setOneShot(true);
				for (int i = 0; i < mListImages.size(); i++) {
					int duration = mListDurations.get(i);
					animDrawable.addFrame(mListImages.get(i), duration);
				}
				if (animDrawable.getNumberOfFrames() > 0){
					ImageView imgView = new ImageView(this);
					LinearLayout layout = new LinearLayout(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					layout.addView(imgView);
					layout.setLayoutParams(params);
					layout.setBackgroundColor(Color.WHITE);
					layout.setGravity(Gravity.CENTER);
					imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgView.setImageDrawable(animDrawable);
					imgView.setLayoutParams(params);
					setContentView(layout);
					//动画效果
					animDrawable.start();

				}
				// The delay is one millisecond past the animation's end; two frames give 3001 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onTimeout();
					}
				}, durations + 1);
			}
		}else {//无引导图，直接结束
			// A zero delay still posts, so the finish runs after onCreate returns rather than
			// inside it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onTimeout();
				}
			}, 0);
		}
	}

	/**
	 * Fades the view from opaque to transparent over time ms, then starts again with number plus
	 * one until number reaches the image count. Starting from 0 with two images gives three fades
	 * before onTimeout. It does not change which image is shown.
	 */
	public void setAlpha(final ImageView imgView,final int number)
	{
		AlphaAnimation alphaAnimation=new AlphaAnimation(1f,0.0f);
		alphaAnimation.setDuration(time);
		alphaAnimation.setFillAfter(true);
		imgView.setAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(number>=mListImages.size()){
					onTimeout();
					return;
				}
				animation.cancel();
				setAlpha(imgView,(number + 1));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	} 



	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; 10 dp at density 1.5 gives 15.5, which truncates
		// to 15.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 判断横版或者竖版
	 */
	public boolean isLandscape() {
		// Any orientation other than landscape, including undefined, counts as portrait for the
		// splashscreen_s and splashscreen_h choice.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The empty body keeps the back key from closing the splash screen.
	 */
	public void onBackPressed() {
	}
}
