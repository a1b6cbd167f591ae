/*
 * Application object that sets up process-wide services once in onCreate: ActiveAndroid, the image
 * loader, the resolution singleton, the preferences helper and the AnSocial and AnIM clients.
 * Activities reach these through public fields. It also tracks resumed activities: BaseActivity
 * reports each resume and pause, and isAppOnForeground is true while that list is non-empty.
 */
package co.vallemex.tiniroom;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.util.Xml;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.utils.ImageLoader;

import com.activeandroid.ActiveAndroid;
import com.arrownock.exception.ArrownockException;
import com.arrownock.im.AnIM;
import com.arrownock.social.AnSocial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class TiniroomApplication extends Application {
	
	public MainActivity mAct;
	
	public StResol mSr;
	
	public ImageLoader imageLoader;
	
	public AnSocial ansocial;
	public AnIM anIM;
	
	public SpfHelper spfHelper;
	
	public Set<String> likeSet;
	public Set<String> markedRoom;
	
	public ArrayList<Activity> foregroundAct;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}
	
	private void init() {
		ActiveAndroid.initialize(this);
		
		imageLoader = new ImageLoader(this);
		
		mSr = StResol.getInstance(this);
		
		spfHelper = SpfHelper.getInstance(this);
			
		likeSet = new HashSet<String>();
		markedRoom = new HashSet<String>();
		foregroundAct = new ArrayList<Activity>();
		
		// If a constructor throws, the exception is only printed; a client assigned before the
		// throw keeps its value and any later one stays null.
		try {
			ansocial = new AnSocial(this, this.getString(R.string.app_key));
			ansocial.setTimeout(30000);
			anIM = new AnIM(this, this.getString(R.string.app_key));
		} catch (ArrownockException e) {
			e.printStackTrace();
		}	
	}
	
	public void onActivityResumed(Activity act){
		foregroundAct.add(act);
	}
	public void onActivityPaused(Activity act) {
		if (foregroundAct.contains(act))
			foregroundAct.remove(act);
	}
	public boolean isAppOnForeground() {
		// foregroundAct is null only before init has run, so the check makes an early call return
		// false.
		if (foregroundAct != null && foregroundAct.size() > 0) // foreground is not empty
			return true;
		return false;
	}

	/**
	 * Reflects only whether mAct has been assigned, not the activity's lifecycle state.
	 */
	public boolean isMainActivityOnForeground() {
		if (mAct != null)
			return true;
		return false;
	}
	
	//Reads the attributes of the EditText declared in the my_edittext layout
	public AttributeSet getEdittextAttr(){
		// Looks up the my_edittext layout by name at runtime and reads its XML until the first
		// EditText start tag, returning that tag's attributes. If the document ends with no
		// EditText, attrs stays null and null is returned.
		AttributeSet attrs = null;
		int resId = getResources().getIdentifier("my_edittext", "layout",getPackageName());
		int type;
		XmlPullParser xmlp = getResources().getXml(resId);

		while (true) {
			try {
					type = xmlp.next();
					if (type == xmlp.START_TAG) {
						String name = xmlp.getName();
						if (name.equals("EditText")){
							attrs = Xml.asAttributeSet(xmlp);
							break;
						}
					}
					if (type == xmlp.END_DOCUMENT) {
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return attrs;
	}
}
