/*
 * Builds a fixed post card: an inner 644-wide RelativeLayout, centred in this view, stacks the
 * owner line, a white separator, the content text, a 644x644 image and a row of Like and Comment
 * buttons. Each view is placed with BELOW rules against the id of the view above it, so every
 * anchor gets its id before a later view refers to it. The public fields let the caller fill in
 * the text and image and attach listeners after construction.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.utils.AlphaChanger;

public class ViewPost extends RelativeLayout {

	public TextView owener, content, btnLike, btnComment;
	public ImageView imgMore;
	public ImageView img;
	private StResol mSr;
	/**
	 * Counter for sibling ids inside the inner layout, starting at 1 and advanced with id++ each
	 * time a view needs one; RelativeLayout rules resolve only among siblings, so these ids only
	 * have to differ from each other within that layout.
	 */
	int id = 1;

	public ViewPost(Context context, int bgColor) {
		super(context);
		
		mSr = StResol.getInstance(context);
		
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
		this.setGravity(Gravity.CENTER);
		
		RelativeLayout rel = new RelativeLayout(context);
		rel.setBackgroundColor(Color.TRANSPARENT);

		// The owner line takes id 1 here, which the separator below uses as its BELOW anchor; it
		// is limited to one line ending in an ellipsis.
		owener = mSr.mUI.mTv.textInit(context, 30, Color.WHITE, StAsset.getInstance(context).mFontDSF, id++, "");
		owener.setSingleLine();
		owener.setEllipsize(TruncateAt.END);
		owener.setGravity(Gravity.CENTER);
		rel.addView(owener, mSr.mUI.mLayout.relParam(mSr.mResolK.szPDtoPXaxis(520), LayoutParams.WRAP_CONTENT, new int[] {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}));

		imgMore = new ImageView(context);
		imgMore.setOnTouchListener(new LsrImgAlphaTouch(128));
		imgMore.setImageResource(R.drawable.post_more);
		imgMore.setId(id++);
		rel.addView(imgMore, mSr.mUI.mLayout.relParam(62, 46, new int[] {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT}));
		
		View hl = new View(context);
		hl.setBackgroundColor(Color.WHITE);
		hl.setId(id++);
		// Separator 2 high across the full width; the content text anchors below its id.
		rel.addView(hl, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {RelativeLayout.BELOW, owener.getId()}, new int[] {0, 8, 0, 0}));
		
		content = mSr.mUI.mTv.textInit(context, 28, Color.WHITE, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		content.setTypeface(Typeface.DEFAULT);
		rel.addView(content, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[] {RelativeLayout.BELOW, hl.getId()}, new int[] {0, 20, 0, 0}));
		
		img = new ImageView(context);
		img.setId(id++);
		img.setScaleType(ScaleType.CENTER_CROP);
		img.setBackgroundColor(Color.TRANSPARENT);
		// Square image, cropped to fill, centred and anchored below the content text; both buttons
		// anchor below its id.
		rel.addView(img, mSr.mUI.mLayout.relParamX(644, 644, new int[] {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, content.getId()}, new int[] {0, 20, 0, 0}));

		// A single drawable object is set as the background of both buttons further down, so any
		// later change to it shows on both.
		GradientDrawable gdBtn = new GradientDrawable();
		gdBtn.setColor(Color.TRANSPARENT);
		gdBtn.setStroke(mSr.mResolK.szPDtoPC(2), Color.WHITE);
		float radiusBtn = mSr.mResolK.szPDtoPC(32);
		// The eight values are x and y radii for the four corners, all equal, giving uniform
		// rounded corners.
		gdBtn.setCornerRadii(new float[] { radiusBtn, radiusBtn, radiusBtn, radiusBtn, radiusBtn, radiusBtn, radiusBtn, radiusBtn });
		
		btnLike = mSr.mUI.mTv.textInit(context, 26, Color.WHITE, StAsset.getInstance(context).mFontDSF, id++, "");
		btnLike.setOnTouchListener(new AlphaChanger(0.5f));
		btnComment = mSr.mUI.mTv.textInit(context, 26, Color.WHITE, StAsset.getInstance(context).mFontDSF, id++, "");
		btnComment.setOnTouchListener(new AlphaChanger(0.5f));
		
		btnLike.setBackgroundDrawable(gdBtn);
		btnComment.setBackgroundDrawable(gdBtn);
		btnLike.setGravity(Gravity.CENTER);
		btnComment.setGravity(Gravity.CENTER);
		btnLike.setText("Like");
		btnComment.setText("Comment");
		
		// Each button is 312 wide, one pinned left and one right in the 644 row, leaving a 644 - 2
		// * 312 = 20 gap between them.
		rel.addView(btnLike, mSr.mUI.mLayout.relParamX(312, 64, new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.BELOW, img.getId()}, new int[] {0, 15, 0, 0}));
		rel.addView(btnComment, mSr.mUI.mLayout.relParamX(312, 64, new int[] {RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.BELOW, img.getId()}, new int[] {0, 15, 0, 0}));

		View spaceV = new View(context);
		spaceV.setId(id++);
		// Empty 64-high spacer below the buttons; the last view anchors below it, so the
		// wrap-content height of the inner layout includes this gap.
		rel.addView(spaceV, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 64, new int[] {RelativeLayout.BELOW, btnComment.getId()}));

		View bottomV = new View(context);
		rel.addView(bottomV, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[] {RelativeLayout.BELOW, spaceV.getId()}));

		// The inner layout is as wide as the image (644) and centred in this view.
		addView(rel, mSr.mUI.mLayout.relParamX(644, LayoutParams.WRAP_CONTENT, new int[] {RelativeLayout.CENTER_IN_PARENT}, new int[4]));
	}
}
