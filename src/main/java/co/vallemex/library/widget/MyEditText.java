/*
 * EditText that records the text last passed to setText as a baseline, so isChanged can report
 * whether the user has edited it since.
 */
package co.vallemex.library.widget;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

public class MyEditText extends EditText {
	
	public String mOriginText = "";

	public MyEditText(Context context) {
		super(context);
	}
	
	@Override
	public void setText (CharSequence text, TextView.BufferType type){
		super.setText(text, type);
		// A null text is stored as "" so isChanged never compares against null.
		mOriginText = text == null ? "" : text.toString();
	}
	
	/**
	 * Example: after setText("abc"), typing "d" gives true; deleting it again gives false.
	 */
	public Boolean isChanged(){
		String curStr = getText().toString(); 
		Log.i("LOG", "CurString = " + curStr + ", originString = " + mOriginText);
		if(curStr.equals(mOriginText)) return false;
		else return true;
	}

}
