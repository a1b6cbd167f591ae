/*
 * Builds the terms-of-use screen in code. It is a dark RelativeLayout holding a back button, a
 * centered title, a white rule under the button, and a scrolling text view filled from the asset
 * Tiniroom.txt. View ids come from a counter on the application object that is post-incremented
 * per view. The BELOW rules need those ids set before the dependent views are added.
 */
package co.vallemex.tiniroom.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;

import java.io.InputStream;

public class TermActivity extends BaseActivity {

	private TiniroomApplication mTA;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast assumes TiniroomApplication is the app's application class; the shared id
		// counter and layout helpers are reached through it.
		mTA = (TiniroomApplication)getApplicationContext();
		
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF303949);
		
		ImageView btnBack = new ImageView(this);
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack,mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP}));
		btnBack.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				
				// Going through onBackPressed instead of finish keeps the exit animation in one
				// place for both the button and system back.
				TermActivity.this.onBackPressed();
			}
			
		});
		
		TextView textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, Color.WHITE,  StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,"應用程式使用條款");
		textTitle.setGravity(Gravity.CENTER);
		
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP}, new int[]{120,0,0,0}));
		
		
		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(Color.WHITE);
		// The rule array pairs BELOW with btnBack's id, so the line sits under the button row; the
		// button's id must already be set for this to resolve.
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,btnBack.getId()},new int[]{38,0,38,0}));
		
		String textTerm = null;
		try {
			
			
			InputStream input;
			// The file is read in a single read sized by available() and decoded with the platform
			// default charset. On any exception the stack trace is printed and textTerm stays null
			// when it is passed to the text view.
			input = getAssets().open("Tiniroom.txt");
			
            int size = input.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            textTerm = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		ScrollView scroll = new ScrollView(this);
		
		RelativeLayout container = new RelativeLayout(this);
		
		TextView text = mTA.mSr.mUI.mTv.textInit(this, 26, Color.WHITE,  StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,textTerm);
		text.setGravity(Gravity.TOP);
		
		container.addView(text, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,new int[]{RelativeLayout.CENTER_IN_PARENT},new int[]{38,20,38,20}));
		// The inner RelativeLayout carries the text's margins, since a ScrollView holds a single
		// child.
		scroll.addView(container,mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,new int[]{RelativeLayout.CENTER_IN_PARENT}));
		main.addView(scroll, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,new int[]{RelativeLayout.BELOW,headerLine.getId()}));
        
				
		setContentView(main);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Set after super so it applies to this finish: the returning screen fades in while this
		// one slides out to the right.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);	
	}

}
