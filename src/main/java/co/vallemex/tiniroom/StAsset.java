/*
 * Lazily creates one shared holder that loads the DroidSansFallback.ttf typeface from the app's
 * assets once; every later getInstance returns it and ignores its context.
 */
package co.vallemex.tiniroom;

import android.content.Context;
import android.graphics.Typeface;

public class StAsset {
	
	private static StAsset asset = null;
	
	public Typeface mFontDSF = null;

	public static StAsset getInstance(Context ctx){
		if(asset == null){
			asset = new StAsset(ctx);
		}
		return asset;
	}
	
	private StAsset(Context ctx) {
		mFontDSF = Typeface.createFromAsset(ctx.getAssets(), "DroidSansFallback.ttf");
	}
}
