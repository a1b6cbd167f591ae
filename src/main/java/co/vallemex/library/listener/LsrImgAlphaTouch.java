package co.vallemex.library.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Change Image Alpha while user touch it.
 * 
 *
 */
public class LsrImgAlphaTouch implements View.OnTouchListener {

	private final int ORIGIN = 255;
	private int pressAlpha = ORIGIN;
	
	/**
	 * Construction
	 * @param alpha - 0~255 , the more high the more clear , or the more transparent
	 */
	public LsrImgAlphaTouch(int alpha){
		
		pressAlpha = alpha;
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (v instanceof ImageView){
			
			ImageView img = (ImageView) v;
			
			switch(event.getAction()){
			
			case MotionEvent.ACTION_DOWN:
				
				// setAlpha takes 0 to 255; ACTION_UP below restores full opacity.
				img.setAlpha(pressAlpha);
				
				break;
			case MotionEvent.ACTION_UP:
				
				img.setAlpha(ORIGIN);
				
				break;
			default:
				break;
			
			}
			
		}
		
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}

		
		
}
