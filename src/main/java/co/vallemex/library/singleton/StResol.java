/*
 * Lazily builds one shared holder of resolution helpers: the first getInstance call creates a
 * ResolKnight from the context's resources and Build.MODEL, then a UIEntity over it. Later calls
 * return that object and ignore their context.
 */
package co.vallemex.library.singleton;

import android.content.Context;
import android.os.Build;

import co.vallemex.library.resol.LibraryResol;
import co.vallemex.library.resol.UIEntity;

public class StResol {
	private static StResol stResol = null;
	
	/**
	 * Next view id to hand out; callers post-increment it, so ids keep rising across screens.
	 */
	public int id = 1;
	public String mPhoneModel = Build.MODEL;
	public String mAndroidVersion = Build.VERSION.RELEASE;
	public LibraryResol.ResolKnight mResolK;
	public UIEntity mUI;
	
	public static StResol getInstance(Context context){
		if(stResol == null){
			stResol = new StResol(context);
		}
		return stResol;
	}
	
	private StResol(Context context){
		mResolK = new LibraryResol.ResolKnight(context.getResources(), mPhoneModel);
		mUI = new UIEntity(mResolK);
	}
}
