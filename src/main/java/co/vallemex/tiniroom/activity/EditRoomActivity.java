/*
 * Lets the user edit the room held in RoomHelper.sRoom: its name, its cover picture and its color.
 * onCreate builds the whole screen in code and preloads the room's current name, cover and
 * matching color swatch. Picking a cover goes through a system chooser, a path lookup and then the
 * crop activity, whose output file is read into fileToUpload. Both the back arrow and the back key
 * call saveChange. It either finishes at once when nothing changed, or uploads the photo first
 * through createPhoto, then calls updateWall. updateWall copies the server's reply into sRoom and
 * finishes with RESULT_OK.
 */
package co.vallemex.tiniroom.activity;

import android.content.Context;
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
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import co.vallemex.tiniroom.utils.Constant;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * colorToUpdate, roomName and fileToUpload are filled by UI callbacks and are read only when
 * saveChange runs.
 */
public class EditRoomActivity extends BaseActivity{

	/**
	 * Request code for the system image chooser; onActivityResult routes on it to resolve a file
	 * path and start the crop step.
	 */
	private static final int GET_CAPTURED_IMAGE_AS_ROOM_COVER = 0;
	
	/**
	 * Request code for the crop activity, whose result carries the cropped file's path in the
	 * "image-path" extra.
	 */
	private static final int CAPTURE_CROP_IMAGE = 1;

	private TiniroomApplication mTA;
	
	private EditText etRoomName;
	
	/**
	 * Stays null unless the typed name differs from the current one and is non-empty; saveChange
	 * treats null as an unchanged name.
	 */
	private String roomName;
	
	/**
	 * Bytes of the cropped cover; non-empty contents make saveChange upload a photo before
	 * updating the wall.
	 */
	private byte[] fileToUpload;
	
	private ImageView btnPicture;
	
	/**
	 * Kept in a field so the retry and cancel listeners can dismiss the same dialog they belong
	 * to.
	 */
	private MyDialog alert;
	
	/**
	 * ARGB color picked in the palette; ColorView.setSelected(true) overwrites it.
	 */
	private Integer colorToUpdate;
	
	private LoadingDialog mLd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication) getApplicationContext();
		mLd = new LoadingDialog(this);
		// Seeding with the room's current color means an untouched palette counts as no change in
		// saveChange.
		colorToUpdate = RoomHelper.sRoom.getColor();
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF303949);
//###################################################################### top	
		final ImageView btnBack = new ImageView(this);
		// Ids come from the shared mTA.mSr.id counter, incremented on each use, so views get
		// distinct ids for the RelativeLayout BELOW rules that follow.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}));
		// The back arrow saves instead of just closing; the screen finishes only where
		// saveChange's path reaches backPrePage.
		btnBack.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) { saveChange(); } });
		
		TextView textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, getString(R.string.edit_room));
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.WRAP_CONTENT, 106, new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP}, new int[]{120, 0, 0, 0}));
	
		View line1 = new View(this);
		line1.setId(mTA.mSr.id++);
		line1.setBackgroundColor(0xFFFFFFFF);
		main.addView(line1, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, btnBack.getId()}, new int[]{38, 0, 38, 0}));
		
		View line2 = new View(this);
		line2.setId(mTA.mSr.id++);
		line2.setBackgroundColor(0x4DFFFFFF);
		main.addView(line2, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, line1.getId()}, new int[]{38, 106, 38, 0}));
		
//###################################################################### bottom		
		
		etRoomName = new EditText(this, mTA.getEdittextAttr());
		etRoomName.setText(RoomHelper.sRoom.getName());
		etRoomName.setTextColor(0xFFFFFFFF);
		etRoomName.setTypeface(StAsset.getInstance(this).mFontDSF);
		etRoomName.setId(mTA.mSr.id++);
		etRoomName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etRoomName.setSingleLine();
		etRoomName.setBackgroundColor(Color.TRANSPARENT);
		etRoomName.setHint(getString(R.string.room_name));
		etRoomName.setPadding(0, 0, 0, 0);
		etRoomName.setHintTextColor(0x8DFFFFFF);
		etRoomName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		etRoomName.setGravity(Gravity.CENTER);
		etRoomName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		main.addView(etRoomName, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, line1.getId()}, new int[]{38, 52, 38, 20}));
		
		TextView textChoosePic = mTA.mSr.mUI.mTv.textInit(this, 26, 0x99FFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, getString(R.string.pick_room_pic));
		main.addView(textChoosePic, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, line2.getId()}, new int[]{38, 38, 38, 0}));
	
		btnPicture = new ImageView(this);
		btnPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		btnPicture.setId(mTA.mSr.id++);
		btnPicture.setImageResource(R.drawable.camera);
		btnPicture.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnPicture, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, textChoosePic.getId()}, new int[]{0, 20, 0, 0}));
		
		// Loads the room's current cover URL into the picture button through the application's
		// image loader.
		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(), btnPicture, R.drawable.camera);
		btnPicture.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View arg0) {
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                EditRoomActivity.this.startActivityForResult(Intent.createChooser(intent, ""), GET_CAPTURED_IMAGE_AS_ROOM_COVER);
			}
		});
		// The white border is a separate transparent view of the same size and position, laid over
		// btnPicture, so replacing the picture's bitmap leaves the border untouched.
		GradientDrawable gdBorderPic = new GradientDrawable();
		gdBorderPic.setColor(Color.TRANSPARENT);
		gdBorderPic.setStroke(mTA.mSr.mResolK.szPDtoPC(2), 0xFFFFFFFF);
		View borderPic = new View(this);
		borderPic.setBackgroundDrawable(gdBorderPic);
		main.addView(borderPic, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, textChoosePic.getId()}, new int[]{0, 20, 0, 0}));
	
		View borderLine = new View(this);
		borderLine.setId(mTA.mSr.id++);
		borderLine.setBackgroundColor(0x4DFFFFFF);
		main.addView(borderLine, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.MATCH_PARENT, 2, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, btnPicture.getId()}, new int[]{38, 38, 38, 0}));		
		
		TextView textChooseColor = mTA.mSr.mUI.mTv.textInit(this, 26, 0x99FFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, getString(R.string.pick_room_color));
		main.addView(textChooseColor, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, borderLine.getId()}, new int[]{38, 38, 38, 0}));
		
		// Three horizontal rows stacked vertically hold the swatches, five per row.
		LinearLayout colorPanel = new LinearLayout(this);	
		colorPanel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 20);
		
		LinearLayout lh1 = new LinearLayout(this);
		colorPanel.addView(lh1, lp);
		LinearLayout lh2 = new LinearLayout(this);
		colorPanel.addView(lh2, lp);
		LinearLayout lh3 = new LinearLayout(this);
		colorPanel.addView(lh3, lp);
		
		main.addView(colorPanel, mTA.mSr.mUI.mLayout.relParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, textChooseColor.getId()}, new int[]{0, 20, 0, 0}));
		// Fifteen opaque ARGB colors; the swatch at index i goes into row i/5.
		final Integer[] colors = new Integer[]{0xFFB6827F,
											   0xFFE06E4F,
											   0xFFDE6868,
											   0xFFAB5E74,
											   0xFF825353,
											   0xFF528444,
											   0xFF7A8922,
											   0xFF8D874B,
											   0xFFA38D08,
											   0xFFCE9033,
											   0xFF73A894,
											   0xFF307B87,
											   0xFF605A6B,
											   0xFF7F6655,
											   0xFFD37800};
		// Every swatch is kept so that a click can deselect all the others before selecting
		// itself, giving single-choice behavior.
		final ColorView[] cArray = new ColorView[colors.length];
		for(int i=0;i<colors.length;i++){
			final ColorView c = new ColorView(this, colors[i]);
			c.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View arg0) {
					// Deselect first, then select the clicked swatch; setSelected(true) also
					// stores its color in colorToUpdate, so the last click wins.
					for(ColorView c:cArray){
						c.setSelected(false);
					}
					c.setSelected(true);
				}
			});
			LinearLayout.LayoutParams lpC = mTA.mSr.mUI.mLayout.linParam(86, 86);
			// The first swatch in each row (i%5 == 0) gets no left margin. For example, i = 7
			// gives 7%5 = 2, so a 16 left margin, and 7/5 = 1, so row lh2.
			if(i%5!=0)lpC.setMargins(16, 0, 0, 0);			
				if(i/5 == 0){
					lh1.addView(c, lpC);					
				}else if(i/5 == 1){
					lh2.addView(c, lpC);
				}else if(i/5 == 2){
					lh3.addView(c, lpC);
				}		
			cArray[i] = c;
		}
		// Preselects the swatch equal to the room's color; Integer.equals compares values. If the
		// room's color is not in the palette, no swatch is selected and colorToUpdate keeps that
		// color.
		for(int i=0;i<cArray.length;i++){
			Log.e(Integer.toHexString(RoomHelper.sRoom.getColor()), Integer.toHexString(colors[i]));
			if(RoomHelper.sRoom.getColor().equals(colors[i])){
				cArray[i].setSelected(true);
			}
		}
		
		
		setContentView(main);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through saveChange, the same path as the back arrow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveChange();
		}
		return false;
	}
	
	/**
	 * Hides the loading dialog, returns RESULT_OK with an empty intent and finishes with a fade-in
	 * and slide-out-right transition. It is reached when nothing changed, after a successful
	 * update, and from the failure dialog.
	 */
	private void backPrePage(){
		if (mLd.isShowing()) {
			mLd.myHide();
		}
		Intent i = new Intent();
        setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
	
	private void saveChange(){
		// Shown before any decision is made; backPrePage or onUpdateFaild hides it.
		mLd.myShow();
		Log.e("color", Integer.toHexString(colorToUpdate)+"same");
		// A field that is cleared or left equal to the current name leaves roomName untouched, so
		// no name is sent.
		if(!etRoomName.getText().toString().equals(RoomHelper.sRoom.getName()))
			if(etRoomName.getText().toString() != null && etRoomName.getText().toString().length() > 0)
				roomName = etRoomName.getText().toString();
		// A new photo forces the upload path; createPhoto calls updateWall with the new photo id
		// only after the upload succeeds.
		if(fileToUpload != null && fileToUpload.length != 0  ){
			createPhoto(roomName, Integer.toHexString(colorToUpdate));
		}else{
			Log.e("photoFilePath", "same");
			// Same color and no new name means nothing to send. For example, if the user retyped
			// the same name, roomName stays null, the color is equal, and backPrePage closes the
			// screen with no network call.
			if(colorToUpdate.equals(RoomHelper.sRoom.getColor()) && roomName == null){
				Log.e("name", "same");
				Log.e("color", Integer.toHexString(colorToUpdate)+"same");
				backPrePage();
			}else{
				// A null photoId keeps photo_id out of the request, so only the name and color are
				// sent.
				updateWall(roomName, Integer.toHexString(colorToUpdate), null);
			}
		}
	}
		
	/**
	 * Hides the loader and shows a two-button dialog. One button reruns saveChange; the other
	 * dismisses the dialog and leaves through backPrePage.
	 */
	private void onUpdateFaild(){
		mLd.myHide();
		alert = new MyDialog(this, null, getString(R.string.edit_room_error), 
				getString(R.string.edit_room_error_description), 
				getString(R.string.cancel), 
				getString(R.string.retry));
		alert.setOnGoBtnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// saveChange reads the current fields again, including fileToUpload, so a retry
				// uploads the same photo again.
				saveChange();
				alert.Mydismiss();
			}
		});
		
		alert.setOnComfirmBtnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				alert.Mydismiss();
				backPrePage();
			}
		});
		alert.show();
	}
	
	private void createPhoto(final String roomName, final String color){
		// The cropped bytes are wrapped in an in-memory stream and sent as the "photo" form field
		// together with the user id.
		AnSocialFile AnFile = new AnSocialFile("photo", new ByteArrayInputStream(fileToUpload));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("photo", AnFile);
		params.put("user_id", SpfHelper.getUserId());
		try {
			// The request is asynchronous: onSuccess reads response.photo.id and passes it to
			// updateWall, so the wall is changed only once the photo exists. onFailure shows the
			// retry dialog.
			mTA.ansocial.sendRequest("photos/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				  @Override
				  public void onSuccess(JSONObject response) {
					  Log.e("createPhoto", response.toString());
					  try {
						String id = response.getJSONObject("response").getJSONObject("photo").getString("id");
						updateWall(roomName, color, id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				  } 
				  @Override
				  public void onFailure(JSONObject response) { 
					  Log.e("createPhoto", response.toString());
					  onUpdateFaild();
				  }
			  });
		} catch (ArrownockException e) {
			e.printStackTrace();
			onUpdateFaild();
		} 
	}
	
	/**
	 * Builds the walls/update.json request. wall_id and the color are always sent; name and
	 * photo_id are sent only when non-empty.
	 */
	private void updateWall(final String roomName, final String wallColor, final String photoId){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wall_id", RoomHelper.sRoom.getWallId());
		if(roomName != null && roomName.length() > 0)
			params.put("name", roomName);
		if(photoId != null && photoId.length() > 0)
			params.put("photo_id", photoId);
		// For example, colorToUpdate 0xFFDE6868 gives toHexString "ffde6868", and substring(2)
		// gives "de6868". Opaque colors are negative ints, so toHexString yields eight digits.
		Map <String, String> custom_fields = new HashMap<String, String>();
		// drop the alpha byte of the ARGB hex string
		custom_fields.put("color", wallColor.substring(2));
		params.put("custom_fields", custom_fields);
		try {
			mTA.ansocial.sendRequest("walls/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					Log.e("updateWall", response.toString());
					try {
						// The reply is used as the new state: name, cover and color are read back
						// from response.wall and copied into sRoom before leaving.
						JSONObject wall = response.getJSONObject("response").getJSONObject("wall");
						String name = wall.getString("name");
						String cover_url = "";	
						// Defaults: an empty cover URL when there is no image.url, and "#ffaaaaaa"
						// when customFields.color is absent.
						String colorStr = "#ffaaaaaa";
						if(wall.has("image") && wall.getJSONObject("image").has("url")){
							cover_url = wall.getJSONObject("image").getString("url");
						}
						if(wall.has("customFields") && wall.getJSONObject("customFields").has("color")){
							// A six-character value gets the "#ff" prefix, so "de6868" becomes
							// "#ffde6868". Any other length falls back to "#ff000000" before
							// Color.parseColor.
							if(wall.getJSONObject("customFields").getString("color").length() == 6)
								colorStr = "#ff"+wall.getJSONObject("customFields").getString("color");
							else colorStr = "#ff000000";
						}
						int color = Color.parseColor(colorStr);
						RoomHelper.sRoom.setName(name);
						RoomHelper.sRoom.setColor(color);
						RoomHelper.sRoom.setCoverPhotoUrl(cover_url);
						backPrePage();
						// Sets the static MainActivity.needRefresh to RefreshType.PRIVATE right
						// after backPrePage has been called.
						MainActivity.needRefresh = Constant.RefreshType.PRIVATE;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(JSONObject response) {
					Log.e("updateWall", response.toString());
					onUpdateFaild();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stage one: resolve the chosen content URI to a file path, then hand it to the crop
        // activity.
        if (GET_CAPTURED_IMAGE_AS_ROOM_COVER == requestCode) {
            if ((data != null) && (data.getData() != null)) {
                final Uri _uri = data.getData();
                String IMAGE_FILEPATH = "";
                
                String imageFilePath = null;
                final String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor;
                // First attempt: query the MediaStore DATA column directly on the returned URI;
                // the first row's value becomes the path.
                cursor = EditRoomActivity.this.getContentResolver().query(_uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) imageFilePath = cursor.getString(0);
                    cursor.close();
                }
      			Log.e("onActivityResult", "requestCode"+requestCode);
                if (imageFilePath != null) Log.e("startCrop", imageFilePath);
                else {
                	Log.e("startCrop", "imageFilePath==null");
                	// Fallback on KitKat and later for document URIs. The document id is split at
                	// the colon, so "image:42" gives "42", which is looked up by _ID in the URI
                	// from ImageHelper.getUri.
                	if (_uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      	                try {
      	                    if (_uri == null) IMAGE_FILEPATH = _uri.getPath();
      	                    else {
      	                        final String wholeID = DocumentsContract.getDocumentId(data.getData());
      	                        // Split at colon, use second item in the array
      	                        final String id = wholeID.split(":")[1];
      	                        final String[] projection = { MediaStore.Images.Media.DATA };
      	                        final String whereClause = MediaStore.Images.Media._ID + "=?";
      	                        final Cursor cursorKitKat = EditRoomActivity.this.getContentResolver().query(ImageHelper.getUri(), projection, whereClause, new String[] { id }, null);
      	                        if (cursorKitKat != null) {
      	                            final int column_index = cursorKitKat.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      	                            if (cursorKitKat.moveToFirst()) IMAGE_FILEPATH = cursorKitKat.getString(column_index);
      	                            cursorKitKat.close();
      	                        } else IMAGE_FILEPATH = _uri.getPath();
      	                    }
      	                } catch (final Exception e) {
      	                    Log.e("Failed to get image", e.getMessage());
      	                }
      	                // IMAGE_FILEPATH stays empty when the lookup found nothing or threw, which
      	                // the blank check below rejects.
      	                imageFilePath = IMAGE_FILEPATH;
                	}
                }
                // Only a non-blank path starts cropping; otherwise the selection is dropped with
                // no message.
                if (imageFilePath != null && imageFilePath.trim().length() > 0) {
                    final Intent intent = new Intent(this, CropImage.class);
                    intent.putExtra("image-path", imageFilePath);
                    intent.putExtra("scale", true);
                    // Extras read by CropImage: the source path, scaling, a 720 by 1280 aspect and
                    // a white border.
                    intent.putExtra("aspectX", 720);
                    intent.putExtra("aspectY", 1280);
                    intent.putExtra("border-color", 0xFFFFFFFF);
                    startActivityForResult(intent, CAPTURE_CROP_IMAGE);
                }
            }
        } else if (CAPTURE_CROP_IMAGE == requestCode) {
            // Stage two: the crop result's path comes from the "image-path" extra; null data or a
            // missing extra leaves fileToUpload unchanged.
            String photoFilePath = data != null ? data.getStringExtra("image-path") : null;
			Log.e("onActivityResult", "afterCrop"+photoFilePath);
			if(photoFilePath != null){				
				File file = new File(photoFilePath);
				// The buffer is sized to the file length cast to int and filled by a single read
				// call.
				int size = (int) file.length();
				fileToUpload = new byte[size];
				try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
					buf.read(fileToUpload, 0, fileToUpload.length); 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ImageHelper.deleteTempFile(this);
				// The preview is decoded from the same in-memory bytes that createPhoto will
				// upload.
				Bitmap mPhoto = BitmapFactory.decodeByteArray(fileToUpload, 0, fileToUpload.length);
				btnPicture.setImageBitmap(mPhoto);
			}
        }
	}
	
	/**
	 * A round color swatch. When selected it is redrawn with a 4-pixel white stroke; when not,
	 * with a 2-pixel stroke in its own color. Selecting also writes colorToUpdate.
	 */
	private class ColorView extends RelativeLayout{
		Integer color;
		
		public ColorView(Context ct, Integer color) {
			super(ct);
			this.color = color;
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(color);
			gd.setStroke(2, color);
			// All eight radii (x and y for each of the four corners) use the same value, converted
			// from 86.
			float corner = mTA.mSr.mResolK.szPDtoPC(86);
			gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});
			this.setBackgroundDrawable(gd);
		}

		@Override
		public void setSelected(boolean selected) {
			if(selected){
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);
				gd.setStroke(4, 0xFFFFFFFF);
				float corner = mTA.mSr.mResolK.szPDtoPC(86);
				gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});
				this.setBackgroundDrawable(gd);
				// Only selecting writes colorToUpdate; deselecting leaves it alone, so the
				// clear-all-then-select loop ends with the clicked color.
				colorToUpdate = color;
			}else{
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color);
				gd.setStroke(2, color);
				float corner = mTA.mSr.mResolK.szPDtoPC(86);
				gd.setCornerRadii(new float[]{corner,corner,corner,corner,corner,corner,corner,corner});
				this.setBackgroundDrawable(gd);
			}
		}
		
		public Integer getColor(){
			return color;
		}
	}
}
