/*
 * TextView whose isChanged compares the shown text with mOriginText; setText here does not update
 * that baseline, so the owner assigns it.
 */
package co.vallemex.library.widget;

import android.content.Context;
import android.widget.TextView;

public class MyTextView extends TextView {
	
	public String mOriginText = "";

	public MyTextView(Context context) {
		super(context);
	}
	
	public Boolean isChanged(){
		String cur = getText().toString();
		if(cur.equals(mOriginText)) return false;
		else return true;
	}
	

}
