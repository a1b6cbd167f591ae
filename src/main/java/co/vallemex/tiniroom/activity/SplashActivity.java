/*
 * Shows the launch screen: two logo images, a launch image, a welcome text and a rounded start
 * button, with the logo, text and button first made invisible. When SpfHelper says the intro is
 * needed, startAnimation plays a timed sequence that reveals them, and a tap on start records that
 * the intro is no longer needed and opens MainActivity. Otherwise MainActivity is opened
 * automatically after 2000 ms, and the hidden views stay hidden.
 */
package co.vallemex.tiniroom.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.utils.AlphaChanger;

public class SplashActivity extends BaseActivity {
	private TiniroomApplication mTA;
	private ImageView imgLaunch, imgLogo1, imgLogo2;
	private TextView textWelcome;
	private TextView textStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication) this.getApplicationContext();

		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF303949);

		{
			imgLogo1 = new ImageView(this);
			imgLogo1.setImageResource(R.drawable.tiniroom_logo01);
			main.addView(imgLogo1, mTA.mSr.mUI.mLayout.relParam(404, 140,
					new int[] { RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.ALIGN_PARENT_TOP }, 0, 294, 0, 0));

			imgLogo2 = new ImageView(this);
			// imgLogo2 needs an id because textWelcome is placed BELOW it; imgLogo1 and imgLaunch
			// are not anchors, so they get none.
			imgLogo2.setId(mTA.mSr.id++);
			imgLogo2.setImageResource(R.drawable.tiniroom_logo02);
			main.addView(imgLogo2, mTA.mSr.mUI.mLayout.relParam(248, 114,
					new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.ALIGN_PARENT_TOP }, 326, 311, 0, 0));

			imgLaunch = new ImageView(this);
			imgLaunch.setImageResource(R.drawable.launch);
			main.addView(imgLaunch, mTA.mSr.mUI.mLayout.relParamX(720, 544,
					new int[] { RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.ALIGN_PARENT_BOTTOM }, null));

			textWelcome = mTA.mSr.mUI.mTv.textInit(this, 28, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
					getString(R.string.welcome));
			textWelcome.setMaxWidth(mTA.mSr.mResolK.szPDtoPC(570));
			main.addView(
					textWelcome,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, new int[] {
									RelativeLayout.CENTER_HORIZONTAL,
									RelativeLayout.BELOW, imgLogo2.getId() }, 0,
									64, 0, 0));

			// A transparent fill with a 2-pixel white stroke draws only an outline. The eight
			// radii are one x and one y value for each of the four corners, all equal.
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0x00000000); // Changes this drawbale to use a single
										// color instead of a gradient
			gd.setStroke(2, 0xFFFFFFFF);
			float cornerRadius = mTA.mSr.mResolK.szPDtoPC(43);
			gd.setCornerRadii(new float[] { cornerRadius, cornerRadius,
					cornerRadius, cornerRadius, cornerRadius, cornerRadius,
					cornerRadius, cornerRadius });

			textStart = mTA.mSr.mUI.mTv.textInit(this, 28, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
					getString(R.string.start_right_now));
			textStart.setBackgroundDrawable(gd);
			textStart.setGravity(Gravity.CENTER);
			textStart.setOnTouchListener(new AlphaChanger(0.5f));
			main.addView(
					textStart,
					mTA.mSr.mUI.mLayout.relParam(490,
							86,
							new int[] { RelativeLayout.CENTER_HORIZONTAL,
									RelativeLayout.BELOW, textWelcome.getId() },
									0, 48, 0, 0));
			textStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sets the flag before opening MainActivity, so later launches take the
					// delayed auto-launch path without the intro.
					SpfHelper.setNoNeedSplashAnim();
					Intent i = new Intent();
					i.setClass(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}
			});
			
			
			// Sets the starting state for startAnimation, which brings imgLogo2 from scale 0.5 and
			// transparent up to full and then fades in the texts.
			textStart.setAlpha(0);
			textWelcome.setAlpha(0);
			imgLogo2.setAlpha(0f);
			imgLogo2.setScaleX(0.5f);
			imgLogo2.setScaleY(0.5f);
		}
		setContentView(main);

		if(SpfHelper.needSplashAnim()){
			startAnimation();
		}else{
			// Created on the UI thread, so the runnable runs on the main looper after the delay.
			// It is never removed, so run() must check the activity's state itself.
			final Handler handler = new Handler();
			Runnable mLaunch = new Runnable() {
				@Override
				public void run() {
					// Nothing opens once the user has left the splash or it was recreated.
					if (isFinishing() || isDestroyed()) {
						return;
					}
					Intent i = new Intent();
					i.setClass(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}
			};
			handler.postDelayed(mLaunch, 2000);	
		}
	}

	/**
	 * A no-op listener, so each step below only has to override onAnimationEnd.
	 */
	private class AnimatorLsr implements Animator.AnimatorListener {
		@Override
		public void onAnimationCancel(Animator arg0) {}
		@Override
		public void onAnimationEnd(Animator arg0) {}
		@Override
		public void onAnimationRepeat(Animator arg0) {}
		@Override
		public void onAnimationStart(Animator arg0) {}
	}

	/**
	 * Timeline in ms: logo1 moves up 68 and the launch image moves down 216 over 1000–1250. logo2
	 * grows to 1.1 while fading in over 1350–1450, shrinks to 0.96 by 1600 and settles at 1.0 by
	 * 1750. The welcome text fades in by 2000, and the start button fades in over 2000–2250.
	 */
	private void startAnimation() {
		imgLogo1.animate()
		.translationYBy(mTA.mSr.mResolK.szPDtoPC(-68))
		.setDuration(250)
		.setStartDelay(1000)
		.start();
		imgLaunch.animate()
		.translationYBy(mTA.mSr.mResolK.szPDtoPC(216))
		.setDuration(250)
		.setStartDelay(1000)
		.start();
		imgLogo2.animate()
		.scaleX(1.1f)
		.scaleY(1.1f)
		.alpha(1)
		.setDuration(100)
		.setListener(new AnimatorLsr() {
			@Override
			public void onAnimationEnd(Animator arg0) {
				// animate() hands back the same animator for a view, so the 1350 start delay would
				// carry over; each chained step resets it with setStartDelay(0).
				imgLogo2.animate()
				.scaleX(0.96f)
				.scaleY(0.96f)
				.setDuration(150)
				.setListener(new AnimatorLsr() {
					@Override
					public void onAnimationEnd(Animator arg0) {
						imgLogo2.animate()
						.scaleX(1.0f)
						.scaleY(1.0f)
						.setDuration(150)
						.setListener(new AnimatorLsr() {
							@Override
							public void onAnimationEnd(Animator arg0) {
								textWelcome.animate()
								.alpha(1)
								.setDuration(250)
								.start();
								// The 250 ms delay starts the button fade only once the welcome
								// fade has finished.
								textStart.animate()
								.alpha(1)
								.setDuration(250)
								.setStartDelay(250)
								.start();
							}
						})
						.setStartDelay(0)
						.start();
					}
				})
				.setStartDelay(0)
				.start();
			}
		})
		.setStartDelay(1350)
		.start();
	}
}
