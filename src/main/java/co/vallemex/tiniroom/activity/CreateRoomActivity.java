/*
 * Builds a screen, entirely in code, where the user names a new room, sets an adult-only flag,
 * optionally picks and crops a picture, and chooses one of fifteen swatch colors. Pressing send
 * runs a chain of asynchronous calls: an IM topic is created, then the picture is uploaded if one
 * was chosen, then a wall is created carrying the topic id, photo id and color, and finally a
 * circle named after the wall id. Each step starts the next from its success callback, and
 * failures reported through onFailure, error callbacks or ArrownockException hide the loading
 * dialog and show an error dialog. The picture bytes in fileToUpload and the chosen color in
 * colorToUpdate are fields that the later steps read. RoomHelper.sRoom receives the wall data and
 * then the circle data before RoomActivity is opened.
 */
package co.vallemex.tiniroom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.ImageHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.im.callback.AnIMAddClientsCallbackData;
import com.arrownock.im.callback.AnIMBinaryCallbackData;
import com.arrownock.im.callback.AnIMBindAnPushServiceCallbackData;
import com.arrownock.im.callback.AnIMCreateTopicCallbackData;
import com.arrownock.im.callback.AnIMGetClientIdCallbackData;
import com.arrownock.im.callback.AnIMGetClientsStatusCallbackData;
import com.arrownock.im.callback.AnIMGetSessionInfoCallbackData;
import com.arrownock.im.callback.AnIMGetTopicInfoCallbackData;
import com.arrownock.im.callback.AnIMGetTopicListCallbackData;
import com.arrownock.im.callback.AnIMMessageCallbackData;
import com.arrownock.im.callback.AnIMMessageSentCallbackData;
import com.arrownock.im.callback.AnIMNoticeCallbackData;
import com.arrownock.im.callback.AnIMReadACKCallbackData;
import com.arrownock.im.callback.AnIMReceiveACKCallbackData;
import com.arrownock.im.callback.AnIMRemoveClientsCallbackData;
import com.arrownock.im.callback.AnIMRemoveTopicCallbackData;
import com.arrownock.im.callback.AnIMStatusUpdateCallbackData;
import com.arrownock.im.callback.AnIMTopicBinaryCallbackData;
import com.arrownock.im.callback.AnIMTopicMessageCallbackData;
import com.arrownock.im.callback.AnIMUnbindAnPushServiceCallbackData;
import com.arrownock.im.callback.AnIMUpdateTopicCallbackData;
import com.arrownock.im.callback.IAnIMCallback;
import com.arrownock.social.AnSocialFile;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, plus the two values the create chain reads after the form is filled in:
 * the cropped picture bytes and the selected color.
 */
public class CreateRoomActivity extends BaseActivity {
	
	private TiniroomApplication mTA;
	
	private LoadingDialog mLd;
	private ImageView btnSend;	
	private EditText etRoomName;
	private SwitchCompat switchAdult;
	private SwitchCompat switchPublic;
	private ImageView btnPicture;
	private MyDialog alert;
	
	/**
	 * Bytes of the cropped picture, filled when the crop activity returns; null or empty means the
	 * wall is created without a photo.
	 */
	private byte[] fileToUpload;
	/**
	 * ARGB value of the selected swatch, set to colors[2] in onCreate and replaced whenever a
	 * ColorView is selected. It is sent as hex text, so 0xffde6868 becomes "ffde6868" before
	 * createWall trims it.
	 */
	private Integer colorToUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication)getApplicationContext();
		mLd = new LoadingDialog(this);
		
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xff303949);
		
		ImageView btnBack = new ImageView(this);
		// Ids come from the shared counter mTA.mSr.id, which is incremented for each view that
		// needs one, so later RelativeLayout BELOW rules can point at these views; reusing an id
		// would make those rules resolve to the wrong view.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack,mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP}));		
		btnBack.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		btnSend = new ImageView(this);
		btnSend.setId(mTA.mSr.id++);
		btnSend.setImageResource(R.drawable.bu_send);
		// Send starts disabled and half transparent (alpha 128 of 255); checkSendEnable enables it
		// once the name field holds text.
		btnSend.setEnabled(false);
		btnSend.setAlpha(128);		
		btnSend.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnSend,mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.ALIGN_PARENT_TOP}));		
		btnSend.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {		
				// The loading dialog stays up until the wall request succeeds or onCreateFailed
				// hides it.
				if(!mLd.isShowing())mLd.myShow();
				createTopic(etRoomName.getText().toString(),Integer.toHexString(colorToUpdate));	
			}});

		TextView textTitle = mTA.mSr.mUI.mTv.textInit(this,34, 0xffffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,getString(R.string.create_room));
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP},new int[]{120,0,0,0}));	
		
		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(0xffffffff);
		main.addView(headerLine,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,btnBack.getId()},new int[]{38,0,38,0}));
		
		View line1 = new View(this);
		line1.setId(mTA.mSr.id++);
		line1.setBackgroundColor(0x4dffffff);
		// line1 sits 106 below headerLine, the same height as the rows, so it closes the name row;
		// line2 and line3 repeat this offset from the line before them to stack the adult and
		// public rows.
		main.addView(line1, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,headerLine.getId()},new int[]{38,106,38,0}));
		
		etRoomName = new EditText(this,mTA.getEdittextAttr());
		etRoomName.setTextColor(0xffffffff);
		etRoomName.setTypeface(StAsset.getInstance(this).mFontDSF);
		etRoomName.setId(mTA.mSr.id++);
		etRoomName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etRoomName.setSingleLine();
		etRoomName.setBackgroundColor(Color.TRANSPARENT);
		etRoomName.setHint(getString(R.string.enter_room_name));
		etRoomName.setPadding(0, 0, 0, 0);
		etRoomName.setHintTextColor(0x8dffffff);
		etRoomName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		etRoomName.setGravity(Gravity.CENTER);
		etRoomName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
		main.addView(etRoomName,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,headerLine.getId()},new int[]{38,52,38,20}));
		etRoomName.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-checking on every text change keeps the send button in step with whether the
				// name is empty.
				checkSendEnable();
			}});
					

		TextView textAdultOnly = mTA.mSr.mUI.mTv.textInit(this,34, 0xffffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,getString(R.string.adult_only));
		textAdultOnly.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		main.addView(textAdultOnly,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.BELOW,line1.getId()},new int[]{38,0,38,0}));	
		// Both switches are built from this themed context so they take the Color1SwitchStyle
		// look.
		final Context themedContext = new ContextThemeWrapper(this, R.style.Color1SwitchStyle);
		switchAdult = new SwitchCompat(themedContext);
		main.addView(switchAdult, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.BELOW,line1.getId()},new int[]{0,0,38,0}));
 
		View line2 = new View(this);
		line2.setId(mTA.mSr.id++);
		line2.setBackgroundColor(0x4dffffff);
		main.addView(line2, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,line1.getId()},new int[]{38,106,38,0}));

		TextView textPublic = mTA.mSr.mUI.mTv.textInit(this,34, 0xffffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,getString(R.string.public_room));
		textPublic.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		main.addView(textPublic,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.BELOW,line2.getId()},new int[]{38,0,38,0}));	
		switchPublic = new SwitchCompat(themedContext);
		switchPublic.setChecked(false);
		switchPublic.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//show alert
				if(isChecked){
					// Checking the public switch only shows an explanatory dialog and then
					// unchecks it. Unchecking from inside the listener calls it again with false,
					// which does nothing, so there is no loop.
					alert = new MyDialog(CreateRoomActivity.this, null, getString(R.string.public_room_hint), getString(R.string.public_room_hint_description), getString(R.string.ok), null);
					alert.show();
					//restore
					buttonView.setChecked(false);
				}
			}});
		main.addView(switchPublic, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.BELOW,line2.getId()},new int[]{0,0,38,0}));
		
		View line3 = new View(this);
		line3.setId(mTA.mSr.id++);
		line3.setBackgroundColor(0x4dffffff);
		main.addView(line3, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,line2.getId()},new int[]{38,106,38,0}));
		
		TextView textChoosePic = mTA.mSr.mUI.mTv.textInit(this,26, 0x99ffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,getString(R.string.pick_room_pic));
		main.addView(textChoosePic,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,line3.getId()},new int[]{38,38,38,0}));	
		
		btnPicture = new ImageView(this);
		btnPicture.setScaleType(ScaleType.CENTER_CROP);
		btnPicture.setId(mTA.mSr.id++);
		btnPicture.setImageResource(R.drawable.camera);
		btnPicture.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnPicture,mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textChoosePic.getId()}, new int[]{0,20,0,0}));
		btnPicture.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 0 marks the gallery pick; onActivityResult then resolves the file
				// path and launches the crop step with code 1.
				startActivityForResult(Intent.createChooser(intent, ""), 0);
			}});
		
		GradientDrawable gdBorderPic = new GradientDrawable();
		gdBorderPic.setColor(Color.TRANSPARENT);
		gdBorderPic.setStroke(mTA.mSr.mResolK.szPDtoPC(2), 0xffffffff);			
		View borderPic = new View(this);
		borderPic.setBackgroundDrawable(gdBorderPic);
		// borderPic has the same size and placement as btnPicture and is added after it, so its
		// stroke-only drawable draws a white frame over the picture.
		main.addView(borderPic, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textChoosePic.getId()}, new int[]{0,20,0,0}));
		
		View line4 = new View(this);
		line4.setId(mTA.mSr.id++);
		line4.setBackgroundColor(0x4dffffff);
		main.addView(line4, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,btnPicture.getId()},new int[]{38,38,38,0}));
		
		TextView textChooseColor = mTA.mSr.mUI.mTv.textInit(this,26, 0x99ffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,getString(R.string.pick_room_color));
		main.addView(textChooseColor,mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,line4.getId()},new int[]{38,38,38,0}));	
		
		LinearLayout colorPanel = new LinearLayout(this);
		colorPanel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 20);
		LinearLayout lh1=new LinearLayout(this);
		colorPanel.addView(lh1,lp);
		LinearLayout lh2=new LinearLayout(this);
		colorPanel.addView(lh2,lp);
		LinearLayout lh3=new LinearLayout(this);
		colorPanel.addView(lh3,lp);
		
		main.addView(colorPanel, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,textChooseColor.getId()}, new int[]{0,20,0,0}));		

		// Fifteen swatches are laid out five per row across lh1 to lh3: the row is i/5, and every
		// swatch except the first in a row gets a 16 left margin. For i = 7, 7/5 = 1 picks lh2 and
		// 7%5 = 2 adds the margin.
		final Integer[] colors = {0xffb6827f,0xffe06e4f,0xffde6868,0xffab5e74,0xff825353,0xff528444,0xff7a8922,0xff8d874b,0xffa38d08,0xffce9033,0xff73a894,0xff307b87,0xff605a6b,0xff7f6655,0xffd37800};
		final ColorView[] cArray = new ColorView[colors.length];
		for(int i=0;i<colors.length;i++){
			final ColorView c = new ColorView(this,colors[i]);
			c.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Deselecting every swatch first leaves exactly one outlined; selecting c also
					// writes its color to colorToUpdate.
					for(ColorView c:cArray)c.setSelected(false);
					c.setSelected(true);
				}});			
			LinearLayout.LayoutParams lpC = mTA.mSr.mUI.mLayout.linParam(86, 86);
			if(i%5!=0)lpC.setMargins(16, 0, 0, 0);
			if(i/5==0)lh1.addView(c,lpC);
			else if(i/5==1)lh2.addView(c,lpC);
			else if(i/5==2)lh3.addView(c,lpC);
			cArray[i]=c;			
		}
		// Index 2 (0xffde6868) is the default, and onBackPressed compares against this same value
		// to decide whether the form was changed.
		cArray[2].setSelected(true);
		colorToUpdate = colors[2];
		setContentView(main);

		
	}
	
	
	/**
	 * Asks for confirmation only when the form differs from its initial state: a non-empty name,
	 * picture bytes present, a color other than the default 0xffde6868, or either switch on.
	 * Otherwise it finishes with RESULT_CANCELED right away.
	 */
	@Override
	public void onBackPressed() {
		//check --> show alert
		if(	(etRoomName.getText().toString()!=null && etRoomName.getText().toString().length()!=0) ||
			(fileToUpload!=null && fileToUpload.length!=0)||
			colorToUpdate.intValue()!=0xffde6868 ||
			switchAdult.isChecked()||
			switchPublic.isChecked()){
			alert = new MyDialog(CreateRoomActivity.this, null, getString(R.string.cancel_create_room), getString(R.string.cancel_create_room_description), getString(R.string.no), getString(R.string.confirm));
			alert.setOnGoBtnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The dismiss listener is attached before Mydismiss, so the activity finishes
					// only after the dialog has been dismissed.
					alert.setOnDismissListener(new OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}});
					alert.Mydismiss();
				}});
			alert.show();				
		}else{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Only the name decides: length 0 disables the button and dims it to alpha 128, and any text
	 * enables it at full alpha 255. The picture and color are optional.
	 */
	private void checkSendEnable(){		
		if(etRoomName.getText().toString().length() > 0){
			btnSend.setEnabled(true);
			btnSend.setAlpha(255);	
		}else{
			btnSend.setEnabled(false);
			btnSend.setAlpha(128);
		}
	}
	
	private void onCreateFailed(){
		// Posts to the UI thread so it can be called from SDK callbacks and catch blocks alike; it
		// hides the loader and shows the generic create-room error.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {				
				mLd.myHide();
				alert = new MyDialog(CreateRoomActivity.this, null, getString(R.string.create_room_error), getString(R.string.create_room_error_description), getString(R.string.ok), null);
				alert.show();
			}});
	}
	
	private void createTopic(final String wallName,final String color){
		// Replaces the callback on the shared mTA.anIM client so the topic result is routed here;
		// only createTopic is handled, and other events are ignored while this callback is set.
		// The callback is installed before the request is sent, so the response cannot arrive
		// without it.
		mTA.anIM.setCallback(new IAnIMCallback(){
			@Override
			public void createTopic(AnIMCreateTopicCallbackData callbackData) {
				if(callbackData.isError()){
					Log.e("createTopic", callbackData.getException().getMessage());
					onCreateFailed();					
				}else{
					Log.e("createTopic", callbackData.getTopic());
					// Reads the name and color again from the fields, not from the method
					// arguments, and passes the new topic id on to the upload step.
					createPhoto(etRoomName.getText().toString(),Integer.toHexString(colorToUpdate),callbackData.getTopic());
				}
			}
			@Override public void addClientsToTopic(AnIMAddClientsCallbackData arg0) {}
			@Override public void bindAnPushService(AnIMBindAnPushServiceCallbackData arg0) {}
			@Override public void getClientId(AnIMGetClientIdCallbackData arg0) {}
			@Override public void getClientsStatus(AnIMGetClientsStatusCallbackData arg0) {}
			@Override public void getSessionInfo(AnIMGetSessionInfoCallbackData arg0) {}
			@Override public void getTopicInfo(AnIMGetTopicInfoCallbackData arg0) {}
			@Override public void getTopicList(AnIMGetTopicListCallbackData arg0) {}
			@Override public void messageSent(AnIMMessageSentCallbackData arg0) {}
			@Override public void receivedBinary(AnIMBinaryCallbackData arg0) {}
			@Override public void receivedMessage(AnIMMessageCallbackData arg0) {}
			@Override public void receivedNotice(AnIMNoticeCallbackData arg0) {}
			@Override public void receivedReadACK(AnIMReadACKCallbackData arg0) {}
			@Override public void receivedReceiveACK(AnIMReceiveACKCallbackData arg0) {}
			@Override public void receivedTopicBinary(AnIMTopicBinaryCallbackData arg0) {}
			@Override public void receivedTopicMessage(AnIMTopicMessageCallbackData arg0) {}
			@Override public void removeClientsFromTopic(AnIMRemoveClientsCallbackData arg0) {}
			@Override public void removeTopic(AnIMRemoveTopicCallbackData arg0) {}
			@Override public void statusUpdate(AnIMStatusUpdateCallbackData arg0) {}
			@Override public void unbindAnPushService(AnIMUnbindAnPushServiceCallbackData arg0) {}
			@Override public void updateTopic(AnIMUpdateTopicCallbackData arg0) {}});
		try {
			Log.e("SpfHelper.getClientId()", SpfHelper.getClientId());
			// Connects with the stored client id only when offline, then requests a topic named
			// after the room; an ArrownockException from either call ends in onCreateFailed.
			if(!mTA.anIM.isOnline())mTA.anIM.connect(SpfHelper.getClientId());
			mTA.anIM.createTopic(wallName);
		} catch (ArrownockException e) {
			e.printStackTrace();
			onCreateFailed();	
		}
	}

	
	private void createPhoto(final String wallName,final String color,final String topicId){
		// Skips the upload when no picture was cropped and passes an empty photo id, which
		// createWall then leaves out of its request.
		if(fileToUpload==null || fileToUpload.length==0){
			createWall(wallName, color,"",topicId);
		}else{
			// The bytes are wrapped in a stream under the field name photo and sent to
			// photos/create.json with the current user id.
			AnSocialFile AnFile = new AnSocialFile("photo", new ByteArrayInputStream(fileToUpload));
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("photo", AnFile);		
			params.put("user_id", SpfHelper.getUserId());
			try {
				mTA.ansocial.sendRequest("photos/create.json", AnSocialMethod.POST, params, new IAnSocialCallback(){
					@Override
					public void onFailure(JSONObject jsonObj) {						
						Log.e("createPhoto", jsonObj.toString());	
						onCreateFailed();
					}
					@Override
					public void onSuccess(JSONObject jsonObj) {						
						Log.e("createPhoto", jsonObj.toString());	
						try {
							// The id at response.photo.id becomes the wall's photo_id.
							String id = jsonObj.getJSONObject("response").getJSONObject("photo").getString("id");
							createWall(wallName, color,id,topicId);
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}});
			} catch (ArrownockException e) {
				e.printStackTrace();
				onCreateFailed();
			}
		}

	
	}
	
	/**
	 * Builds the wall request: name and photo_id only when non-empty, the user id, and a
	 * custom_fields map holding the color, the adult flag and the topic id, plus fixed default
	 * flags.
	 */
	private void createWall(final String wallName,String wallColor,final String photoId,final String topicId){
		// Integer.toHexString gives 8 digits for a color with a nonzero alpha byte, and dropping
		// the first two keeps only RGB, so "ffde6868" becomes "de6868". Strings of any other
		// length are sent unchanged.
		if(wallColor.length()==8){
			wallColor = wallColor.substring(2);
		}
		Map<String,Object> params = new HashMap<String,Object>();
		if(wallName!=null && wallName.length()>0)params.put("name", wallName);
		if(photoId!=null && photoId.length()>0)params.put("photo_id", photoId);
		SpfHelper.getInstance(this);
		params.put("user_id", SpfHelper.getUserId());
		Map<String,String> custom_fields = new HashMap<String,String>();
		custom_fields.put("nickname", "fakeNickname");
		custom_fields.put("color", wallColor);
		custom_fields.put("disabled", "false");
		custom_fields.put("disabled_reason", "");
		custom_fields.put("pending_required", "false");
		// The adult switch is stored as the text true or false, like the other flags in this map.
		custom_fields.put("age18_restricted", switchAdult.isChecked()?"true":"false");
		custom_fields.put("read_only", "false");
		custom_fields.put("enable_chatroom", "false");
		custom_fields.put("topic_id", topicId);	
		custom_fields.put("tag:", "[]");	
		custom_fields.put("bucketed_user", "[]");	
		custom_fields.put("highlighted_post", "[]");	
		
     	
		params.put("custom_fields", custom_fields);
		
		try {
			mTA.ansocial.sendRequest("walls/create.json", AnSocialMethod.POST, params, new IAnSocialCallback(){
				@Override
				public void onFailure(JSONObject jsonObj) {					
					Log.e("createWall", jsonObj.toString());	
					onCreateFailed();
				}
				@Override
				public void onSuccess(JSONObject jsonObj) {
					Log.e("createWall", jsonObj.toString());	
					// The loading dialog is hidden here, before the circle request is sent.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {				
							mLd.myHide();
						}});
					try {
						JSONObject wall = jsonObj.getJSONObject("response").getJSONObject("wall");
						// RoomHelper.sRoom must be filled from the wall before createCircle runs,
						// because its success callback adds the circle data to this same object.
						RoomHelper.sRoom = new Room();
						RoomHelper.sRoom.setWallData(wall);
						createCircle(RoomHelper.sRoom.getWallId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		} catch (ArrownockException e) {
			e.printStackTrace();
			onCreateFailed();
		}
		
	}
	
	
	
	/**
	 * Creates a circle named after the wall id, with the current user as both user_id and the
	 * user_ids member, typed _WALL_, and marked public or private from switchPublic.
	 */
	private void createCircle(String wallId){
		/*
		 * Create Circle
		 * Arrownock AnSocial API: circles/create
		 */		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("name", wallId);
		SpfHelper.getInstance(this);
		params.put("user_id", SpfHelper.getUserId());
		SpfHelper.getInstance(this);
		params.put("user_ids", SpfHelper.getUserId());
		Map<String,String> custom_fields = new HashMap<String,String>();
		custom_fields.put("disabled", "false");
		custom_fields.put("type", "_WALL_");
		custom_fields.put("reported_count", "0");
		// switchPublic is turned back off by its listener whenever it is checked, so in the flow
		// shown here this yields _PRIVATE_.
		custom_fields.put("value", switchPublic.isChecked()?"_PUBLIC_":"_PRIVATE_");
		params.put("custom_fields", custom_fields);
		
		try {
			mTA.ansocial.sendRequest("circles/create.json", AnSocialMethod.POST, params, new IAnSocialCallback(){
				@Override
				public void onFailure(JSONObject arg0) {
					onCreateFailed();						
				}
				@Override
				public void onSuccess(JSONObject jsonObj) {
					Log.e("createCircle", jsonObj.toString());
					try {
						JSONObject circle = jsonObj.getJSONObject("response").getJSONObject("circle");
						RoomHelper.sRoom.setCircleData(circle);
						// RoomActivity is started before this activity sets RESULT_OK and
						// finishes, so the form closes behind the new room screen.
						Intent i = new Intent();
						i.setClass(CreateRoomActivity.this, RoomActivity.class);
						startActivity(i);
						setResult(Activity.RESULT_OK);
						// needRefresh keeps RefreshType.ALL if it already holds it. Any other value is
						// set to RefreshType.PRIVATE.
						if(MainActivity.needRefresh !=Constant.RefreshType.ALL)MainActivity.needRefresh = Constant.RefreshType.PRIVATE;
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		} catch (ArrownockException e) {
			e.printStackTrace();
			onCreateFailed();				
		}		
	}
	
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the gallery pick; the path is first read from the MediaStore DATA column
		// for the returned URI.
		if(requestCode == 0 ){
			if (data != null && data.getData() != null) {				
				Uri _uri = data.getData();
				String IMAGE_FILEPATH="";
			    //User had pick an image.
			    String[] projection = { MediaStore.Images.Media.DATA };
			    Cursor cursor = getContentResolver().query(_uri, projection, null, null, null);

			    String imageFilePath = null;
			    if(cursor!=null){
			    	//Link to the image
			    	if(cursor.moveToFirst())imageFilePath = cursor.getString(0);
			    	cursor.close();
			    }
			    Log.e("onActivityResult" ,"requestCode"+requestCode);
			    if (imageFilePath!=null){
			    	Log.e("startCrop", imageFilePath);
			    }else{
			    	Log.e("startCrop", "imageFilePath==null");
			    	
			        // On API 19 and above, a URI with no DATA value is treated as a document: the
			        // part of its id after the colon is looked up by _ID in ImageHelper.getUri().
			        // For a document id "image:42", the query selects _ID = 42.
			        if(_uri!=null && Build.VERSION.SDK_INT >= 19){
			        	try {
			        		if(_uri==null)
			            	IMAGE_FILEPATH = _uri.getPath();
			                else{
			                    String wholeID = DocumentsContract.getDocumentId(data.getData());
			                    String id = wholeID.split(":")[1];
			                    String[] column = { MediaStore.Images.Media.DATA };     
			                    String sel = MediaStore.Images.Media._ID + "=?";
			                    Cursor cursorToImage = getContentResolver().query(ImageHelper.getUri(), 
			                    		column, sel, new String[]{ id }, null);
			                    if(cursorToImage!=null){
			                        int columnIndex = cursorToImage.getColumnIndexOrThrow(column[0]);
			                        if (cursorToImage.moveToFirst()) {
			                            IMAGE_FILEPATH = cursorToImage.getString(columnIndex);
			                        }
			                        cursorToImage.close();                  
			                    }else
			                    	IMAGE_FILEPATH = _uri.getPath();
			                }
			        	} catch (Exception e) {
			        	    // Any failure during the lookup is logged and leaves IMAGE_FILEPATH at
			        	    // its empty start value, which the length check below treats as no
			        	    // image.
			        	    Log.e( "Failed to get image" , e.getMessage());
			        	}
			        	imageFilePath = IMAGE_FILEPATH;
			        }			
			        
			    }
			    Log.e("imageFilePath", imageFilePath+" .");
			    // Only a non-blank path starts the crop. The crop activity gets the path, a 720 by
			    // 1280 aspect and a white border, and it answers with request code 1.
			    if(imageFilePath!=null && imageFilePath.trim().length()>0){
			        Intent intent = new Intent(this, CropImage.class);
			           intent.putExtra("image-path", imageFilePath);
			           intent.putExtra("scale", true);
			           intent.putExtra("aspectX", 720);
			           intent.putExtra("aspectY", 1280);
			           intent.putExtra("border-color", Color.WHITE);
			           startActivityForResult(intent, 1);
			    }
			}
		}else if(requestCode == 1){
			String photoFilePath = null;
			// The cropped file's path comes back in the image-path extra; when the extra is
			// missing, fileToUpload keeps its previous value.
			if(data != null && data.hasExtra("image-path"))photoFilePath = data.getStringExtra("image-path");
			// Re-runs the send check; having a picture does not change whether send is enabled.
			checkSendEnable();
			Log.e("onActivityResult", "afterCrop"+ photoFilePath);
			if(photoFilePath != null){
				File file = new File(photoFilePath);
			    // The file length is cast to int to size the array, a single read call fills it,
			    // and read errors are only printed.
			    int size = (int) file.length();
			    fileToUpload = new byte[size];
			    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
			        buf.read(fileToUpload, 0, fileToUpload.length);
			        } catch (FileNotFoundException e) {
			        	e.printStackTrace();
			        } catch (IOException e) {
			        	e.printStackTrace();
			        }
					// The temporary file is removed once its bytes are held, and those same bytes
					// are decoded for the preview, so the preview shows what will be uploaded.
					ImageHelper.deleteTempFile(this);
					Bitmap mPhoto = BitmapFactory.decodeByteArray(fileToUpload, 0, fileToUpload.length);
					btnPicture.setImageBitmap(mPhoto);					 
			}
		}
	}
	
	/**
	 * A color swatch: a filled, rounded shape whose border matches its fill when idle and becomes
	 * a 4-wide white ring when selected.
	 */
	private class ColorView extends RelativeLayout{
		Integer color;
		public ColorView(Context context,Integer color) {
			super(context);
			this.color = color;
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(color);	
			gd.setStroke(2, color);	
			// The corner radius is derived from 86, the same figure passed to linParam for the
			// swatch's width and height. All eight values, x and y for each of the four corners,
			// use it.
			float corner = mTA.mSr.mResolK.szPDtoPC(86);
			gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});	
			setBackgroundDrawable(gd);
		}
		@Override
		public void setSelected(boolean isSelected){
			if(isSelected){
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);	
				gd.setStroke(4, 0xffffffff);	
				float corner = mTA.mSr.mResolK.szPDtoPC(86);
				gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});	
				setBackgroundDrawable(gd);
				// Apart from the default set in onCreate, this is where colorToUpdate changes, so
				// any code that selects a ColorView also changes the color sent for the room.
				colorToUpdate = color;
			}else{
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);	
				gd.setStroke(2, color);	
				float corner = mTA.mSr.mResolK.szPDtoPC(86);
				gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});	
				setBackgroundDrawable(gd);				
			}			
		}
		
		public Integer getColor(){
			return this.color;
		}
	}

	/**
	 * Parses text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' as GMT and returns epoch
	 * milliseconds; text that does not parse returns 0. The local-time rendering is only logged.
	 */
	private long convertStringToLong(String dateStr){
		long timestamp=0;
		try {
			DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			Date date = inputFormat.parse(dateStr);
			timestamp = date.getTime();
			
			DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a");
			outputFormat.setTimeZone(TimeZone.getDefault());
			String text = outputFormat.format(date);
			
			Log.e("convertStringToLong", text);
		} catch (ParseException e) {
			e.printStackTrace();
			
		}
		return timestamp;
	}
}
