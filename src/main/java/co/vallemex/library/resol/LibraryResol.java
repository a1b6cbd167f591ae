/*
 * Converts sizes taken from a 720 px wide portrait design into device pixels. ResolKnight fixes
 * one ratio when it is built, from the shorter side of the display metrics, and every conversion
 * multiplies by that same ratio, which never changes after construction.
 */
package co.vallemex.library.resol;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resolution helpers. Views are designed on a 720 x 1280 portrait canvas and scaled to the screen.
 */
public class LibraryResol {

	/**
	 * Turns design pixels into device pixels. One ratio for both axes: portrait screen width / 720.
	 */
	public static class ResolKnight {

		private static final float DESIGN_WIDTH = 720f;

		public String mPhoneModel;
		private float mRatio;

		public ResolKnight(Resources res, String phoneModel) {
			mPhoneModel = phoneModel;
			DisplayMetrics dm = res.getDisplayMetrics();
			// The shorter side is the portrait width, even if built while in landscape.
			mRatio = Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH;
		}

		/** Design size to device pixels; keeps the sign, and a non-zero size stays at least 1 px. */
		public int szPDtoPC(int designPx) {
			if (designPx == 0) return 0;
			// On a 1080 px wide screen the ratio is 1.5, so 7 becomes round(10.5) = 11 and -7
			// becomes -11; rounding the absolute value keeps both signs symmetric.
			int px = Math.round(Math.abs(designPx) * mRatio);
			if (px == 0) px = 1;
			return designPx < 0 ? -px : px;
		}

		/** Design size along the x axis to device pixels; the same ratio as szPDtoPC. */
		public int szPDtoPXaxis(int designPx) {
			return szPDtoPC(designPx);
		}
	}
}
