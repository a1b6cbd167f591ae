/*
 * Screen for writing a text broadcast to the current room, built in code on a RelativeLayout
 * tinted with the room's colour. The send button stays disabled until the text field is non-empty.
 * Tapping it posts the message through the AnSocial client; on success it notifies room members by
 * push, sets RoomActivity's refresh flag and finishes with RESULT_OK. Backing out with unsent text
 * asks for confirmation first. RoomHelper.sRoom must be set before this screen is created, because
 * the layout and the request both read it.
 */
package co.vallemex.tiniroom.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BroadcastComposeActivity extends BaseActivity {
	
	/**
	 * Loading indicator shown while the create request runs; both request callbacks and the back
	 * button hide it.
	 */
	private LoadingDialog mLd;
	private MyDialog alert;
	
	private ImageView btnSend;
	
	private EditText etContent;

	private TiniroomApplication mTA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is cast to the app class to reach its shared fields; the
		// superclass keeps its own private reference.
		mTA = (TiniroomApplication) getApplicationContext();
		mLd = new LoadingDialog(this);
		
		RelativeLayout rly_main = new RelativeLayout(this);
		
		ImageView imgBackground = new ImageView(this);
		imgBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		View maskView = new View(this);
		// Alpha 219 of 255, about 86% opaque, over the room colour's red, green and blue channels,
		// so the cover photo behind shows through faintly.
		maskView.setBackgroundColor(Color.argb(219, Color.red(RoomHelper.sRoom.getColor()), Color.green(RoomHelper.sRoom.getColor()), Color.blue(RoomHelper.sRoom.getColor())));
		
		// The photo view is added before the mask, so the mask draws on top of it.
		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(), imgBackground, null);
		rly_main.addView(imgBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rly_main.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		/********back button*********/
		ImageView btnBack = new ImageView(this); 
	        btnBack.setId(mTA.mSr.id++);
	        btnBack.setImageResource(R.drawable.bu_back);
	        btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
	        // Size 120 by 106 goes through the UI layout helper with the top-left alignment rules;
	        // the send button uses the same size at the top right.
	        rly_main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}));
	        
	        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides any loader still shown, then runs the same path as the system back key.
				mLd.myHide();
				onBackPressed();
			}
		});
	        
		/****the send button***/
		btnSend = new ImageView(this);
			btnSend.setId(mTA.mSr.id++);
			btnSend.setImageResource(R.drawable.bu_send);
			// Starts disabled at half alpha (128 of 255); the text watcher below switches both.
			btnSend.setEnabled(false);
			btnSend.setAlpha(128);
			btnSend.setOnTouchListener(new LsrImgAlphaTouch(128));
		rly_main.addView(btnSend, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
			
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever the field holds at tap time; the button is enabled only while
				// that is non-empty.
				createBroadcast(etContent.getText().toString());
			}
		});
	    
	    /********title**********/
		TextView textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, Color.WHITE, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, getString(R.string.send_broadcast));
		textTitle.setGravity(Gravity.CENTER);
		// The 120 offset equals the back button's width, so the title starts beside it rather than
		// over it.
		rly_main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{120, 0, 0, 0}));
		
		
		/********the header line*********/
		View lineV = new View(this);
			lineV.setId(mTA.mSr.id++);
			lineV.setBackgroundColor(Color.WHITE);
		// The BELOW rule uses btnBack's id, which is why that id was set first.
		rly_main.addView(lineV, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, btnBack.getId()}, new int[]{38, 0, 38, 0} ));
			
		
		// Built with the attributes of the EditText in the my_edittext layout; the calls below are
		// applied on top of them.
		etContent = new EditText(this,mTA.getEdittextAttr());
		etContent.setGravity(Gravity.START);
		etContent.setTextColor(Color.WHITE);
		etContent.setTypeface(StAsset.getInstance(this).mFontDSF);
		etContent.setId(mTA.mSr.id++);
		// Size 34 and max width 514 are converted through mResolK and applied in pixels, matching
		// COMPLEX_UNIT_PX.
		etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etContent.setMaxWidth(mTA.mSr.mResolK.szPDtoPC(514));
		etContent.setBackgroundColor(Color.TRANSPARENT);
		etContent.setHint(getString(R.string.et_content_hint));
		etContent.setPadding(0,0,0,0);
		// 0x4dffffff is white at alpha 0x4d (77 of 255), about 30% opaque.
		etContent.setHintTextColor(0x4dffffff);
		
		etContent.setImeOptions(EditorInfo.IME_ACTION_SEND);
		etContent.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: a single space gives length 1 and enables sending; clearing the field
				// disables it and drops alpha back to 128.
				if(etContent.getText().toString().length() > 0){
					btnSend.setEnabled(true);
					btnSend.setAlpha(255);
				}else{
					btnSend.setEnabled(false);
					btnSend.setAlpha(128);
				}
			}
			
		});
		
		// Width 514 matches the max width set above, and the field sits below the header line.
		rly_main.addView(etContent, mTA.mSr.mUI.mLayout.relParam(514,ViewGroup.LayoutParams.MATCH_PARENT , new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.BELOW, lineV.getId()}, new int[]{38,38,0,20}));
		
		setContentView(rly_main);
		
		
		// Runs 500 ms later, after setContentView has attached etContent, to focus it and request
		// the soft keyboard.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				etContent.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
			
			
			
	}
	
	/**
	 * Shows the loader, then POSTs circle_id, owner_id and message to
	 * objects/broadcast/create.json; each callback hides the loader first.
	 */
	private void createBroadcast(String content) {
		mLd.myShow();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("circle_id", RoomHelper.sRoom.getCircleId());
		param.put("owner_id", SpfHelper.getUserId());
		param.put("message", content);
		
		try {
			mTA.ansocial.sendRequest("objects/broadcast/create.json", AnSocialMethod.POST, param, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject arg0) {
					mLd.myHide();
					Log.e("createBroadcast", arg0.toString());
			
					// On failure the screen stays open with the text still in the field, and an
					// error dialog is shown.
					alert = new MyDialog(BroadcastComposeActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_broadcast_error), getString(R.string.create_broadcast_error_description), getString(R.string.ok), null);
					alert.show();
				}
			
				@Override
				public void onSuccess(JSONObject arg0) {
					mLd.myHide();
					Log.e("createBroadcast", arg0.toString());
					
					// Push text is the moderator label, the room name and the notification label,
					// joined by single spaces.
					String pushContent = getString(R.string.broadcast_roommoderator) + " " + RoomHelper.sRoom.getName() + " " + getString(R.string.broadcast_notification);
					Push push = new Push("Broadcast", RoomHelper.sRoom.getCircleId(), "", "", "", pushContent);
					
					// Members of RoomHelper.sRoom are notified before the screen closes.
					AnPushHelper.sendPushNotificationToRoomMembers(BroadcastComposeActivity.this, push, pushContent, RoomHelper.sRoom, null);
					
					// Sets the static RoomActivity.needRefresh flag, then returns RESULT_OK with
					// an empty Intent.
					RoomActivity.needRefresh = true;
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();
					// Called right after finish to replace the default exit animation with a
					// fade-in and a slide out to the right; every exit path uses the same pair.
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
				}
				
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unsent text brings up a confirmation dialog instead of leaving; an empty field exits at
		// once with RESULT_CANCELED.
		if(etContent.getText().toString() != null && etContent.getText().toString().length() != 0){
			alert = new MyDialog(this, RoomHelper.sRoom.getColor(), getString(R.string.delete_broadcast), getString(R.string.delete_post_description), getString(R.string.no), getString(R.string.delete_post_btn2));
			// The confirm button only closes the dialog, keeping the user on this screen with the
			// text.
			alert.setOnComfirmBtnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alert.Mydismiss();
				}
			});
			// The go button closes the dialog and attaches a dismiss listener that finishes with
			// RESULT_CANCELED.
			alert.setOnGoBtnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alert.Mydismiss();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							setResult(RESULT_CANCELED);
							finish();
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
						}
					});
				}
			});
			if(!alert.isShowing())alert.show();
		}else{
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		}
		
	}

}
