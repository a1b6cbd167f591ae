package co.vallemex.library.resol;

import android.app.Application;
import android.content.Context;

/**
 * The usefull resolution knight guild and UI guild. 
 * 
 */
public abstract class BaseAppSpace extends Application {
	
	public LibraryResol.ResolKnight mResolK;
	public UIEntity  mUI;
	
	public Boolean mbProcess = null;
	public String  mPhoneModel;
	public String  mAndroidVersion;
	
	/** Use init of this method, and  reInit() for extend it */
	protected void init(Context ct) {
		
		// The null check makes later init calls no-ops, so reInit runs at most once per instance.
		if( mbProcess == null){
			
			mbProcess = true;
			
			mPhoneModel  = android.os.Build.MODEL;
			mAndroidVersion = android.os.Build.VERSION.RELEASE;
			
			mResolK = new LibraryResol.ResolKnight(ct.getResources(), mPhoneModel);
			
			mUI = new UIEntity(mResolK);
			// reInit runs last, after mResolK and mUI exist.
			reInit(ct);
			
		}
	}

	/**In charge of initialization. Called only one time.  */
	public abstract void reInit(Context ct);
		
}
