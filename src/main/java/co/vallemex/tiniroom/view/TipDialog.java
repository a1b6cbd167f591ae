/*
 * Shows a modal tip card over a full-screen dim layer and animates it in and out itself. The
 * constructor builds a ViewTipDialog for the given type, which picks the banner and message, and
 * sets up the window. The show listener starts the entrance animation. Key events are consumed, so
 * the only way out is the OK button. That button calls Mydismiss, which plays the exit animation,
 * and the dialog is dismissed only when the last scale step ends.
 */
package co.vallemex.tiniroom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.utils.AlphaChanger;

public class TipDialog extends Dialog {
	private ViewTipDialog mDialogView;
	/**
	 * Selects the signup layout; any type value other than SIGN_UP, not just QR_SCAN, gets the QR
	 * layout in ViewTipDialog.
	 */
	public static final int SIGN_UP = 0;
	public static final int QR_SCAN = 1; 

	public TipDialog(Context context, int type) {
		super(context);
		mDialogView = new ViewTipDialog(context, type);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(mDialogView);
		// A transparent, full-screen window with the system dim cleared lets the view's own dim
		// layer be the only backdrop, so the two do not stack.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCanceledOnTouchOutside(false);
		// Turns off the window's own show and hide animation so that only the view animations in
		// show() and hide() are seen.
		getWindow().getAttributes().windowAnimations = 0;
		setOnShowListener(new OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {
				mDialogView.show();
			}});
		// Swallow all key events (including back) so the dialog can only be closed via the OK button
		setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}});
	}

	/**
	 * Returns at once; the dialog stays on screen for about 400 ms while hide() runs, then
	 * dismisses itself.
	 */
	public void Mydismiss(){
		mDialogView.hide(this);
	}
	
	/**
	 * Holds a full-screen dim layer plus a centred white card 586 wide, with a banner, a message,
	 * an OK button and a bottom spacer stacked by BELOW rules.
	 */
	public class ViewTipDialog extends RelativeLayout {
		private StResol mSr;
		private RelativeLayout dim;
		RelativeLayout bg;

		public ViewTipDialog(Context ct, int type) {
			super(ct);
			mSr = StResol.getInstance(ct);
			// Children are left unclipped so the banner's negative margin can push it past the
			// card's top edge, and the 1.06 overshoot scale is not cut off.
			setClipChildren(false);
			setBackgroundColor(0x00000000);
			WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
			setLayoutParams(paramsF);
			dim = new RelativeLayout(ct);
			dim.setBackgroundColor(0xb3303949);
			addView(dim, mSr.mUI.mLayout.relParamX(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new int[] {RelativeLayout.CENTER_IN_PARENT}, null));
			bg = new RelativeLayout(ct);
			bg.setClipChildren(false);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0xffffffff);
			float corner = mSr.mResolK.szPDtoPC(20);
			// GradientDrawable takes eight radii, an x and y pair for each of the four corners, so
			// all corners get the same rounding.
			gd.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			bg.setBackgroundDrawable(gd);

			ImageView banner = new ImageView(ct);
			// The banner needs an id so the message text can be placed BELOW it.
			banner.setId(mSr.id++);
			final TextView text ;
			if(type == SIGN_UP){
				banner.setImageResource(R.drawable.tip_alert01);
				bg.addView(banner, mSr.mUI.mLayout.relParamX(586, 460, new int[]{RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0, -52, 0, 0}));
				text = mSr.mUI.mTv.textInit(ct, 28, 0xff919191, StAsset.getInstance(ct).mFontDSF, mSr.id++,ct.getString(R.string.tip_signup));	
				bg.addView(text,  mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, banner.getId()}, null));
			}else{
				banner.setImageResource(R.drawable.tip_alert02);
				// The QR banner is 486 tall rather than 460, and its message gets a -24 margin
				// that pulls it up toward the banner.
				bg.addView(banner, mSr.mUI.mLayout.relParamX(586, 486, new int[]{RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0, -52, 0, 0}));
				text = mSr.mUI.mTv.textInit(ct, 28, 0xff919191, StAsset.getInstance(ct).mFontDSF, mSr.id++,ct.getString(R.string.tip_qr));	
				bg.addView(text,  mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, banner.getId()}, new int[]{0, -24, 0, 0} ));
			}
			text.setMaxWidth(mSr.mResolK.szPDtoPC(490));
			text.setGravity(Gravity.CENTER);

			GradientDrawable gdBtn = new GradientDrawable();
			gdBtn.setColor(0x00000000);
			gdBtn.setStroke(2, 0xff303949);
			float cornerBtn = mSr.mResolK.szPDtoPC(43);
			gdBtn.setCornerRadii(new float[]{cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn});
			final TextView textOK = mSr.mUI.mTv.textInit(ct, 32, 0xff303949, StAsset.getInstance(ct).mFontDSF, mSr.id++, ct.getString(R.string.ok));
			textOK.setGravity(Gravity.CENTER);
			textOK.setBackgroundDrawable(gdBtn);
			// The OK button sits BELOW the message with a 48 margin, so the message must have its
			// id before this rule is built.
			bg.addView(textOK, mSr.mUI.mLayout.relParamX(490, 86, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, text.getId()}, new int[]{0, 48, 0, 0} ));
			textOK.setOnTouchListener(new AlphaChanger(0.5f));
			textOK.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					Mydismiss();
				}
			});
			View botMargin  = new View(ct);
			// A 40-high empty view under OK gives the wrap-content card its bottom padding.
			bg.addView(botMargin, mSr.mUI.mLayout.relParamX( RelativeLayout.LayoutParams.MATCH_PARENT, 40, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, textOK.getId()}, null ));
			addView(bg, mSr.mUI.mLayout.relParamX(586, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}, null));
		}

		/**
		 * Entrance: the dim fades in over 300 ms while the card scales from 0 to 1.06 in 150 ms,
		 * then settles from 1.06 to 1 in 250 ms. Both scales pivot on the card's centre, so the
		 * whole entrance lasts 400 ms.
		 */
		public void show() {
			AlphaAnimation aA = new AlphaAnimation(0, 1);
			aA.setDuration(300);
			dim.startAnimation(aA);
			ScaleAnimation sA1 = new ScaleAnimation(0, 1.06f, 0, 1.06f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			sA1.setDuration(150);
			sA1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					ScaleAnimation sA2 = new ScaleAnimation(1.06f, 1, 1.06f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					sA2.setDuration(250);
					bg.startAnimation(sA2);
				}
			});
			bg.startAnimation(sA1);
		}

		public void hide(final Dialog d) {
			AlphaAnimation aA = new AlphaAnimation(1, 0);
			// The 100 ms offset plus 300 ms duration ends the fade at 400 ms, the same moment the
			// card's 250 + 150 ms scale sequence finishes.
			aA.setStartOffset(100);
			aA.setDuration(300);
			// Fill-after keeps the dim layer transparent after the fade, rather than letting it
			// jump back to full opacity before dismiss.
			aA.setFillAfter(true);
			dim.startAnimation(aA);
			// The card grows slightly before shrinking to zero, which mirrors the overshoot in
			// show().
			ScaleAnimation sA1 = new ScaleAnimation(1, 1.06f, 1, 1.06f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			sA1.setDuration(250);
			sA1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					ScaleAnimation sA2 = new ScaleAnimation(1.06f, 0, 1.06f, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					sA2.setDuration(150);
					bg.startAnimation(sA2);
					sA2.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Dismissing only after the final shrink lets the whole exit play
							// before the window goes away.
							d.dismiss();
						}
					});
				}
			});
			bg.startAnimation(sA1);
		}
	}

}
