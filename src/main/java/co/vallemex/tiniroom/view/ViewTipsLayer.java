/*
 * Runs a step-by-step tips overlay: a background image, five bubble views and an invisible tap
 * area over the first room slot. The current step is persisted through SpfHelper; each tap on the
 * layer reads the saved step, saves the next one and calls show with it, so show both updates the
 * bubbles and installs the tap handler. Step 2 moves on to step 3 only after
 * showTipThreeAfterTwo() has been called, otherwise the layer hides. setDefaultRoom makes the tap
 * area open RoomActivity for that room and advance to step 1 after 500 ms. hide shrinks every
 * bubble and fades the layer out before setting it GONE.
 */
package co.vallemex.tiniroom.view;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.utils.ImageLoader;

public class ViewTipsLayer extends RelativeLayout{
	
	private StResol mSr;
	private TopCropImageView bg;
	private ViewTips tip1, tip2, tip3, tip4, tip5;
	private Room defaultRoom;
	private View roomBtn;
	/**
	 * Read when the layer is tapped at step 2; it starts false and nothing here sets it back.
	 */
	private boolean showTipThreeAfterTwo = false;
	private Context ct;
	
	public ViewTipsLayer(Context ct){
		super(ct);
		this.ct = ct;
		mSr = StResol.getInstance(ct);

		bg = new TopCropImageView(ct);
		bg.setImageResource(R.drawable.tip_bg);
		addView(bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// tip3 and tip5 share the same top offset of 832 but are shown at different steps: tip3 at
		// step 1, tip5 at step 3 after tip4 hides.
		tip1 = new ViewTips(ct, 1, ct.getString(R.string.tip1));
		tip2 = new ViewTips(ct, 2, ct.getString(R.string.tip2));
		tip3 = new ViewTips(ct, 1, ct.getString(R.string.tip3));
		tip4 = new ViewTips(ct, 0, ct.getString(R.string.tip4));
		tip5 = new ViewTips(ct, 3, ct.getString(R.string.tip5));

		addView(tip1, mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0,358,0,0}));
		addView(tip2, mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0,240,0,0}));
		addView(tip3, mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0,832,0,0}));
		addView(tip4, mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM}, new int[]{0,0,0,168}));
		addView(tip5, mSr.mUI.mLayout.relParamX(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0,832,0,0}));
		
		// Starts transparent so that step 0 can fade it in.
		bg.setAlpha(0);
		
		// Draws nothing; it only serves as a 342×300 tap target, placed inside a 384×300 container
		// 39 px from the top, and it does nothing until setDefaultRoom gives it a listener.
		roomBtn = new View(ct);
		
		RelativeLayout roomContaner = new RelativeLayout(ct);
		roomContaner.addView(roomBtn, 
				mSr.mUI.mLayout.relParamX(342, 300, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL}, new int[]{0,0,0,0}));
		addView(roomContaner, mSr.mUI.mLayout.relParamX(384, 300, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0,39,0,0}));
	}
	
	public void setDefaultRoom(final Room defaultRoom){
		this.defaultRoom = defaultRoom;
		
		roomBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Setting a listener makes the view clickable, so with a null room the tap is
				// consumed and nothing happens.
				if(defaultRoom!=null){
					RoomHelper.sRoom = defaultRoom;
					Intent i = new Intent();
					i.setClass(ct, RoomActivity.class);
					ct.startActivity(i);
					// After 500 ms the step is saved as 1 and the layer moves to step 1, just as a
					// tap would have done.
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							SpfHelper.saveTipStep(1);
							show(1);
						}
						
					}, 500);
				}
			}
		});
	}
	
	public void showTipThreeAfterTwo(){
		showTipThreeAfterTwo = true;
	}
	
	/**
	 * Each call reinstalls the same tap handler. Any running fade-out is cancelled before the
	 * layer becomes visible, and the shared animator listener is cleared, so the fade-in does not
	 * reuse hide()'s end listener, which sets the layer GONE.
	 */
	public void show(int step){
		Log.e("ViewTipsLayer", step+"");
		setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Branches on the persisted step rather than on the argument; any other saved
				// value, such as -1 after the last step, makes a tap do nothing.
				switch(SpfHelper.getTipStep()){
				case 0:
					SpfHelper.saveTipStep(1);
					show(1);
					break;
				case 1:
					SpfHelper.saveTipStep(2);
					show(2);
					break;
				case 2:
					SpfHelper.saveTipStep(3);
					if(showTipThreeAfterTwo){
						show(3);
					} else{
						hide();
					}
					break;
				case 3:
					// -1 marks the sequence as finished.
					SpfHelper.saveTipStep(-1);
					hide();
					break;
				}
			}
			
		});
		animate().cancel();
		setVisibility(View.VISIBLE);
		animate().alpha(1.0F).setDuration(200).setListener(null);
		
		// Only steps 0 to 3 change the bubbles; any other value just makes the layer visible with
		// its tap handler.
		switch(step){
		case 0:
			bg.setAlpha(0);
			bg.animate().alpha(1.0F).setDuration(200).start();
			tip1.show();
			break;
		case 1:
			bg.setVisibility(View.GONE);
			roomBtn.setVisibility(View.GONE);
			// From step 1 on, the background image and the room tap area are removed and a
			// translucent backdrop colour is used instead.
			setBackgroundColor(0x7F303949);
			tip1.hide();
			tip2.show();
			tip3.show();
			break;
		case 2:
			bg.setVisibility(View.GONE);
			roomBtn.setVisibility(View.GONE);
			setBackgroundColor(0x7F303949);
			tip2.hide();
			tip3.hide();
			tip4.show();
			break;
		case 3:
			Log.e("tipsssss", "show("+step+")");
			
			bg.setVisibility(View.GONE);
			roomBtn.setVisibility(View.GONE);
			setBackgroundColor(0x7F303949);
			tip4.hide();
			tip5.show();
			break;
		}
	}
	
	public void hide(){
		// Every bubble is told to hide, including ones already GONE, and each ends GONE after its
		// animation.
		tip1.hide();
		tip2.hide();
		tip3.hide();
		tip4.hide();
		tip5.hide();
		// After the 200 ms fade the layer is set GONE so that it stops catching touches.
		animate().alpha(0F).setDuration(200).setListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(View.GONE);
			}
		}).start();
	}
	
	/**
	 * Builds a room tile; the colour mask gets alpha 219 of the room's colour, or stays fully
	 * transparent (0) when the colour is null. A non-empty cover URL is handed to ImageLoader,
	 * otherwise the image is cleared to transparent.
	 */
	public View getRoomView(Room room){
		ViewRoom view = new ViewRoom(ct);
        view.setViewType(Constant.RoomViewType.NORMAL);
        view.name.setText(room.getName());
        view.setMemberCount(room.getMemberCount());

        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        int color = 0;
        if(room!=null && room.getColor()!=null){
        	color = Color.argb(219, Color.red(room.getColor()), Color.green(room.getColor()), Color.blue(room.getColor()));
        }
        oval.getPaint().setColor(color);
        view.colorMask.setBackgroundDrawable( oval);
        if(room.getCoverPhotoUrl()!=null && room.getCoverPhotoUrl().length()>0){
            new ImageLoader(ct).DisplayImage(room.getCoverPhotoUrl(), view.img, null);
        } else{
        	view.img.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        return view;
        
	}
	
	/**
	 * Uses a matrix scale type so that setFrame can set the scale whenever the bounds change; with
	 * no translation, the image's top-left stays at the view's top-left and any overflow is cut
	 * off at the right or bottom.
	 */
	public class TopCropImageView extends ImageView {
		public TopCropImageView(Context context) {

			super(context);
			setScaleType(ScaleType.MATRIX);
		}

		@Override
		protected boolean setFrame(int l, int t, int r, int b) {
			// We crop the image from top
			Matrix matrix = getImageMatrix();
			float scaleFactor;
			int viewWidth = r - l - getPaddingLeft() - getPaddingRight();
			int viewHeight = b - t - getPaddingTop() - getPaddingBottom();
			int drawableWidth = getDrawable().getIntrinsicWidth();
			int drawableHeight = getDrawable().getIntrinsicHeight();

			// Scale uniformly so the drawable covers the whole view
			if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
				scaleFactor = (float) viewHeight / (float) drawableHeight;
			} else {
				scaleFactor = (float) viewWidth / (float) drawableWidth;
			}

			matrix.setScale(scaleFactor, scaleFactor);
			setImageMatrix(matrix);

			return super.setFrame(l, t, r, b);
		}
	}
	
	/**
	 * A white rounded bubble of 586 px width with arrow images above and below it, stacked through
	 * BELOW rules on ids taken from the shared counter.
	 */
	public class ViewTips extends RelativeLayout{
		public ViewTips(Context ct, int type, String tipText){
			super(ct);
			
			ImageView arrowTop = new ImageView(ct);
			arrowTop.setId(mSr.id++);
			arrowTop.setImageResource(R.drawable.arrow_top);
			addView(arrowTop, mSr.mUI.mLayout.relParam(20, 18, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}));
			
			RelativeLayout bg = new RelativeLayout(ct);
			bg.setId(mSr.id++);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0xFFFFFFFF);
			float corner = mSr.mResolK.szPDtoPC(20);
			gd.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
			bg.setBackgroundDrawable(gd);
			addView(bg, mSr.mUI.mLayout.relParam(586, 120, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, arrowTop.getId()}));
			
			TextView text = mSr.mUI.mTv.textInit(ct, 28, 0xFF303949, StAsset.getInstance(ct).mFontDSF, mSr.id++, tipText);
			text.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			// Caps the text width so that it stays inside the 586 px bubble.
			text.setMaxWidth(mSr.mResolK.szPDtoPC(540));
			bg.addView(text, mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));
			
			ImageView arrowBottom = new ImageView(ct);
			arrowBottom.setImageResource(R.drawable.arrow_bottom);
			addView(arrowBottom, mSr.mUI.mLayout.relParam(20, 18, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, bg.getId()}));
			
			// The type decides the layout: 0 keeps only the bottom arrow, 1 only the top, 2 keeps
			// both with a taller 162 px bubble and a bottom arrow 110 px from the left, and 3
			// keeps the top arrow with a short 78 px bubble.
			switch(type){
			case 0:
				arrowTop.setVisibility(View.GONE);
				break;
			case 1:
				arrowBottom.setVisibility(View.GONE);
				break;
			case 2:
				//two strings
				bg.setLayoutParams(mSr.mUI.mLayout.relParam(586, 162, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, arrowTop.getId()}));
				arrowBottom.setLayoutParams(mSr.mUI.mLayout.relParam(20, 18, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.BELOW, bg.getId()}, new int[]{110,0,0,0}));
				break;
			case 3:
				//short tip
				arrowBottom.setVisibility(View.GONE);
				bg.setLayoutParams(mSr.mUI.mLayout.relParam(586, 78, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, arrowTop.getId()}));
				break;
			}
			
			// Each bubble starts GONE until show() reveals it.
			setVisibility(View.GONE);
			
		}
		
		/**
		 * Pops from 0.5 up to 1.1 while fading to full alpha in 100 ms, then to 0.96 and to 1 over
		 * 150 ms each. The start delay is reset to 0 because the view's animator keeps settings
		 * between calls.
		 */
		public void show(){
			setVisibility(View.VISIBLE);
			setScaleX(.5f);setScaleY(.5f);
			animate().scaleX(1.1F).scaleY(1.1F).alpha(1F).setDuration(100).setListener(new AnimatorLsr(){
				@Override
				public void onAnimationEnd(Animator animation) {
					animate().scaleX(.96F).scaleY(.96F).setDuration(150).setListener(new AnimatorLsr(){
						@Override
						public void onAnimationEnd(Animator animation) {
							animate().scaleX(1).scaleY(1).setDuration(150).setStartDelay(0).start();
						}
					}).setStartDelay(0).start();
				}
			}).start();
		}
		
		/**
		 * Grows to 1.1 in 100 ms, then shrinks to 0.5 and fades to 0 in 100 ms before going GONE,
		 * so a later show() has to restore the alpha.
		 */
		public void hide(){
			animate().scaleX(1.1F).scaleY(1.1F).setDuration(100).setListener(new AnimatorLsr(){
				@Override
				public void onAnimationEnd(Animator animation) {
					animate().scaleX(.5f).scaleY(.5f).alpha(0).setDuration(100).setListener(new AnimatorLsr(){
						@Override
						public void onAnimationEnd(Animator animation) {
							setVisibility(View.GONE);
						}
					}).start();
				}
			}).start();
		}
		
		/**
		 * Empty listener so that callers override only onAnimationEnd.
		 */
		private class AnimatorLsr implements Animator.AnimatorListener{
			
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
			
		}
		
		int type = 0;
	}
}
