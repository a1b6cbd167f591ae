/*
 * Lays out adapter views in one row, creating only those overlapping the visible window and
 * reusing those that leave it. Drags, flings, scrollTo and data changes only set mCurrentX,
 * mPendingX or mDataChanged and request layout; onLayout applies them, lets fill add and drop
 * children, clamps against mMaxX and positions the children. onInterceptTouchEvent starts every
 * gesture and takes it from a child on a sideways drag, while onTouchEvent scrolls, flings and
 * fires item clicks and long clicks.
 */
package co.vallemex.tiniroom.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.LinkedList;

/**
 * One row of adapter views scrolling sideways. Only the views on screen exist; views scrolled off
 * are handed back to the adapter as convertView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged = false;
	/** Scroll offset in px, and a scrollTo waiting for the next layout. */
	private int mCurrentX = 0;
	/**
	 * Integer.MIN_VALUE means none is pending, so that exact value passed to scrollTo is ignored.
	 */
	private int mPendingX = Integer.MIN_VALUE;
	/** Adapter position and content x of the first child; mMaxX is known once the last item was laid out. */
	private int mFirstPos = 0;
	private int mFirstLeft = 0;
	/**
	 * Stays MAX_VALUE until fill reaches the adapter's last item, so before then onLayout applies
	 * no right-hand clamp.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Views that fill removes, handed back to the adapter one at a time as convertView in make;
	 * cleared on a data change so old views are not reused.
	 */
	private LinkedList<View> mRecycled = new LinkedList<View>();

	private OverScroller mScroller;
	private VelocityTracker mVelocity;
	private int mTouchSlop, mMinFling, mMaxFling;
	private float mDownX, mDownY, mLastX;
	/** mTapGone: the touch moved or long-pressed, so lifting the finger is no click. */
	private boolean mDragging, mTapGone;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			mTapGone = true;
			int i = childAt(mDownX);
			OnItemLongClickListener l = getOnItemLongClickListener();
			if (i >= 0 && l != null) {
				l.onItemLongClick(HorizontalListView.this, getChildAt(i), mFirstPos + i, mAdapter.getItemId(mFirstPos + i));
			}
		}
	};

	private Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			// Each run leads to onLayout, which advances the scroller and posts this again until
			// the fling ends.
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		// Unlike a data change, which keeps the offset, a new adapter starts at 0.
		mCurrentX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Scrolls to x px from the start; kept until the next layout, which clamps it to the list. */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		mPendingX = x;
		requestLayout();
	}

	/** A new size lays the items out again from scratch, like new data. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDataChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mAdapter == null) return;
		if (mDataChanged) {
			// New views for the new data; the scroll offset stays and is clamped below.
			mDataChanged = false;
			removeAllViewsInLayout();
			mRecycled.clear();
			mFirstPos = 0;
			mFirstLeft = 0;
			mMaxX = Integer.MAX_VALUE;
		}
		if (mPendingX != Integer.MIN_VALUE) {
			mCurrentX = mPendingX;
			mPendingX = Integer.MIN_VALUE;
		}
		if (mScroller.computeScrollOffset()) mCurrentX = mScroller.getCurrX();

		// fill may only now learn mMaxX, so an offset past it is clamped and fill runs again.
		// Example: width 480, five 200 px items, mCurrentX 900: the first pass lays out all five,
		// right edge 1000, so mMaxX is 520; the second pass drops items 0 and 1, leaving mFirstPos
		// 2 and mFirstLeft 400.
		while (true) {
			if (mCurrentX < 0) {
				mCurrentX = 0;
				mScroller.forceFinished(true);
			}
			fill();
			if (mCurrentX <= mMaxX) break;
			mCurrentX = mMaxX;
			mScroller.forceFinished(true);
		}

		// Children take their content positions minus the scroll offset, so one partly scrolled
		// off has a negative left.
		int x = mFirstLeft - mCurrentX;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			c.layout(x, 0, x + c.getMeasuredWidth(), c.getMeasuredHeight());
			x += c.getMeasuredWidth();
		}
		if (!mScroller.isFinished()) post(mNextFrame);
	}

	/** Drops children that left the view and adds the ones that came in, for mCurrentX. */
	private void fill() {
		int width = getWidth();
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mCurrentX) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			mFirstPos++;
			recycle(0);
		}
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) right += getChildAt(i).getMeasuredWidth();
		while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mCurrentX + width) {
			right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		int pos = mFirstPos + getChildCount();
		// Appends at the end (index -1) until the right edge covers the window or the adapter runs
		// out.
		while (right < mCurrentX + width && pos < mAdapter.getCount()) {
			right += make(pos++, -1).getMeasuredWidth();
		}
		// Only with the last item laid out is the content width known; mMaxX is how far the last
		// item's right edge lies past the window, and 0 when all items fit.
		if (pos >= mAdapter.getCount()) mMaxX = Math.max(0, right - width);
		// Scrolled back past the first child: items are inserted at index 0 and mFirstLeft moves
		// left by each one's width.
		while (mFirstLeft > mCurrentX && mFirstPos > 0) {
			mFirstLeft -= make(--mFirstPos, 0).getMeasuredWidth();
		}
	}

	private View make(int pos, int index) {
		View c = mAdapter.getView(pos, mRecycled.poll(), this);
		ViewGroup.LayoutParams lp = c.getLayoutParams();
		if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// preventRequestLayout is true, so adding children from inside onLayout does not ask for
		// yet another layout.
		addViewInLayout(c, index, lp, true);
		// A fixed width is kept exactly; otherwise the child measures its own width without limit.
		// The height is always the list's own, whatever lp.height says.
		int w = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		c.measure(w, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		return c;
	}

	private void recycle(int index) {
		View c = getChildAt(index);
		removeViewInLayout(c);
		mRecycled.add(c);
	}

	private int childAt(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (x >= c.getLeft() && x < c.getRight()) return i;
		}
		return -1;
	}

	private void startTouch(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		mDownY = ev.getY();
		mTapGone = false;
		// A touch during a fling stops it and is a drag, not a tap.
		mDragging = !mScroller.isFinished();
		mScroller.forceFinished(true);
		if (mDragging) startDrag();
	}

	private void startDrag() {
		mDragging = true;
		mTapGone = true;
		removeCallbacks(mLongPress);
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void endTouch() {
		removeCallbacks(mLongPress);
		mDragging = false;
		if (mVelocity != null) {
			mVelocity.recycle();
			mVelocity = null;
		}
	}

	/** Sees every DOWN first; takes the gesture from a child once it turns into a sideways drag. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) startDrag();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null) return false;
		if (mVelocity == null) mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// onInterceptTouchEvent has already seen this DOWN and started the touch.
			if (!mDragging) postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (!mDragging && (dx > mTouchSlop || dy > mTouchSlop)) {
				removeCallbacks(mLongPress);
				mTapGone = true;
				// A mostly vertical move past the slop cancels tap and long press but does not
				// scroll.
				if (dx > dy) startDrag();
			}
			if (mDragging) {
				// Scrolling takes whole pixels and mLastX moves by the same amount, so the
				// fraction carries over: mLastX 100 and x 97.6 give d = 2 and mLastX 98, with 0.4
				// left for the next move.
				int d = (int) (mLastX - ev.getX());
				mCurrentX += d;
				mLastX -= d;
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocity.computeCurrentVelocity(1000, mMaxFling);
				int v = (int) mVelocity.getXVelocity();
				if (Math.abs(v) > mMinFling) {
					// The velocity is negated because content moves against the finger; the fling
					// is bounded to 0..mMaxX, and the requested layout starts the per-frame loop.
					mScroller.fling(mCurrentX, 0, -v, 0, 0, mMaxX, 0, 0);
					requestLayout();
				}
			} else if (!mTapGone) {
				int i = childAt(ev.getX());
				if (i >= 0) performItemClick(getChildAt(i), mFirstPos + i, mAdapter.getItemId(mFirstPos + i));
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}
}
