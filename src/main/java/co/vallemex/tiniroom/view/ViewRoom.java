/*
 * Draws one room tile whose look is set by a view type. The constructor stacks every layer (cover
 * image, colour mask, name, member badge, load-more text with a ring, spinner, red dot) into the
 * same 300x300 slot with a left offset of 42 inside the container `room`, so only visibility
 * decides what shows. setData applies the view type, marked and bucketed flags first, then fills
 * name, member badge, tint and cover only for the NORMAL and LAST types. setMemberCount redraws
 * the badge bitmap whenever the count changes.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;

public class ViewRoom extends RelativeLayout {

	public TextView name, text;

	private ImageView imgLoading;
	public RoundedImageView img, imgInfo;
	public View view, dot, colorMask;
	public RelativeLayout room;
	private StResol mSr;
	private TiniroomApplication mTA;
	public TextView textInfo;

	public ViewRoom(Context context) {
		super(context);
		
		mSr = StResol.getInstance(context);
		mTA = ((TiniroomApplication) context.getApplicationContext());
		
		room = new RelativeLayout(context);
		room.setBackgroundColor(Color.TRANSPARENT);
		
		img = new RoundedImageView(context);
		img.setScaleType(ScaleType.CENTER_CROP);
		img.setOval(true);
		
		colorMask = new View(context);
		
		name = mSr.mUI.mTv.textInit(context, 30, Color.WHITE, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		name.setPadding(23, 0, 23, 0);
		name.setEllipsize(TruncateAt.END);
		name.setMaxLines(3);
		name.setGravity(Gravity.CENTER);

		imgInfo = new RoundedImageView(context);
		imgInfo.setOval(true);
		imgInfo.setScaleType(ScaleType.FIT_XY);
		
		// Initial badge showing "0", drawn with the same steps as setMemberCount; the two drawing
		// sequences need to stay in step or the badge changes look between creation and the first
		// count.
		Bitmap b = Bitmap.createBitmap(300, 300, Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.TRANSPARENT);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Style.FILL);
		
		// White strip across the bottom 60 pixels of the 300x300 bitmap (y 240 to 300); the text
		// baselines at 265 and 285 fall inside it.
		c.drawRect(0, 240, 300, 300, p);

		p.setColor(0xFF303949);
		p.setTextSize(20);
		p.setTextAlign(Align.CENTER);

		c.drawText("0", 150, 265, p);
		c.drawText("members", 150, 285, p);
		
		imgInfo.setImageBitmap(b);

		
		// Children are drawn in the order they are added, so the colour mask covers the cover
		// image, the name sits over the mask and the badge over all three; the spinner and red dot
		// come later and draw above them.
		room.addView(img, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		room.addView(colorMask, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		room.addView(name, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		
		room.addView(imgInfo, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.TRANSPARENT);
		gd.setStroke(2, 0x99FFFFFF);
		// A corner radius taken from the full 300 size turns the ring drawable round for the
		// 300x300 slot.
		float radius = mSr.mResolK.szPDtoPC(300);
		gd.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		
		view = new View(context);
		view.setBackgroundDrawable(gd);
		view.setVisibility(View.GONE);
		
		text = mSr.mUI.mTv.textInit(context, 26, Color.WHITE, StAsset.getInstance(context).mFontDSF, mSr.id++, "載入更多...");
		text.setGravity(Gravity.CENTER);
		text.setVisibility(View.GONE);

		room.addView(text, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		room.addView(view, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0 }));
		
		imgLoading = new ImageView(context);
		imgLoading.setVisibility(View.GONE);
		imgLoading.setScaleType(ScaleType.CENTER);
		imgLoading.setImageResource(R.drawable.loading_s);
		room.addView(imgLoading, mSr.mUI.mLayout.relParamX(300, 300, new int[] {RelativeLayout.ALIGN_PARENT_LEFT}, new int[] {42, 0, 0, 0}));
		
		dot = new View(context);
		ShapeDrawable colorDot = new ShapeDrawable(new OvalShape());
		colorDot.getPaint().setColor(0xFFDD453A);
		dot.setBackgroundDrawable(colorDot);
		
		// The red marker dot is placed by fixed offsets from the top-left corner rather than
		// relative to another view; setMarked shows or hides it.
		room.addView(dot, mSr.mUI.mLayout.relParamX(22, 22, new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}, new int[] {260, 267, 0, 0 }));
		
		// 342 is the 42 left offset plus the 300 tile width; setViewType swaps these parameters
		// for a 384-wide version in some modes.
		addView(room, mSr.mUI.mLayout.relParamX(342, 300, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));
	}

	public void setData(Room room) {
		setViewType(room.getRoomViewType());
		setMarked(room.isMarked());
		setBucketed(room.isBucketed());

		// only view types 0 and 5 show the room's own data
		if (room.getRoomViewType() == Constant.RoomViewType.NORMAL || room.getRoomViewType() == Constant.RoomViewType.LAST) {
			name.setText(room.getName());
			setMemberCount(room.getMemberCount());
			
			ShapeDrawable colorDot = new ShapeDrawable(new OvalShape());
			// 0 is fully transparent, so a room without a colour leaves the mask invisible.
			int color = 0;
			
			if (room != null && room.getColor() != null)
				color =	Color.argb(219, Color.red(room.getColor()), Color.green(room.getColor()), Color.blue(room.getColor()));
			
			colorDot.getPaint().setColor(color);

			colorMask.setBackgroundDrawable(colorDot);

			// A null or empty URL sets a transparent drawable instead, clearing any cover set by
			// an earlier setData call on this view.
			if (room.getCoverPhotoUrl() != null && room.getCoverPhotoUrl().length() > 0)
				mTA.imageLoader.DisplayImage(room.getCoverPhotoUrl(), img, null);
			else
				img.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		
	}
	
	/**
	 * Half alpha on the container dims every layer of the tile, the dot included.
	 */
	public void setBucketed(boolean isBucketed) {
		if (isBucketed) {
			room.setAlpha(0.5f);
		} else {
			room.setAlpha(1.0f);
		}
	}
	
	public void setMarked(boolean isMarked) {
		if (isMarked) {
			dot.setVisibility(View.VISIBLE);
		} else {
			dot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each branch except NULL sets the visibility of every layer, because the view may still hold
	 * the layers of a previous mode; NULL only makes the container invisible, so it keeps its
	 * space and the other layers keep their states. A type matching no branch changes nothing.
	 * LOADMORE, LAST and LOADING use a 384-wide container and NORMAL a 342-wide one, both centred
	 * in this view.
	 */
	public void setViewType(int type) {
		if (type == Constant.RoomViewType.LOADMORE) {
			room.setVisibility(View.VISIBLE);
			room.setLayoutParams(mSr.mUI.mLayout.relParamX(384, 300, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));

			view.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			
			name.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
			colorMask.setVisibility(View.GONE);
			imgLoading.setVisibility(View.GONE);
		} else if (type == Constant.RoomViewType.NORMAL) {
			room.setVisibility(View.VISIBLE);
			room.setLayoutParams(mSr.mUI.mLayout.relParamX(342, 300, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));

			view.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.VISIBLE);
			colorMask.setVisibility(View.VISIBLE);
			imgLoading.setVisibility(View.GONE);
		} else if (type == Constant.RoomViewType.LAST) {
			room.setVisibility(View.VISIBLE);
			room.setLayoutParams(mSr.mUI.mLayout.relParamX(384, 300, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));
			
			view.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.VISIBLE);
			colorMask.setVisibility(View.VISIBLE);
			imgLoading.setVisibility(View.GONE);
		} else if (type == Constant.RoomViewType.NULL) {
			room.setVisibility(View.INVISIBLE);
			imgLoading.setVisibility(View.GONE);
		} else if (type == Constant.RoomViewType.LOADING) {
			room.setVisibility(View.VISIBLE);
			room.setLayoutParams(mSr.mUI.mLayout.relParamX(384, 300, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));
			
			view.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
			colorMask.setVisibility(View.GONE);
			imgLoading.setVisibility(View.VISIBLE);
			
			// Turns the spinner about its own centre once every 1000 ms with constant speed and no
			// end; each switch to LOADING starts a new animation on it.
			RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(Animation.INFINITE);
			imgLoading.startAnimation(rotate);
		}
	}
	
	/**
	 * Each call allocates a new 300x300 ARGB_8888 bitmap, 300 * 300 * 4 = 360,000 bytes, and draws
	 * the count as decimal text above the "members" label.
	 */
	public void setMemberCount(int mc) {
		Bitmap b = Bitmap.createBitmap(300, 300, Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.TRANSPARENT);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Style.FILL);
		
		c.drawRect(0, 240, 300, 300, p);

		p.setColor(0xFF303949);
		p.setTextSize(20);
		p.setTextAlign(Align.CENTER);

		c.drawText("" + mc, 150, 265, p);
		c.drawText("members", 150, 285, p);
		
		imgInfo.setImageBitmap(b);		
	}

}
