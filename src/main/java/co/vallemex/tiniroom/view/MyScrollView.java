/*
 * ScrollView that does not intercept a move while its horizontal distance from the DOWN point is
 * at least its vertical one, leaving such gestures to the child; every other event gets
 * ScrollView's normal interception.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Home screen scroller: takes over only clearly vertical drags, so sideways swipes reach the room
 * strips.
 */
public class MyScrollView extends ScrollView {

	private float mDownX, mDownY;

	public MyScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// DOWN still reaches super, so ScrollView records its own start point too.
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Mostly sideways so far: leave it to the child. ScrollView itself still waits for
			// the touch slop before it intercepts.
			if (Math.abs(ev.getX() - mDownX) >= Math.abs(ev.getY() - mDownY)) return false;
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
