/*
 * Builds a screen for writing a post in the current room, with text, an optional cropped image, or
 * both, and sends it through the Arrownock social API. Pressing send starts a chain of async
 * requests. If this wall has no stored nickname, checkNickname reads the circle's nickname map and
 * may call updateNickname. Both then call createPhoto, which uploads any image bytes and passes
 * the photo id to createPost, or passes null for text only. Request code 0 resolves a picked
 * gallery image to a file path, and request code 1 reads the cropped file into fileToUpload. Room
 * data comes from RoomHelper.sRoom, and the loading dialog mLd spans the chain.
 */
package co.vallemex.tiniroom.activity;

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
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.ImageHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostActivity extends BaseActivity {
	private TiniroomApplication mTA;
	private EditText etNickname;
	private EditText etContent;
	/**
	 * One field is reused for every dialog the screen opens. The listeners read this field when
	 * clicked, so they act on whichever dialog it holds at that moment.
	 */
	private MyDialog alert;
	/**
	 * The loading dialog is shown when sending starts and hidden on each terminal success or
	 * failure path of the request chain.
	 */
	private LoadingDialog mLd;
	private ImageView btnPicture;
	private ImageView btnSend;
	/**
	 * Holds the cropped image bytes. It stays null until a crop result arrives. A non-null value
	 * counts as unsaved content for the discard prompt and keeps send enabled, and createPhoto
	 * uploads it only when it is non-empty.
	 */
	private byte[] fileToUpload;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication)getApplicationContext();
		mLd = new LoadingDialog(this);
		
		final RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(Color.BLACK);
		
		final ImageView imgBackground = new ImageView(this);
		imgBackground.setScaleType(ScaleType.CENTER_CROP);
		final View colorMask = new View(this);
		// The mask uses the room colour at alpha 219 of 255, about 86% opaque, so the cover photo
		// behind it shows through faintly.
		colorMask.setBackgroundColor(Color.argb(219, Color.red(RoomHelper.sRoom.getColor()), Color.green(RoomHelper.sRoom.getColor()), Color.blue(RoomHelper.sRoom.getColor())));
		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(), imgBackground, null);
		main.addView(imgBackground, new LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT));
		main.addView(colorMask, new LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT));
		
		final ImageView btnBack = new ImageView(this);
		// Ids come from the shared counter mTA.mSr.id, which is bumped once per view. This gives
		// the BELOW rules later on distinct ids to point at, such as btnBack for the header line.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_close);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP}));
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLd.myHide();
				// With no text and no picked image there is nothing to lose, so the screen closes
				// at once. Otherwise a confirm dialog opens, where the first button only closes
				// the dialog.
				if ((etContent.getText().toString()==null || etContent.getText().toString().length()==0) && fileToUpload==null){
					finish();
				} else {
					alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.delete_post), getString(R.string.delete_post_description),getString(R.string.no),getString(R.string.delete_post_btn2));
					alert.setOnComfirmBtnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.Mydismiss();
						}
					});
					alert.setOnGoBtnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The go button closes the dialog and registers finish() on its
							// dismissal, so the activity closes through the dismiss listener.
							alert.Mydismiss();
							alert.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									finish();
								}
								
							});
						}
					});
					alert.show();
				}
			}
		});
		
		btnSend = new ImageView(this);
		btnSend.setId(mTA.mSr.id++);
		btnSend.setImageResource(R.drawable.bu_send);
		// Send starts disabled and half transparent (alpha 128 of 255). The text watcher or a
		// finished crop sets it to 255 and enables it.
		btnSend.setEnabled(false);
		btnSend.setAlpha(128);
		btnSend.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnSend, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.ALIGN_PARENT_TOP}));
		btnSend.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a stored nickname, an empty nickname field shows a prompt and a
				// non-empty one is checked against the server. With a stored nickname, the upload
				// starts directly.
				if(!hasNickname()){
					if(etNickname.getText() == null || etNickname.getText().length()==0){
						alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.enter_nickname), getString(R.string.enter_nickname_description),getString(R.string.ok),null);
						alert.show();
						alert.setOnDismissListener(new OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Posting to a Handler runs the focus and keyboard request on a
								// later pass of the main loop, after the dismiss callback has
								// returned.
								new Handler().post(new Runnable(){
									@Override
									public void run() {
										etNickname.requestFocus();
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(etNickname, InputMethodManager.SHOW_IMPLICIT);
									}
								});
							}
						});
					}else{
						mLd.myShow();
						checkNickname(RoomHelper.sRoom.getCircleId(), etNickname.getText().toString());
					}
				}else{
					mLd.myShow();
					createPhoto();
				}
			}});
		
		// The title's left margin of 120 matches the width of the close button, so the text sits
		// to the right of it in the same 106-high header row.
		TextView textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, Color.WHITE, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, getString(R.string.create_post));
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.ALIGN_PARENT_TOP}, new int[]{120,0,0,0}));
		
		final View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(Color.WHITE);
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(LayoutParams.FILL_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.BELOW,btnBack.getId()}, new int[]{38,0,38,0}));
		
		etContent = new EditText(this, mTA.getEdittextAttr());
		etContent.setGravity(Gravity.START);
		etContent.setTextColor(Color.WHITE);
		etContent.setTypeface(StAsset.getInstance(this).mFontDSF);
		etContent.setId(mTA.mSr.id++);
		// The text size is given in raw pixels (COMPLEX_UNIT_PX) from mResolK.szPDtoPC, the same
		// helper used for the other sizes on this screen.
		etContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etContent.setMaxWidth(mTA.mSr.mResolK.szPDtoPC(514));
		etContent.setBackgroundColor(Color.TRANSPARENT);
		etContent.setHint(getString(R.string.et_content_hint));
		etContent.setPadding(0, 0, 0, 0);
		etContent.setHintTextColor(0x4DFFFFFF);
		etContent.setImeOptions(EditorInfo.IME_ACTION_SEND);
		etContent.requestFocus();
		etContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Send is enabled when there is text or image bytes. For example, deleting all
				// text after picking an image keeps send enabled because fileToUpload is
				// non-empty.
				if(etContent.getText().toString().length() > 0 || (fileToUpload!=null&&fileToUpload.length>0)){
					btnSend.setEnabled(true);
					btnSend.setAlpha(255);
				}else{
					btnSend.setEnabled(false);
					btnSend.setAlpha(128);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		btnPicture = new ImageView(this);
		btnPicture.setId(mTA.mSr.id++);
		btnPicture.setImageResource(R.drawable.camera);
		btnPicture.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnPicture, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.BELOW, headerLine.getId()}, new int[]{0,38,38,0}));
		btnPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This opens a chooser for any image type. Its result comes back to
				// onActivityResult with request code 0.
				Intent intent = new Intent();
			    intent.setType("image/*");
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    startActivityForResult(Intent.createChooser(intent,""), 0);
			}
		});
		
		// The white border is a separate transparent view with the same size and rules as
		// btnPicture. Added after it, the border is drawn on top of the picture or the chosen
		// preview.
		GradientDrawable gdBorderPic = new GradientDrawable();
		gdBorderPic.setColor(Color.TRANSPARENT);
		gdBorderPic.setStroke(mTA.mSr.mResolK.szPDtoPC(2), Color.WHITE);
		View borderPic = new View(this);
		borderPic.setBackgroundDrawable(gdBorderPic);
		main.addView(borderPic, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.BELOW, headerLine.getId()}, new int[]{0,38,38,0}));
		
		GradientDrawable gd;
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		float cornerBtn = mTA.mSr.mResolK.szPDtoPC(42);
		gd.setCornerRadii(new float[]{cornerBtn,cornerBtn,cornerBtn,cornerBtn,cornerBtn,cornerBtn,cornerBtn,cornerBtn});
		etNickname = new EditText(this, mTA.getEdittextAttr());
		etNickname.setTextColor(0xFF808080);
		etNickname.setSingleLine();
		etNickname.setEllipsize(TruncateAt.END);
		etNickname.setTypeface(StAsset.getInstance(this).mFontDSF);
		etNickname.setId(mTA.mSr.id++);
		etNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etNickname.setBackgroundDrawable(gd);
		etNickname.setHint(getString(R.string.pls_enter_nickname));
		etNickname.setPadding(43, 0, 43, 0);
		etNickname.setHintTextColor(0x80808080);
		
		// The nickname field is added only when no nickname is stored. The content's bottom margin
		// of 126 then leaves room for the 86-high field plus its 20 top and 20 bottom margins
		// (86+20+20=126). Otherwise the margin is 20.
		if(!hasNickname()){
			main.addView(etNickname, mTA.mSr.mUI.mLayout.relParamX(LayoutParams.FILL_PARENT,86,new int[]{RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.CENTER_HORIZONTAL},new int[]{20,20,20,20}));
			main.addView(etContent, mTA.mSr.mUI.mLayout.relParam(514, LayoutParams.FILL_PARENT, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.BELOW, headerLine.getId()}, new int[]{38,38,0,126}));
		}else{
			main.addView(etContent, mTA.mSr.mUI.mLayout.relParam(514, LayoutParams.FILL_PARENT, new int[]{RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.BELOW, headerLine.getId()}, new int[]{38,38,0,20}));
		}
		
		setContentView(main);
	}
	
	private boolean hasNickname(){
		// Nicknames are stored per wall id, so one user can hold a different nickname in each
		// room. A stored value counts only when it is non-null and non-empty.
		return SpfHelper.getNickname(RoomHelper.sRoom.getWallId())!=null && SpfHelper.getNickname(RoomHelper.sRoom.getWallId()).length()>0;
	}
	
	/**
	 * The name is trimmed and each run of whitespace becomes one space, so "  Ann   Lee " becomes
	 * "Ann Lee". The circle's customFields.nickname holds a JSON string mapping user id to
	 * nickname, and this name is compared against those values.
	 */
	public void checkNickname(final String circleId, String name){
		String nickname = name.trim().replaceAll("\\s+", " ");
		Log.e("checkNickname", nickname);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", circleId);
		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				public void onSuccess(JSONObject JObj) {
					Log.e("checkNickname", JObj.toString());
					try {
						JSONObject nicknameJSON = new JSONObject();
						// Only the first circle in the response is read. If it has no nickname
						// field, nicknameJSON stays an empty object and the code falls through to
						// add this user's entry.
						if(JObj.getJSONObject("response").getJSONArray("circles").getJSONObject(0).getJSONObject("customFields").has("nickname")){
							Log.e("checkNickname", "circle 上有存 nickname");
							nicknameJSON = new JSONObject(JObj.getJSONObject("response").getJSONArray("circles").getJSONObject(0).getJSONObject("customFields").getString("nickname"));
							
							Iterator<String> iterator = nicknameJSON.keys();
							while (iterator.hasNext()) {
								String user_id = iterator.next();
								String nkname = nicknameJSON.getString(user_id);
								Log.e(user_id, nkname);
								// A match held by this user saves the nickname locally and posts,
								// and a match held by another user shows the duplicate dialog and
								// returns without posting.
								if(nickname.equals(nkname)){
									Log.e("checkNickname", "有重複");
									
									if(user_id.equals(SpfHelper.getUserId())){
										Log.e("checkNickname", "跟自己重複");
										SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), nickname);
										createPhoto();
									}else{
										Log.e("checkNickname", "跟別人重複");
										mLd.myHide();
										alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.nickname_duplicate), getString(R.string.nickname_duplicate_description),getString(R.string.ok),null);
										alert.show();
									}
									mLd.myHide();
									return;
								}
							}
							// If no other user holds the name, this user's own earlier entry is
							// checked next. Any different old value is overwritten by the put
							// below.
							if(nicknameJSON.has(SpfHelper.getUserId())){
								Log.e("checkNickname", "已經有自己的暱稱了");
								Log.e("nickname : "+nickname, nicknameJSON.getString(SpfHelper.getUserId()));
								if(nicknameJSON.getString(SpfHelper.getUserId()).equals(nickname)){
									Log.e("checkNickname", "新的跟舊的一樣");
									SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), nickname);
									createPhoto();
									mLd.myHide();
									return;
								}
							}
							
						}
						// put adds or replaces this user's entry, and the whole map goes back to
						// the server. For example, {"u1":"Ann"} with user u2 choosing "Bob"
						// becomes {"u1":"Ann","u2":"Bob"}.
						nicknameJSON.put(SpfHelper.getUserId(), nickname);
						updateNickname(RoomHelper.sRoom.getCircleId(), nicknameJSON, nickname);
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response is handled like a request failure: the loader is
						// hidden and the generic error dialog is shown.
						onFailure(JObj);
					}

				}
				
				public void onFailure(JSONObject JObj) {
					Log.e("checkNickname", JObj.toString());
					mLd.myHide();
					alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_post_error), getString(R.string.create_post_error_description),getString(R.string.ok),null);
					alert.show();
				}
			});
		}catch (ArrownockException e) {
			e.printStackTrace();
		}

	}
	/**
	 * The full nickname map is written into the circle's custom_fields. The nickname is saved
	 * locally only in onSuccess, so a failed update leaves no local nickname and the next send
	 * checks again.
	 */
	private void updateNickname(String circleId, JSONObject nickname, final String nicknameStr) {
		Log.e("updateNickname", nickname.toString());
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> c_data = new HashMap<String, Object>();
		c_data.put("nickname", nickname);
		params.put("custom_fields", c_data);
		params.put("circle_id", circleId);
		try {
			mTA.ansocial.sendRequest("circles/update.json", AnSocialMethod.POST,params, new IAnSocialCallback() {
				public void onSuccess(JSONObject JObj) {
					Log.e("updateNickname", JObj.toString());
					SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), nicknameStr);
					createPhoto();
				}
				public void onFailure(JSONObject JObj) {
					Log.e("updateNickname", JObj.toString());
					mLd.myHide();
					alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_post_error), getString(R.string.create_post_error_description),getString(R.string.ok),null);
					alert.show();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		

	}
	
	private void createPhoto(){
		// createPhoto can be entered with the loader already up from the send click, so it is
		// shown only when not already showing.
		if(!mLd.isShowing()){
			mLd.myShow();
		}
		if(fileToUpload!=null && fileToUpload.length!=0){
			// The image bytes are wrapped in a stream and sent as image/png. The response's
			// photo.id then becomes the photo_ids value of the post.
			AnSocialFile AnFile = new AnSocialFile("photo", new ByteArrayInputStream(fileToUpload));
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("photo", AnFile);
			params.put("mime_type","image/png");
			params.put("user_id", SpfHelper.getUserId());
			
			try {
				mTA.ansocial.sendRequest("photos/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
					public void onSuccess(JSONObject JObj) {
						Log.e("createPhoto", JObj.toString());
						try {
							String photoId = JObj.getJSONObject("response").getJSONObject("photo").getString("id");
							createPost(photoId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					public void onFailure(JSONObject JObj) {
						Log.e("createPhoto", JObj.toString());
						mLd.myHide();
						alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_post_error), getString(R.string.create_post_error_description),getString(R.string.ok),null);
						alert.show();
					}
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
				mLd.myHide();
				alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_post_error), getString(R.string.create_post_error_description),getString(R.string.ok),null);
				alert.show();
			}
		}else{
			
			// A text-only post skips the upload, and createPost gets null as its photo id.
			createPost(null);
			
		}
	}
	
	private void createPost(String photoId){
		// The nickname is read back from local storage. At this point it was either stored before
		// the screen opened or saved by checkNickname or updateNickname just before.
		String nickname = SpfHelper.getNickname(RoomHelper.sRoom.getWallId());
		String content = etContent.getText().toString();

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		// All custom field values are strings. A new post starts with reported_count "0", every
		// flag "false" and an empty tag and disabled_reason.
		custom_fields.put("nickname", nickname);
		custom_fields.put("reported_count", "0");
		custom_fields.put("disabled", "false");
		custom_fields.put("disabled_reason", "");
		custom_fields.put("pending", "false");
		custom_fields.put("no_comment", "false");
		custom_fields.put("tag", "");
		params.put("custom_fields", custom_fields);
		
		params.put("wall_id", RoomHelper.sRoom.getWallId()); 
		// The title is always the fixed placeholder. content and photo_ids are added only when
		// non-empty, so an image-only post has no content key and a text-only post has no
		// photo_ids key.
		params.put("title", "_EMPTY_");
		params.put("user_id", SpfHelper.getInstance(this).getUserId());
		
		if(content != null && content.length()>0){
			params.put("content", content);
		}
		
		if(photoId != null && photoId.length()>0){
			params.put("photo_ids", photoId);
		}
		
		Log.e("params", params.toString());
		
		try {
			mTA.ansocial.sendRequest("posts/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				public void onSuccess(JSONObject JObj) {
					Log.e("createPost", JObj.toString());
					// If the response has no post id, postId stays "" and the push below is still
					// sent with that empty id.
					String postId = "";
					try {
						postId = JObj.getJSONObject("response").getJSONObject("post").getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String description = SpfHelper.getNickname(RoomHelper.sRoom.getWallId())+" 在 "+RoomHelper.sRoom.getName()+" 中新增了一篇貼文。";
					String notificationMsg = "<b>"+SpfHelper.getNickname(RoomHelper.sRoom.getWallId())+"</b>" + " 在此房間新增了一篇貼文。";
					// The push carries type "Post", the circle id and the post id (passed in two
					// positions), and its text wraps the nickname in <b> tags.
					Push push = new Push("Post",
							RoomHelper.sRoom.getCircleId(),
							postId,
							"",
							postId,
							description);
					AnPushHelper.sendPushNotificationToRoomMembers(CreatePostActivity.this, push, notificationMsg, RoomHelper.sRoom, null);
					// This sets the static RoomActivity.needRefresh flag before the screen closes.
					RoomActivity.needRefresh = true;
					mLd.myHide();
					finish();
				}
				public void onFailure(JSONObject JObj) {
					Log.e("createPost", JObj.toString());
					mLd.myHide();
					alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.create_post_error), getString(R.string.create_post_error_description),getString(R.string.ok),null);
					alert.show();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same rule as the close button: leave at once when there is
		// nothing to lose, otherwise ask before discarding.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((etContent.getText().toString()==null || etContent.getText().toString().length()==0) && fileToUpload==null){
				finish();
			} else {
				alert = new MyDialog(CreatePostActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.delete_post), getString(R.string.delete_post_description),getString(R.string.no),getString(R.string.delete_post_btn2));
				alert.setOnComfirmBtnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.Mydismiss();
						
					}
				});
				alert.setOnGoBtnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.Mydismiss();
						alert.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								finish();
							}
						});
					}
				});
				if (!alert.isShowing()){
					alert.show();
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 returns the picked content URI. The first attempt reads the MediaStore DATA
		// column straight from that URI to get a file path.
		if(requestCode == 0){
			if(data!=null && data.getData()!=null){
				Uri _uri = data.getData();
				String IMAGE_FILEPATH = "";

				Cursor cursor = this.getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
				String imageFilePath = null;
				if(cursor != null){
					if(cursor.getCount() > 0 && cursor.moveToFirst()){
						imageFilePath = cursor.getString(0);
					}
					cursor.close();
				}

				if (imageFilePath != null) {
					Log.e("startCrop", imageFilePath);

				}else{
					Log.e("startCrop", "imageFilePath==null");
					
					//Android 4.4
					if (_uri!=null && Build.VERSION.SDK_INT >= 19) {
						try {
							if (_uri == null) {
								IMAGE_FILEPATH = _uri.getPath();
							} else {
								String wholeID = DocumentsContract.getDocumentId((data.getData()));
								String id = wholeID.split(":")[1];

								String[] column = {android.provider.MediaStore.Images.Media.DATA};
								String sel = android.provider.MediaStore.Images.Media._ID + "=?";

								Cursor cursorKK = this.getContentResolver().
										query(ImageHelper.getUri(), 
												column, sel, new String[]{id}, null);
								if (cursorKK != null) {
									int columnIndex = cursorKK.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
									if (cursorKK.moveToFirst()) {
										IMAGE_FILEPATH = cursorKK.getString(columnIndex);
									}
									cursorKK.close();
								} else {
									IMAGE_FILEPATH = _uri.getPath();
								}
							}
						} catch (Exception e) {
							Log.e("Failed to get image", e.getMessage());
						}
						imageFilePath = IMAGE_FILEPATH;
					}
					
				}
				// The crop starts only with a non-blank path. Otherwise the pick is dropped and
				// fileToUpload is unchanged.
				if (imageFilePath!=null && imageFilePath.trim().length()>0){
					// The crop asks for a 1:1 aspect ratio with scaling and a white border. The
					// cropped file path comes back under "image-path" with request code 1.
					Intent intent = new Intent(this, CropImage.class);
					intent.putExtra("image-path", imageFilePath);
					intent.putExtra("scale", true);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("border-color", Color.WHITE);
					startActivityForResult(intent, 1);
				}
			}
		} else if (requestCode == 1){
			Log.e("afterCrop", "data=="+"null"+(data==null));
			if (data != null) {
				String photoFilePath = data.getStringExtra("image-path");
				
				Log.e("onActivityResult", "afterCrop"+photoFilePath);
				if (photoFilePath != null) {
					
					File file = new File(photoFilePath);
					
					// The file length is cast to int to size the buffer, and the bytes are read
					// with a single read call into the whole array.
					int size = (int) file.length();
					fileToUpload = new byte[size];
					try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
						buf.read(fileToUpload, 0, fileToUpload.length);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The bytes are decoded for the preview on the camera button. Send is enabled
					// here because an image alone is enough to post.
					Bitmap mPhoto = BitmapFactory.decodeByteArray(fileToUpload, 0, fileToUpload.length);
					
					btnPicture.setImageBitmap(mPhoto);
					btnSend.setEnabled(true);
					btnSend.setAlpha(255);
					
					// Once the bytes are in memory, the file on disk is no longer read, so
					// ImageHelper.deleteTempFile is called after the preview is set.
					ImageHelper.deleteTempFile(this);
				}
			}
		}
	}

}
