/*
 * Builds a full-screen modal alert view: a tinted dim backdrop behind a white rounded card with a
 * title, a message, and either one confirm button or a left/right button pair. The constructor
 * lays everything out once. The caller then reads the public button fields to attach handlers and
 * calls show() once the view is displayed. Later it calls hide() with the hosting Dialog, which is
 * dismissed only when the closing animation ends. View ids come from a counter on the shared
 * StResol instance, so each id is unique and sibling views can be anchored below one another.
 */
package co.vallemex.tiniroom.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.resol.UIEntity;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.utils.AlphaChanger;

public class ViewDialog extends RelativeLayout {
	/**
	 * dim covers the whole area behind the card and main is the card itself; show and hide animate
	 * both.
	 */
	private RelativeLayout dim,main;
	private StResol mSr;
	/**
	 * Always created, whichever button layout is chosen, so callers can attach a handler to it
	 * unconditionally.
	 */
	public TextView textConfirm;
	/**
	 * Assigned only in the two-button branch; it stays null when RightText is null.
	 */
	public TextView textGo;
	
	public ViewDialog(Context c,Integer color,String title,String alert,String LeftText,String RightText){
		super(c);
		mSr = StResol.getInstance(c);
		
		Integer colorTheme;
		// This grey is used only for the title; the other null-color paths use the 0x303949 family
		// instead.
		if(color==null)colorTheme = 0xFF575757;
		else colorTheme = color;
		this.setBackgroundColor(0x00000000);
		WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT); 
		this.setLayoutParams(paramsF);
		
		dim = new RelativeLayout(c);
		if(color==null)dim.setBackgroundColor(0xB3303949);
		else dim.setBackgroundColor(Color.argb(179,Color.red(color),Color.green(color),Color.blue(color))); //b3 70%
		this.addView(dim, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));
		
		main = new RelativeLayout(c);
		GradientDrawable border = new GradientDrawable();
		border.setColor(0xFFFFFFFF);
		float radius = mSr.mResolK.szPDtoPC(20);
		// The eight values are x/y radius pairs for the four corners, so every corner is rounded
		// equally.
		border.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
		main.setBackgroundDrawable(border);
		// The card has a fixed width of 624 and a height that wraps its content, centred over the
		// dim layer.
		this.addView(main, mSr.mUI.mLayout.relParam(624, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));
		
		TextView textTitle = mSr.mUI.mTv.textInit(c, 32, colorTheme, StAsset.getInstance(c).mFontDSF, mSr.id++, title);
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.CENTER_HORIZONTAL}, new int[]{32,48,32,0}));
		
		
		TextView textAlert = mSr.mUI.mTv.textInit(c, 30, 0xFF919191, StAsset.getInstance(c).mFontDSF, mSr.id++, alert);
		textAlert.setGravity(Gravity.CENTER);
		// The message is anchored below the title through the title's id, which is why ids are
		// assigned while the views are created.
		main.addView(textAlert, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textTitle.getId()}, new int[]{32,8,32,0}));
		
		
		border = new GradientDrawable();
		border.setColor(0xFFFFFFFF);
		if(color==null) border.setStroke(mSr.mResolK.szPDtoPC(2), 0xFF303949);
		else border.setStroke(mSr.mResolK.szPDtoPC(2), color);
		// This larger radius is reused by the left button's border in the two-button branch, so
		// both buttons share one corner shape.
		radius = mSr.mResolK.szPDtoPC(42);
		border.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
		
		// A null RightText selects the single-button layout; LeftText then only relabels that
		// button, with a built-in default label when it is null.
		if(RightText==null){
			textConfirm = new TextView(c);
			textConfirm.setId(mSr.id++);
			textConfirm.setGravity(Gravity.CENTER);
			textConfirm.setBackgroundDrawable(border);
			textConfirm.setOnTouchListener(new AlphaChanger(0.5f));
			if(color==null)textConfirm.setTextColor(0xFF303949);
			else textConfirm.setTextColor(color);
			textConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSr.mResolK.szPDtoPC(30));
			if(LeftText==null)textConfirm.setText("我知道了");
			else textConfirm.setText(LeftText);
			main.addView(textConfirm, mSr.mUI.mLayout.relParam(490, 86, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textAlert.getId()}, new int[]{32,48,32,32}));
			
		}
		else{
			GradientDrawable borderLeft = new GradientDrawable();
			borderLeft.setColor(0xFFFFFFFF);
			borderLeft.setStroke(mSr.mResolK.szPDtoPC(2), 0xFF919191);
			borderLeft.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
			
			LinearLayout ll = new LinearLayout(c);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setId(mSr.id++);
			//left
			textConfirm = new TextView(c);
			textConfirm.setGravity(Gravity.CENTER);
			textConfirm.setBackgroundDrawable(borderLeft);
			textConfirm.setOnTouchListener(new AlphaChanger(0.5f));
			textConfirm.setTextColor(0xFFA3A3A3);
			textConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSr.mResolK.szPDtoPC(30));
			textConfirm.setText(LeftText);
			// The two buttons and the gap total 234 + 22 + 234 = 490, matching the single button's
			// width.
			ll.addView(textConfirm, mSr.mUI.mLayout.linParam(234, LayoutParams.MATCH_PARENT));
			//middle
			View margin = new View(c);
			ll.addView(margin, mSr.mUI.mLayout.linParam(22, LayoutParams.MATCH_PARENT));
			//right
			textGo = new TextView(c);
			textGo.setGravity(Gravity.CENTER);
			textGo.setBackgroundDrawable(border);
			textGo.setOnTouchListener(new AlphaChanger(0.5f));
			textGo.setId(mSr.id++);
			if(color==null)textGo.setTextColor(0xFF303949);
			else textGo.setTextColor(color);
			textGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSr.mResolK.szPDtoPC(30));
			textGo.setText(RightText);
			ll.addView(textGo, mSr.mUI.mLayout.linParam(234, LayoutParams.MATCH_PARENT));
			main.addView(ll, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, 86, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textAlert.getId()}, new int[]{0,48,0,0}));
			
			View botMargin = new View(c);
			// The button row has no bottom margin, unlike the single button's 32, so this 40-high
			// spacer gives the card its bottom padding.
			main.addView(botMargin, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 40, new int[]{RelativeLayout.BELOW,ll.getId()}));
		}
		
		View bottom = new View(c);
		// A zero-size anchor placed below textConfirm, the last view in the card's vertical chain.
		main.addView(bottom, mSr.mUI.mLayout.relParam(0, 0, new int[]{RelativeLayout.BELOW,textConfirm.getId()}));
	}
	
	/**
	 * Fades the backdrop in over 300 ms while the card grows from nothing to 1.06 in 150 ms, then
	 * settles to 1.0 in 250 ms, 400 ms in all.
	 */
	public void show(){
		AlphaAnimation dimanim = new AlphaAnimation(0, 1);
		dimanim.setDuration(300);
		dim.startAnimation(dimanim);
		
		// The pivots are at half the card's own size, so it scales about its centre rather than
		// its top-left corner.
		ScaleAnimation scaleanim = new ScaleAnimation(0,(float) 1.06,0,(float) 1.06,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleanim.setDuration(150);
		scaleanim.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation arg0) {
				ScaleAnimation anim2 = new ScaleAnimation((float) 1.06,(float) 1.0,(float) 1.06,(float) 1.0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				anim2.setDuration(250);
				main.startAnimation(anim2);
			}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) { }
		});
		main.startAnimation(scaleanim);
	}
	
	/**
	 * Reverses show: the card swells to 1.06 for 250 ms, then shrinks to zero in 150 ms. The
	 * backdrop fade starts 100 ms late and runs 300 ms, so both end together at 400 ms.
	 */
	public void hide(final Dialog dialog){
		AlphaAnimation dimanim = new AlphaAnimation(1,0);
		dimanim.setStartOffset(100);
		dimanim.setDuration(300);
		// Without fill-after, the backdrop would snap back to fully visible once its fade ended,
		// before the dialog is dismissed.
		dimanim.setFillAfter(true);
		dim.startAnimation(dimanim);
		
		ScaleAnimation scaleanim = new ScaleAnimation(1,(float)1.06,1,(float)1.06,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleanim.setDuration(250);
		scaleanim.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation anim2 = new ScaleAnimation((float)1.06,0,(float) 1.06,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				anim2.setDuration(150);
				main.startAnimation(anim2);
				anim2.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						// Dismissal waits until the card has reached zero scale, so the window
						// never vanishes mid-animation.
						dialog.dismiss();
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					public void onAnimationStart(Animation animation) { }
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) { }
			
		});
		main.startAnimation(scaleanim);
	}

}
