/*
 * With setOval(true), draws the image into an offscreen layer and erases everything outside the
 * view's inscribed oval before the layer is composited back; otherwise it draws as a plain
 * ImageView.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView that can clip whatever it draws (any drawable, any scale type) to an oval filling the
 * view.
 */
public class RoundedImageView extends ImageView {

	private boolean mOval = false;
	private Path mPath = new Path();
	private RectF mRect = new RectF();
	private Paint mPaint;

	public RoundedImageView(Context context) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	public void setOval(boolean oval) {
		mOval = oval;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mOval) {
			super.onDraw(canvas);
			return;
		}
		// The picture is drawn into a layer, then everything outside the oval is cleared.
		int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		mPath.addOval(mRect, Path.Direction.CW);
		// INVERSE_WINDING fills the area outside the oval, and the paint's DST_OUT mode erases
		// layer pixels wherever it draws, so the inside stays untouched.
		mPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mPath, mPaint);
		canvas.restoreToCount(save);
	}
}
