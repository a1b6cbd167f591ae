/*
 * Base for screens that report their resume and pause to TiniroomApplication, which keeps the list
 * behind isAppOnForeground.
 */
package co.vallemex.tiniroom.activity;

import android.app.Activity;
import android.os.Bundle;

import co.vallemex.tiniroom.TiniroomApplication;

public class BaseActivity extends Activity {
	
	private TiniroomApplication mTA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication) getApplication();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Added here and removed in onPause, so an activity is listed only while it is resumed.
		mTA.onActivityResumed(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mTA.onActivityPaused(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
