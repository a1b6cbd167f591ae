/*
 * Builds a room settings screen entirely in code and saves its changes to the social backend when
 * the user leaves. onCreate lays out a nickname row for everyone and, only for the room owner,
 * broadcast and edit links plus adult-only and public switches; refreshRoom fills them from the
 * shared RoomHelper.sRoom. Leaving through the back button or back key runs saveChange, which
 * starts a callback chain (checkNickname, updateNickname, updateCircle, updateWall) where a
 * success normally calls the next step and the chain ends in backPrePage, finishing with
 * RESULT_OK. Failed updates go to onUpdateFaild, which offers to rerun the chain. A separate
 * report path reads the wall's reported_count and writes it back incremented.
 */
package co.vallemex.tiniroom.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomSettingsActivity extends BaseActivity {

	/**
	 * Application object, used here for the shared view-id counter, layout and text helpers, the
	 * image loader and the social request client.
	 */
	private TiniroomApplication mTA;

	/**
	 * Loading dialog that saveChange shows for the whole save chain; backPrePage, onUpdateFaild
	 * and the nickname checks hide it.
	 */
	private LoadingDialog mLd;

	private RelativeLayout main;


	/**
	 * Shows the room cover photo; colorMask is added after it, so the tint is drawn on top.
	 */
	private ImageView imgBackground;

	private View colorMask;

	/**
	 * Holds the owner-only rows; it is attached to main only when the current user owns the room,
	 * so for other users its children are built but never shown.
	 */
	private RelativeLayout owerPart;

	/**
	 * saveChange compares this text with the nickname stored locally for the room's wall to decide
	 * whether the nickname step runs.
	 */
	private EditText etNickname;

	private SwitchCompat switchAdult;

	private SwitchCompat switchPublic;

	/**
	 * Member count a room needs before the public switch may be turned on; compared in the
	 * switchPublic listener.
	 */
	private int minMemberCount = 10;

	/**
	 * Most recent dialog; each prompt replaces it, so a click listener's alert.Mydismiss() closes
	 * the dialog created just before that listener was attached.
	 */
	private MyDialog alert ;

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell the edit-room
	 * screen from the broadcast screen.
	 */
	private final int EDIT_ROOM = 0;
	
	private final int SEND_BROADCAST = 1;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTA = (TiniroomApplication) getApplicationContext();
		mLd = new LoadingDialog(RoomSettingsActivity.this);
		main = new RelativeLayout(this);
		// Lets the root layout take focus itself instead of leaving it to the nickname field.
		main.setFocusable(true);
		main.setFocusableInTouchMode(true);
		main.setBackgroundColor(Color.BLACK);
		
		imgBackground = new ImageView(this);
		imgBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		main.addView(imgBackground, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		colorMask = new View(this);		
		main.addView(colorMask, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		ImageView btnBack = new ImageView(this);
		// Views that others are anchored to need distinct ids; each setId takes the current value
		// of the counter on the application object and advances it.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack,
				mTA.mSr.mUI.mLayout.relParam(120, 106,
						new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
								RelativeLayout.ALIGN_PARENT_TOP }));
		// The back button goes through saveChange instead of finishing directly, so every exit
		// runs the save chain.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChange();
			}
		});
		TextView textTitle = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "房間設定");
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 120, 0,
						0, 0 }));
		
		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(Color.WHITE);
		
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, btnBack.getId() }, new int[] {
						38, 0, 38, 0 }));
		
		TextView textSubTitle1 = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 26, 0x99FFFFFF,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"你");
		
		main.addView(textSubTitle1, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.BELOW, headerLine.getId() }, new int[] {
						38, 58, 0, 0 }));

		
		View line1 = new View(this);
		line1.setId(mTA.mSr.id++);
		line1.setBackgroundColor(0x4DFFFFFF);
		
		// The separators are anchored to the line above with an offset of 106, the same value used
		// as the row height, so each row sits between two lines.
		main.addView(line1, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, headerLine.getId() }, new int[] {
						38, 106, 38, 0 }));

		

		TextView textNickname = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"暱稱");
		textNickname.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		main.addView(textNickname, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.BELOW, line1.getId() }, new int[] { 38, 0,
						38, 0 }));
		
		// Built with an attribute set from the application so the field starts from a shared
		// EditText style before the settings below override it.
		etNickname = new EditText(this,mTA.getEdittextAttr());

		etNickname.setMaxWidth(mTA.mSr.mResolK.szPDtoPXaxis(554));
		// Long nicknames are cut off with an ellipsis and the width is capped so the field does
		// not cover the label on the left.
		etNickname.setEllipsize(TextUtils.TruncateAt.END);
		etNickname.setTextColor(Color.WHITE);
		etNickname.setTypeface(StAsset.getInstance(RoomSettingsActivity.this).mFontDSF);
		etNickname.setId(mTA.mSr.id++);
		etNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mTA.mSr.mResolK.szPDtoPC(34));
		etNickname.setSingleLine();
		etNickname.setBackgroundColor(Color.TRANSPARENT);
		etNickname.setHint("請輸入");
		etNickname.setPadding(0, 0, 0, 0);
		etNickname.setHintTextColor(0x8DFFFFFF);

		// Single-line text input; the keyboard action key shows "next" instead of a newline.
		etNickname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		etNickname.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		etNickname.setInputType(InputType.TYPE_CLASS_TEXT);
		

		// Shares the row with the label: both hang below line1 with the same height, with the
		// field aligned to the right edge.
		main.addView(etNickname, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_RIGHT,
						RelativeLayout.BELOW, line1.getId() }, new int[] { 38, 0,
						38, 0 }));
		


		View line2 = new View(this);
		line2.setId(mTA.mSr.id++);
		line2.setBackgroundColor(0x4DFFFFFF);

		// Last line of the common section; either the owner rows or the help section is anchored
		// below it further down.
		main.addView(line2, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, line1.getId() }, new int[] { 38, 106, 38, 0 }));

		// Settings shown only to the room owner
		owerPart = new RelativeLayout(this);
		owerPart.setId(mTA.mSr.id++);
		
		TextView textBroadcast = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"發佈房間公告");
		textBroadcast.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		owerPart.addView(textBroadcast, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 38, 0,
						38, 0 }));
		
		
		textBroadcast.setOnTouchListener(new AlphaChanger(0.5f));
		
		// Opens the broadcast composer with SEND_BROADCAST; when it returns RESULT_OK,
		// onActivityResult closes this screen too.
		textBroadcast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RoomSettingsActivity.this,BroadcastComposeActivity.class);
				RoomSettingsActivity.this.startActivityForResult(i,SEND_BROADCAST);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		});

		ImageView imgArrow = new ImageView(this);
		imgArrow.setId(mTA.mSr.id++);
		imgArrow.setImageResource(R.drawable.arrow);
		imgArrow.setOnTouchListener(new LsrImgAlphaTouch(128));
		
		owerPart.addView(imgArrow,
				mTA.mSr.mUI.mLayout.relParam(40, 106,
						new int[] {RelativeLayout.ALIGN_PARENT_RIGHT,
								RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 0,0, 38, 0 }));
		
		View line8 = new View(this);
		line8.setId(mTA.mSr.id++);
		line8.setBackgroundColor(0x4DFFFFFF);

		owerPart.addView(line8, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, textBroadcast.getId() }, new int[] { 38, 0, 38, 0 }));
		
		
		TextView textEditRoom = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"編輯房間名稱及背景");
		textEditRoom.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		owerPart.addView(textEditRoom, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.BELOW, line8.getId() }, new int[] { 38, 0,
						38, 0 }));
		
		
		textEditRoom.setOnTouchListener(new AlphaChanger(0.5f));
		// Opens the room editor with EDIT_ROOM; a RESULT_OK reply makes onActivityResult call
		// refreshRoom to reload the cover and tint.
		textEditRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RoomSettingsActivity.this,EditRoomActivity.class);
				RoomSettingsActivity.this.startActivityForResult(i,EDIT_ROOM);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		});

		ImageView imgArrow2 = new ImageView(this);
		imgArrow2.setId(mTA.mSr.id++);
		imgArrow2.setImageResource(R.drawable.arrow);
		imgArrow2.setOnTouchListener(new LsrImgAlphaTouch(128));
		
		owerPart.addView(imgArrow2,
				mTA.mSr.mUI.mLayout.relParam(40, 106,
						new int[] {RelativeLayout.ALIGN_PARENT_RIGHT,
								RelativeLayout.BELOW, line8.getId() }, new int[] { 0,0, 38, 0 }));

		View line3 = new View(this);
		line3.setId(mTA.mSr.id++);
		line3.setBackgroundColor(0x4DFFFFFF);

		owerPart.addView(line3, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, line8.getId() }, new int[] { 38, 106, 38, 0 }));
		
		
		TextView text18 = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"18 歲限定");
		text18.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		owerPart.addView(text18, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.BELOW, line3.getId() }, new int[] { 38, 0,
						38, 0 }));
		
		// SwitchCompat takes its look from the context's theme, so both switches share this
		// wrapper to get the custom switch style.
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.Color1SwitchStyle );
		switchAdult = new SwitchCompat(ctw);
		owerPart.addView(switchAdult, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[] { 
				RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.BELOW, line3.getId() },new int[] { 0,0,
				38, 0 }));
		
		View line4 = new View(this);
		line4.setId(mTA.mSr.id++);
		line4.setBackgroundColor(0x4DFFFFFF);

		owerPart.addView(line4, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, line3.getId() }, new int[] { 38, 106, 38, 0 }));

		TextView textPublic = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"公開的房間");
		textPublic.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		owerPart.addView(textPublic, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.BELOW, line4.getId() }, new int[] { 38, 0,
						38, 0 }));
		
		switchPublic = new SwitchCompat(ctw);
		owerPart.addView(switchPublic, mTA.mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.WRAP_CONTENT, 106, new int[] { 
				RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.BELOW, line4.getId() },new int[] { 0,0,
				38, 0 }));
		
		// Runs for user taps and also when refreshRoom sets the switch. Example: the owner turns
		// it on with 7 members; 7 < 10, so the dialog shows and setChecked(false) turns it back
		// off, which runs the listener again with isChecked false and does nothing.
		switchPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// A room can only be made public once it has enough members
				if(isChecked && RoomHelper.sRoom.getMemberCount() < minMemberCount && RoomHelper.sRoom.getOwnerId().equals(SpfHelper.getUserId())){
					alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "貼心提醒","房間成員要達到10人以上才能夠公開，請先努力使用「分享房間」來分享你的房間給朋友吧！", "好", null);
					alert.show();
					buttonView.setChecked(false);
				}
				
				
			}
			
		});
		
		View line5 = new View(this);
		line5.setId(mTA.mSr.id++);
		line5.setBackgroundColor(0x4DFFFFFF);

		owerPart.addView(line5, mTA.mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, line4.getId() }, new int[] { 38, 106, 38, 0 }));
		

		// The help header, its lines and the report row are created here but only attached in the
		// ownership branch below, since their anchor depends on it.
		TextView textSubTitle2 = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 26, 0x99FFFFFF,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"幫助");
		
		View line6 = new View(this);
		line6.setId(mTA.mSr.id++);
		line6.setBackgroundColor(0x4DFFFFFF);
		

		TextView textFeedback = mTA.mSr.mUI.mTv
				.textInit(RoomSettingsActivity.this, 34, Color.WHITE,
						StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
						"檢舉此房間");
		textFeedback.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		
		textFeedback.setOnTouchListener(new AlphaChanger(0.5f));
		textFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Asks for confirmation first; only the go button starts the report by calling
				// getRepotedCount.
				alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "檢舉房間", "您確定要檢舉此房間嗎？", "取消", "確定");
				alert.setOnGoBtnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						getRepotedCount();
						alert.Mydismiss();
					}
					
				});
				alert.show();
			}
		});
		

		View line7 = new View(this);
		line7.setId(mTA.mSr.id++);
		line7.setBackgroundColor(0x4DFFFFFF);

		

		// The owner gets owerPart below line2 and the help section below owerPart; other users get
		// the help section directly below line2, with the same offsets in both cases.
		if(RoomHelper.sRoom.getOwnerId().equals(SpfHelper.getUserId())){
			main.addView(owerPart, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line2.getId() }));
			
			
			main.addView(textSubTitle2, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, owerPart.getId() }, new int[] {
							38, 98, 0, 0 }));
			
			main.addView(line6, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, owerPart.getId() }, new int[] {
							38, 146, 38, 0 }));
			
			main.addView(textFeedback, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line6.getId() }, new int[] { 38, 0,
							38, 0 }));

			main.addView(line7, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line6.getId() }, new int[] { 38, 106, 38, 0 }));
			
			
		}else{
			
			main.addView(textSubTitle2, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line2.getId() }, new int[] {
							38, 98, 0, 0 }));
			
			main.addView(line6, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line2.getId() }, new int[] {
							38, 146, 38, 0 }));
			
			
			main.addView(textFeedback, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line6.getId() }, new int[] { 38, 0,
							38, 0 }));
			
			main.addView(line7, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line6.getId() }, new int[] { 38, 106, 38, 0 }));
			
			
			
		}
		
		
		
		
		
		
		// refreshRoom writes to the fields assigned above, so it runs only after every view has
		// been created.
		setContentView(main);
		this.refreshRoom();
	}
	
	/**
	 * Copies the current RoomHelper.sRoom into the screen; it runs at creation and again after the
	 * room editor returns RESULT_OK.
	 */
	private void refreshRoom() {

		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(),
				imgBackground, null);
		// Keeps the room color's red, green and blue but fixes alpha at 219 of 255. Example: color
		// 0xFF3366CC becomes 0xDB3366CC, a mostly opaque tint over the photo.
		colorMask.setBackgroundColor(Color.argb(219, Color.red(RoomHelper.sRoom.getColor()), Color
				.green(RoomHelper.sRoom.getColor()), Color.blue(RoomHelper.sRoom.getColor())));

		// Nicknames are kept locally per wall id, so each room can have its own.
		etNickname.setText(SpfHelper.getNickname(RoomHelper.sRoom.getWallId()));
		
		switchAdult.setChecked(RoomHelper.sRoom.isAdultOnly());
		// The switch is on exactly when the room type string is "_PUBLIC_"; any other value shows
		// it off.
		switchPublic.setChecked(RoomHelper.sRoom.getRoomType().equals("_PUBLIC_"));
	}

	/**
	 * Picks the first step the save needs. A changed nickname goes to checkNickname, whose chain
	 * later reaches updateCircle anyway. Otherwise XOR flags a switch that differs from the room.
	 * Example: public switch on and room type "_PRIVATE_" gives true ^ false = true, so
	 * updateCircle runs. With nothing changed it simply goes back.
	 */
	private void saveChange() {

		// Shown before branching, because every branch, including the no-change one, reaches a
		// step that hides it.
		mLd.myShow();

		if (!etNickname.getText().toString()
				.equals(SpfHelper.getNickname(RoomHelper.sRoom.getWallId()))) {
			checkNickname(RoomHelper.sRoom.getCircleId(), etNickname.getText().toString());
		} else if (switchPublic.isChecked() ^ RoomHelper.sRoom.getRoomType().equals("_PUBLIC_") || switchAdult.isChecked() ^ RoomHelper.sRoom.isAdultOnly()  ) {
			updateCircle(switchPublic.isChecked());			
		} else {
			Log.e("public||Adult", "same");
			backPrePage();
		}

	}

	/**
	 * Ends the screen: hides the loader if needed and returns RESULT_OK with a refresh extra to
	 * the caller.
	 */
	private void backPrePage(){
		if(mLd.isShowing()){
			mLd.myHide();
		}
		Log.e("roomSettings", "RESULT_OK");
		Intent i = new Intent();
		Bundle b = new Bundle();
		// The "refresh" extra carries Constant.PostActiviyRequestCode.REFRESH_ROOM for the caller
		// to read.
		b.putInt("refresh", Constant.PostActiviyRequestCode.REFRESH_ROOM);
		i.putExtras(b);
		setResult(RESULT_OK,i);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}
	
	/**
	 * Shared failure handler for updateNickname, updateCircle and updateWall; it hides the loader
	 * and offers a retry or leaving.
	 */
	private void onUpdateFaild(){
		mLd.myHide();
		alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "無法儲存設定", "可能是網路出了點問題，現在無法儲存您的房間設定，請再試一次", "取消", "重試");
		alert.setOnGoBtnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Retry starts over at saveChange, which re-decides the steps from the local
				// nickname and RoomHelper.sRoom; steps that already succeeded have updated those.
				saveChange();
				alert.Mydismiss();
			}
			
		});
		alert.setOnComfirmBtnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				alert.Mydismiss();
				// Leaving after a failure still reports RESULT_OK through backPrePage.
				backPrePage();
			}
			
		});
		alert.show();
	}
	
	/**
	 * Checks the requested nickname against the nicknames already stored on the room's circle,
	 * then either stops, skips to updateCircle, or writes an updated map through updateNickname.
	 */
	public void checkNickname(String circleId, String name) {
		// Trims and collapses whitespace runs before comparing. Example: "  Ann   Lee " becomes
		// "Ann Lee". saveChange compares the raw text, so only whitespace changes still lead here.
		String nickname = name.trim().replaceAll("\\s+", " ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", circleId);

		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject response) {
							Log.e("checkNickname", response.toString());
							mLd.myHide();							
							alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "無法送出貼文","可能是網路出了點問題，現在無法正常送出貼文，請稍候再試一次", "好", null);
							alert.show();
						}

						@Override
						public void onSuccess(JSONObject response) {
							Log.e("checkNickname", response.toString());
							try {

								JSONObject nicknameJSON = new JSONObject();

								// The circle's nickname custom field holds a JSON object as a
								// string, mapping user ids to nicknames; it is parsed into
								// nicknameJSON. If the field is absent, the map stays empty.
								if (response.getJSONObject("response")
										.getJSONArray("circles")
										.getJSONObject(0)
										.getJSONObject("customFields")
										.has("nickname")) {
									Log.e("checkNickname", "circle 上有存 nickname");
									nicknameJSON = new JSONObject(response
											.getJSONObject("response")
											.getJSONArray("circles")
											.getJSONObject(0)
											.getJSONObject("customFields")
											.getString("nickname"));

									Iterator<String> iterator = nicknameJSON
											.keys();

									// The first entry with the same nickname decides the outcome,
									// and the method returns right after it.
									while (iterator.hasNext()) {
										String id = iterator.next();
										String nkname = nicknameJSON
												.getString(id);
										Log.e(id, nkname);
										if (nickname.equals(nkname)) {
											Log.e("checkNickname", "有重複");
											// The user's own nickname matched: it is saved locally
											// and the chain moves on to updateCircle without
											// writing the circle's nickname map.
											if (id.equals(SpfHelper
													.getUserId())) {
												Log.e("checkNickname", "跟自己重複");
												SpfHelper.saveNickname(RoomHelper.sRoom
														.getWallId(), nickname);
												etNickname
														.setVisibility(View.GONE);
												updateCircle(switchPublic.isChecked());
											} else {
												// Another member already uses this nickname: the
												// chain stops here and the screen stays open for the
												// user to edit.
												Log.e("checkNickname", "跟別人重複");

												alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "暱稱重複","您的暱稱在這個房間已經有人使用", "好", null);
												alert.show();
												mLd.myHide();
											}
											return;

										}

									}

									if (nicknameJSON.has(SpfHelper.getUserId())) {
										Log.e("checkNickname", "已經有自己的暱稱了");
										Log.e("nickname : " + nickname, nicknameJSON
												.getString(SpfHelper
														.getUserId()));
										if (nicknameJSON.getString(
												SpfHelper.getUserId()).equals(
												nickname)) {
											Log.e("checkNickname",
													"新的跟舊的一樣");

											SpfHelper.saveNickname(RoomHelper.sRoom
													.getWallId(), nickname);
											updateCircle(switchPublic.isChecked());
											return;
										}
									}

								}

								// Adds or replaces the user's entry and sends the whole map.
								// Example: {"u1":"Ann"} with own id u2 and nickname "Bob" becomes
								// {"u1":"Ann","u2":"Bob"}.
								nicknameJSON.put(SpfHelper.getUserId(),
										nickname);

								updateNickname(RoomHelper.sRoom.getCircleId(),
										nicknameJSON, nickname);

							} catch (JSONException e) {
								e.printStackTrace();
								// A response without the expected structure is handled as a failed
								// request.
								onFailure(response);
							}
						}

					});
		} catch (ArrownockException e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Reads the wall's current report count so updateReportedCount can store it plus one.
	 */
	private void getRepotedCount() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wall_ids", RoomHelper.sRoom.getWallId());
		
		try {

			mTA.ansocial.sendRequest("walls/get.json", AnSocialMethod.GET, params,
					new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("getRepotedCount", arg0.toString());
							alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "無法檢舉", "可能是網路出了點問題，現在無法正常檢舉，請稍候再試一次", "好", null);
							alert.show();

						}

						@Override
						public void onSuccess(JSONObject arg0) {
							int reportedCount = 0;
							try {
								String reportedCountStr = arg0.getJSONObject("response")
								.getJSONArray("walls").getJSONObject(0)
								.getJSONObject("customFields").getString("reported_count");
								// The count is stored as a string custom field. Example: "4"
								// parses to 4, and 5 is written back.
								reportedCount = Integer.parseInt(reportedCountStr);
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
							// If the field or path is missing, the JSONException leaves the count
							// at 0, so the first report writes 1.
							updateReportedCount(reportedCount+1);
							Log.e("reportedCount", ""+reportedCount);
							
						}
	

					});
		} catch (ArrownockException e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Writes the count as a string custom field on the room's wall; success only logs, and failure
	 * shows a dialog.
	 */
	private void updateReportedCount(int reportedCount){

		Map<String,Object> params = new HashMap<String,Object>();	
		
		Map<String, String> c_data = new HashMap<String, String>();
		c_data.put("reported_count", ""+reportedCount);
		params.put("custom_fields",c_data);
		
		params.put("wall_id",RoomHelper.sRoom.getWallId());
		
		try {
			
			mTA.ansocial.sendRequest("walls/update.json", AnSocialMethod.POST, params, new IAnSocialCallback(){

				@Override
				public void onFailure(JSONObject arg0) {
					Log.e("updateReportedCount", arg0.toString());
					alert = new MyDialog(RoomSettingsActivity.this, RoomHelper.sRoom.getColor(), "無法檢舉","可能是網路出了點問題，現在無法正常檢舉，請稍候再試一次", "好", null);
					alert.show();
				}

				@Override
				public void onSuccess(JSONObject arg0) {
					Log.e("updateReportedCount", arg0.toString());
					
				}


				
			});
			
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the whole id-to-nickname map as the circle's nickname custom field. Only after the
	 * server accepts it is the nickname saved locally and the chain continued into updateCircle.
	 */
	private void updateNickname(String circleId, JSONObject nickname,
			String nicknameStr) {
		Log.e("updateNickname", nickname.toString());
		Map<String, Object> params = new HashMap<String, Object>();

		Map<String, Object> c_data = new HashMap<String, Object>();
		c_data.put("nickname", nickname);
		params.put("custom_fields", c_data);

		params.put("circle_id", circleId);

		String method = "circles/update.json";

		try {
			mTA.ansocial.sendRequest(method, AnSocialMethod.POST, params,	new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("updateNickname", arg0.toString());
							onUpdateFaild();
						}

						@Override
						public void onSuccess(JSONObject arg0) {
							Log.e("updateNickname", arg0.toString());

							SpfHelper.saveNickname(
									RoomHelper.sRoom
											.getWallId(), nicknameStr);
							updateCircle(switchPublic.isChecked());
							
						}


					});
		} catch (ArrownockException e2) {
			e2.printStackTrace();
		}

	}
	
	/**
	 * Writes the public or private room type to the circle, then goes on to updateWall.
	 */
	private void updateCircle(final boolean  isPublic) {
		// Non-owners cannot change room settings, so after a nickname change their chain ends
		// here.
		if (!RoomHelper.sRoom.getOwnerId().equals(SpfHelper.getUserId())) {
			backPrePage();
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("circle_id", RoomHelper.sRoom.getCircleId());

		Map<String, String> custom_fields = new HashMap<String, String>();
		// The circle's custom field "value" holds the room type string that refreshRoom and
		// saveChange compare with "_PUBLIC_".
		custom_fields.put("value", isPublic ? "_PUBLIC_"
				: "_PRIVATE_");

		params.put("custom_fields", custom_fields);

		try {
			mTA.ansocial.sendRequest("circles/update.json",
					AnSocialMethod.POST, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject response) {
							Log.e("updateCircle", response.toString());
							onUpdateFaild();
						}

						@Override
						public void onSuccess(JSONObject response) {
							Log.e("updateCircle", response.toString());
							try {
								// Only if the response has a circle object is the local room type
								// updated and the chain continued.
								response.getJSONObject(
										"response").getJSONObject("circle");
								
								RoomHelper.sRoom.setRoomType(isPublic ? "_PUBLIC_"
										: "_PRIVATE_");
								
								// The adult flag is always written next, even when only the public
								// switch changed.
								updateWall(switchAdult.isChecked());
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes the adult-only flag to the wall as the string "true" or "false"; this is the last
	 * server step of a save.
	 */
	private void updateWall(final boolean adultOnly) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("wall_id", RoomHelper.sRoom.getWallId());
		
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("age18_restricted", adultOnly ? "true" : "false"); 
		
		params.put("custom_fields", custom_fields);
							
		
		try {
		
			mTA.ansocial.sendRequest("walls/update.json",
					AnSocialMethod.POST, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject response) {
							Log.e("updateWall", response.toString());
							onUpdateFaild();
						}

						@Override
						public void onSuccess(JSONObject response) {
							Log.e("updateWall", response.toString());
								try {
									response.getJSONObject(
											"response").getJSONObject("wall");
									
									// Updates the shared room, leaves the screen, and sets
									// MainActivity.needRefresh so the main screen reloads.
									RoomHelper.sRoom.setAdultOnly(adultOnly);
									backPrePage();
									MainActivity.needRefresh = Constant.RefreshType.PRIVATE;
									
								} catch (JSONException e) {
									e.printStackTrace();
								}								
							
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sends the hardware back key through saveChange, which decides when the screen finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveChange();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult,"+requestCode, ""+resultCode);
		// Only RESULT_OK replies cause an action; cancelled sub-screens leave this screen
		// unchanged.
		if(requestCode==EDIT_ROOM){
			if(resultCode == RESULT_OK){
				refreshRoom();
			}
		}else if(requestCode == SEND_BROADCAST){
			if(resultCode == RESULT_OK){
				// Finishes this screen 300 ms after a successful broadcast, with the same exit
				// animation backPrePage uses.
				new Handler().postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  RoomSettingsActivity.this.finish();
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
					  }
				}, 300);
			}
		}
	}
	
	
}
