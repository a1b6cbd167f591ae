/*
 * Builds one chat message row in code: an optional date pill, the sender name, a white bubble with
 * the text and an alert icon, and a time line with a sending icon. The caller fills the public
 * text views and then sets the row with setDate, setMe and setSent. Children are positioned by
 * RelativeLayout rules that refer to sibling ids, so each view used as an anchor is given an id
 * when it is created. setMe replaces the layout rules so the whole row mirrors between the left
 * and right sides.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;

public class ViewChatMsg extends RelativeLayout {
	private StResol mSr;
	/**
	 * These fields are public so the caller can set the date, sender, message and time text on
	 * each row.
	 */
	public TextView textDate, owener, content, textTime;
	public ImageView imgAlert, imgSending;
	private RelativeLayout dateView;
	private LinearLayout ll, ll2;

	public ViewChatMsg(Context context) {
		super(context);
		mSr = StResol.getInstance(context);
		setBackgroundColor(0x00000000);
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);

		RelativeLayout view = new RelativeLayout(context);
		view.setBackgroundColor(Color.TRANSPARENT);

		dateView = new RelativeLayout(context);
		dateView.setId(mSr.id++);
		// The 114-high header is the date-shown size; setDate(false) shrinks it to 38 and keeps it
		// only as a spacer.
		view.addView(dateView, mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT,114, new int[]{RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.CENTER_HORIZONTAL,}, new int[4]));

		GradientDrawable gdDate = new GradientDrawable();
		gdDate.setColor(0x4dffffff);
		float cornerBtn = mSr.mResolK.szPDtoPC(20);
		gdDate.setCornerRadii(new float[]{cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn});
		textDate = mSr.mUI.mTv.textInit(context, 24, 0xffffffff, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		textDate.setBackgroundDrawable(gdDate);
		textDate.setGravity(Gravity.CENTER);
		dateView.addView(textDate, mSr.mUI.mLayout.relParam(170,38,new int[]{RelativeLayout.CENTER_IN_PARENT}, new int[4]));

		owener = mSr.mUI.mTv.textInit(context, 26, 0xb3ffffff, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		// Long sender names stay on one line, capped at 560 and cut with an ellipsis at the end.
		owener.setMaxWidth(mSr.mResolK.szPDtoPXaxis(560));
		owener.setEllipsize(TextUtils.TruncateAt.END);
		owener.setSingleLine();
		view.addView(owener, mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, dateView.getId(), RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{38, 0, 38, 0}));
		content = mSr.mUI.mTv.textInit(context, 30, 0xff808080, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		content.setMaxWidth(mSr.mResolK.szPDtoPC(490));
		// The bubble's padding equals its corner radius, cast down to an int, so the text does not
		// run into the rounded corners.
		int padding = (int) cornerBtn;
		content.setPadding(padding,padding,padding,padding);
		// This plain background is only a default; setMe swaps in a rounded drawable whose colour
		// depends on the side.
		content.setBackgroundColor(0xffffffff);
		content.setGravity(Gravity.LEFT);
		imgAlert = new ImageView(context);
		imgAlert.setOnTouchListener(new LsrImgAlphaTouch(128));
		imgAlert.setImageResource(R.drawable.bu_alert);
		imgAlert.setId(mSr.id++);
		imgSending = new ImageView(context);
		imgSending.setImageResource(R.drawable.topic_arrow);
		imgSending.setId(mSr.id++);
		ll = new LinearLayout(context);
		ll.setId(mSr.id++);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.addView(content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mSr.mResolK.szPDtoPC(64), mSr.mResolK.szPDtoPC(64));
		lp.leftMargin = mSr.mResolK.szPDtoPC(20);
		// The alert icon follows the bubble in the horizontal row, 64 square with a 20 gap, so
		// hiding it with setSent shrinks the row.
		ll.addView(imgAlert, lp);
		view.addView(ll, mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId(), RelativeLayout.ALIGN_PARENT_LEFT} ,new int[]{38,6,0,0}));

		textTime = mSr.mUI.mTv.textInit(context, 22, 0xb3ffffff, StAsset.getInstance(context).mFontDSF, mSr.id++, "上午8:23");
		ll2 = new LinearLayout(context);
		ll2.setId(mSr.id++);
		// Bottom gravity lines up the sending icon and time with the bubble's lower edge rather
		// than its top.
		ll2.setGravity(Gravity.BOTTOM);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.addView(imgSending, mSr.mUI.mLayout.linParam(30,22));
		ll2.addView(textTime);
		// The time line is placed RIGHT_OF the bubble row by default, which is the left-aligned
		// layout that setMe(false) restores.
		view.addView(ll2, mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.RIGHT_OF, ll.getId()} ,new int[]{ 12, 0, 0, 0 }));
		addView(view, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId()}));
	}

	/**
	 * Each branch builds new layout params instead of editing the old ones, so calling it
	 * repeatedly with either value always leaves a consistent header.
	 */
	public void setDate(boolean isDate){
		if(isDate){
			dateView.setLayoutParams(mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT,114, new int[]{RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.CENTER_HORIZONTAL,}, new int[4]));
			textDate.setVisibility(View.VISIBLE);
		}else{
			dateView.setLayoutParams(mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 38, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}, new int[4]));
			// GONE takes the date pill out of layout, but the 38-high header still keeps a gap
			// above the sender name.
			textDate.setVisibility(View.GONE);
		}

	}

	/**
	 * True uses a slightly translucent bubble and anchors the sender and bubble to the right edge,
	 * with the time LEFT_OF the bubble. False uses an opaque bubble on the left, as in the
	 * constructor. Every rule and margin is reset in each branch, so switching sides leaves no
	 * rules from the other side.
	 */
	public void setMe(boolean isMe){
		if(isMe){
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0xdbffffff);
			float cornerBtn = mSr.mResolK.szPDtoPC(20);
			gd.setCornerRadii(new float[]{cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn});
			content.setBackgroundDrawable(gd);
			owener.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, dateView.getId(), RelativeLayout.ALIGN_PARENT_RIGHT}, new int[]{38, 0, 38, 0}));
			ll.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId(), RelativeLayout.ALIGN_PARENT_RIGHT} ,new int[]{0,6,38,0}));
			// The 12 margin moves to the right-hand side here so the gap stays between the time
			// and the bubble after mirroring.
			ll2.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LEFT_OF, ll.getId()} ,new int[]{ 0,0,12,0 }));

		}else{
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0xffffffff);
			float cornerBtn = mSr.mResolK.szPDtoPC(20);
			gd.setCornerRadii(new float[]{cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn});
			content.setBackgroundDrawable(gd);
			owener.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, dateView.getId(), RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{38, 0, 38, 0}));
			ll.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId(), RelativeLayout.ALIGN_PARENT_LEFT} ,new int[]{38,6,0,0}));
			ll2.setLayoutParams(mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.RIGHT_OF, ll.getId()} ,new int[]{ 12, 0, 0, 0 }));
		}
	}

	/**
	 * Shows the alert icon only for a message that was not sent; GONE removes its 64 + 20 width so
	 * the time moves up against the bubble.
	 */
	public void setSent(boolean sent){
		if(sent){
			imgAlert.setVisibility(View.GONE);
		}else{
			imgAlert.setVisibility(View.VISIBLE);
		}
	}
}
