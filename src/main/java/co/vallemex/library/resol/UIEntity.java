/*
 * Builds LayoutParams and TextViews sized from design pixels, with Layout and Tv sharing the one
 * ResolKnight given to UIEntity. All relParam overloads end in the private rel, which scales width
 * and height, adds the rule list, then scales the four margins; linParam does the same for
 * LinearLayout, with optional gravity. Tv sets text size in raw pixels, so the scaled number is
 * the final size on screen.
 */
package co.vallemex.library.resol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds layout params and text views from design sizes (720 x 1280 canvas).
 */
public class UIEntity {

	public Layout mLayout;
	public Tv mTv;

	public UIEntity(LibraryResol.ResolKnight resolK) {
		mLayout = new Layout(resolK);
		mTv = new Tv(resolK);
	}

	/**
	 * Layout params. Negative sizes (MATCH_PARENT, WRAP_CONTENT) pass through; other sizes and
	 * margins {left, top, right, bottom} are scaled. Every call returns a new params object.
	 */
	public static class Layout {

		private LibraryResol.ResolKnight mResolK;

		Layout(LibraryResol.ResolKnight resolK) {
			mResolK = resolK;
		}

		// margins may be negative and are scaled with their sign
		private int scale(int v, boolean xAxis) {
			// szPDtoPXaxis returns szPDtoPC's result, so xAxis changes no value here.
			return xAxis ? mResolK.szPDtoPXaxis(v) : mResolK.szPDtoPC(v);
		}

		private int size(int v, boolean xAxis) {
			// Only negative values skip scaling: MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep
			// their meaning, 0 stays 0, and 100 becomes 150 at ratio 1.5.
			return v < 0 ? v : scale(v, xAxis);
		}

		private boolean anchored(int verb) {
			// Verbs in these two RelativeLayout ranges take an anchor view id; verbs outside them,
			// such as CENTER_IN_PARENT, are added alone.
			return (verb >= RelativeLayout.LEFT_OF && verb <= RelativeLayout.ALIGN_BOTTOM)
					|| (verb >= RelativeLayout.START_OF && verb <= RelativeLayout.ALIGN_END);
		}

		/**
		 * rules is read in order: a verb that needs an anchor takes the next element as the anchor
		 * view id, so ids are never mistaken for verbs.
		 */
		private RelativeLayout.LayoutParams rel(int w, int h, int[] rules, int l, int t, int r, int b, boolean xAxis) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size(w, xAxis), size(h, xAxis));
			if (rules != null) {
				for (int i = 0; i < rules.length; i++) {
					if (anchored(rules[i])) {
						// Precondition: every anchored verb is followed by its id, since rules[i +
						// 1] is read unchecked; {BELOW, R.id.title, CENTER_HORIZONTAL} adds BELOW
						// title, skips the id, then adds CENTER_HORIZONTAL.
						lp.addRule(rules[i], rules[i + 1]);
						i++;
					} else {
						lp.addRule(rules[i]);
					}
				}
			}
			lp.setMargins(scale(l, xAxis), scale(t, xAxis), scale(r, xAxis), scale(b, xAxis));
			return lp;
		}

		private RelativeLayout.LayoutParams rel(int w, int h, int[] rules, int[] m, boolean xAxis) {
			// A null margin array means no margins, as a new int[4] holds zeros and scale(0) is 0;
			// a given array needs at least four elements.
			if (m == null) m = new int[4];
			return rel(w, h, rules, m[0], m[1], m[2], m[3], xAxis);
		}

		public RelativeLayout.LayoutParams relParam(int w, int h, int[] rules) {
			return rel(w, h, rules, null, false);
		}

		public RelativeLayout.LayoutParams relParam(int w, int h, int[] rules, int[] margins) {
			return rel(w, h, rules, margins, false);
		}

		public RelativeLayout.LayoutParams relParam(int w, int h, int[] rules, int left, int top, int right, int bottom) {
			return rel(w, h, rules, left, top, right, bottom, false);
		}

		/** Like relParam, scaled along the x axis. */
		public RelativeLayout.LayoutParams relParamX(int w, int h, int[] rules, int[] margins) {
			return rel(w, h, rules, margins, true);
		}

		public LinearLayout.LayoutParams linParam(int w, int h) {
			return new LinearLayout.LayoutParams(size(w, false), size(h, false));
		}

		/** gravity, when given, is the OR of its elements. */
		public LinearLayout.LayoutParams linParam(int w, int h, int[] gravity, int[] margins) {
			LinearLayout.LayoutParams lp = linParam(w, h);
			if (gravity != null) {
				// Cleared first so the given flags replace the params' default gravity instead of
				// being combined with it.
				lp.gravity = 0;
				for (int g : gravity) lp.gravity |= g;
			}
			if (margins != null) {
				lp.setMargins(scale(margins[0], false), scale(margins[1], false), scale(margins[2], false), scale(margins[3], false));
			}
			return lp;
		}
	}

	/**
	 * Text views with a design text size.
	 */
	public static class Tv {

		private LibraryResol.ResolKnight mResolK;

		Tv(LibraryResol.ResolKnight resolK) {
			mResolK = resolK;
		}

		/** No layout params are set; callers pass their own to addView. */
		public TextView textInit(Context ct, int size, int color, Typeface tf, int id, String text) {
			TextView tv = new TextView(ct);
			// With COMPLEX_UNIT_PX the scaled value is used as is: design size 24 on a 1080 px
			// wide screen gives 36 px text.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResolK.szPDtoPC(size));
			tv.setTextColor(color);
			tv.setTypeface(tf);
			tv.setId(id);
			tv.setText(text);
			return tv;
		}
	}
}
