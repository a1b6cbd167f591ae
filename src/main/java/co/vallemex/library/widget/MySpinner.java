/*
 * Spinner that reports, through isChanged, whether the current selection differs from the baseline
 * in mOriginPos.
 */
package co.vallemex.library.widget;

import android.content.Context;
import android.util.Log;
import android.widget.Spinner;

public class MySpinner extends Spinner {
	
	/**
	 * Baseline position, public so the owner can set it; it starts at 0, the first item.
	 */
	public int mOriginPos = 0;

	public MySpinner(Context context) {
		super(context);
	}
	
	@Override
	public void setSelection(int position){
		super.setSelection(position);
	}
	
	/**
	 * Example: with mOriginPos 0, selecting position 2 returns true; going back to 0 returns
	 * false.
	 */
	public Boolean isChanged(){
		Log.i("LOG", "Origin pos = " + mOriginPos + ", new position = " + getSelectedItemPosition());
		if(getSelectedItemPosition() == mOriginPos) return false;
		else return true;
	}

}
