/*
 * Builds one comment row in code: a single-line sender name, the comment text below it at full
 * width, an alert icon pinned to the top right, and a thin divider under the text. The caller
 * fills the public owener and content views after construction. A spacer sits below the divider to
 * close off the row.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;

public class ViewComment extends RelativeLayout {
	private StResol mSr;
	public TextView owener, content;

	public ImageView imgAlert;

	public ViewComment(Context context) {
		super(context);
		mSr = StResol.getInstance(context);
		setBackgroundColor(0x00000000);
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);

		RelativeLayout view = new RelativeLayout(context);
		view.setBackgroundColor(Color.TRANSPARENT);

		owener = mSr.mUI.mTv.textInit(context, 30, 0xb3ffffff, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		// The name is capped at 644 and cut with an ellipsis, which keeps it clear of the 64-wide
		// alert icon on the right.
		owener.setMaxWidth(mSr.mResolK.szPDtoPXaxis(644));
		owener.setEllipsize(TextUtils.TruncateAt.END);
		owener.setSingleLine();
		view.addView(owener, mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT}, new int[]{38, 0, 38, 0}));
		content = mSr.mUI.mTv.textInit(context, 26, 0xffffffff, StAsset.getInstance(context).mFontDSF, mSr.id++, "");
		content.setGravity(Gravity.LEFT);
		view.addView(content,  mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId()}, new int[]{ 38, 0, 38, 0 }));

		imgAlert = new ImageView(context);
		imgAlert.setOnTouchListener(new LsrImgAlphaTouch(128));
		imgAlert.setImageResource(R.drawable.bu_alert);
		imgAlert.setId(mSr.id++);
		// Aligned to the parent's top and right, the icon lies over the name's row and stays put
		// however long the comment text is.
		view.addView(imgAlert, mSr.mUI.mLayout.relParam(64, 64, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{ 0, 0, 38, 0 }));
		View line = new View(context);
		line.setBackgroundColor(0x4dffffff);
		line.setId(mSr.id++);
		// A 2-high translucent divider spans the row below the text, with 20 margins that set the
		// gap before the next row.
		view.addView(line, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.BELOW, content.getId()}, new int[]{38,20,38, 20 }));
		View bot = new View(context);
		view.addView(bot,  mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, line.getId()}));
		addView(view, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, owener.getId()}));
	}
}
