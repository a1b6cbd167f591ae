/*
 * Touch listener that sets a view to a fixed alpha on DOWN and back to fully opaque on UP or
 * CANCEL, leaving the event for the view's other handling.
 */
package co.vallemex.tiniroom.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims any view while it is pressed. The float sibling of LsrImgAlphaTouch.
 */
public class AlphaChanger implements View.OnTouchListener {

	private float mPressAlpha;

	/**
	 * @param alpha - 0~1, the view's alpha while pressed
	 */
	public AlphaChanger(float alpha) {
		mPressAlpha = alpha;
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(mPressAlpha);
			// A view that is not clickable gets no UP (its parent takes the rest of the gesture),
			// so it is restored after a short while instead.
			if (!v.isClickable()) {
				// The 300 ms reset runs even if the finger is still down at that time.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setAlpha(1f);
					}
				}, 300);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still runs.
		return false;
	}
}
