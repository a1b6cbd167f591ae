/*
 * Builds, in code, a full-screen form with an email field and a password field that serves
 * sign-up, log-in and password change, switched by the userAction mode. The owner calls show with
 * a mode, an optional room and a listener, and the form slides in. Submitting routes through
 * summit to signup, to login, or, for a password change, to login with the stored email followed
 * by changePwd. Each request goes to the social backend through mTA.ansocial; success stores the
 * user info, may join a getting-started room and then RoomToJoin, registers for push in checkAnid,
 * and ends in afterAction, which slides the form out and fires the listener. One loading dialog
 * and the alert field are shared across all these asynchronous callbacks.
 */
package co.vallemex.tiniroom.view;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.TermActivity;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.AnPushHelper.AnSocialCallback;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.RoomHelper.GetRoomListener;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.utils.Constant;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout that holds the whole form; it starts GONE and becomes visible only through
 * show.
 */
public class SignInView extends RelativeLayout {
	
	/**
	 * Context from the constructor; it is also used to start activities and, in the terms link, is
	 * cast to Activity.
	 */
	private Context ct;
	private StResol mSr;
	/**
	 * One loading dialog reused by every request; summit shows it and each result path hides it,
	 * directly or through afterAction.
	 */
	private LoadingDialog mLd;
	/**
	 * Cast from the application context, so that context must be a TiniroomApplication; it
	 * supplies the ansocial client, the EditText attribute set and the mSr used by the slide
	 * animations.
	 */
	private TiniroomApplication mTA;
	
	private ImageView imgSummit;
	private EditText etEmail, etPwd;
	private ScrollView scroll;
	/**
	 * Holds the most recently created message dialog and is replaced on every error or success;
	 * afterAction dismisses it only if it is still showing.
	 */
	private MyDialog alert;
	private int userAction = Constant.UserAction.SIGN_UP; //0=login ; 1=signup ; 2=changePassword
	private TextView textLogin, textTitle, textTerm, textTermLink;
	/**
	 * Room to join after a successful sign-up or log-in; null means the form finishes right away.
	 * Set by show and cleared when the hide animation ends.
	 */
	private Room RoomToJoin;
	
	/**
	 * Replaced by show with whatever listener it is given, which may be null, so hide checks for
	 * null before calling it.
	 */
	private OnActionSuccessListener onActionSuccessListener;
	
	public SignInView(final Context context){
		super(context);
		
		ct = context;
		mSr = StResol.getInstance(context);
		mTA = (TiniroomApplication) context.getApplicationContext();
		mLd = new LoadingDialog(context);
		
		// No-op default so the field is non-null before the first show.
		onActionSuccessListener = new OnActionSuccessListener() {
			@Override
			public void OnActionSuccess() {
			}
		};
		
		RelativeLayout main = new RelativeLayout(context);
		main.setBackgroundColor(0xff394451);
		
		RelativeLayout header = new RelativeLayout(context);
		// Each view takes the current value of mSr.id and advances the counter, giving distinct
		// ids that later RelativeLayout rules refer to through getId; a view's id must be set
		// before any rule naming it is built.
		header.setId(mSr.id ++);
		header.setBackgroundColor(0xff303949);
			
			ImageView imgExit = new ImageView(context);
			imgExit.setId(mSr.id ++);
			imgExit.setImageResource(R.drawable.bu_close);
			
		header.addView(imgExit, mSr.mUI.mLayout.relParam(120, 106,
				new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP}));
		
		imgExit.setOnTouchListener(new LsrImgAlphaTouch(0x80));
		imgExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
			textLogin = mSr.mUI.mTv.textInit(context, 34, 0xFFFFFFFF, StAsset.getInstance(context).mFontDSF, 
					mSr.id ++, "我要登入");
			
		header.addView(textLogin, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
				new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP},
				new int[]{0, 38, 38, 0}));
		
		textLogin.setOnTouchListener(new AlphaChanger(0.5f));
		textLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only LOG_IN and SIGN_UP swap with each other; in CHANGE_PWD the mode stays
				// unchanged, and textLogin is hidden in that mode.
				if(userAction == Constant.UserAction.LOG_IN){
					userAction = Constant.UserAction.SIGN_UP;
				}else if(userAction == Constant.UserAction.SIGN_UP){
					userAction = Constant.UserAction.LOG_IN;
				}
				
				setUserAction();
			}
		});
		
			textTitle = mSr.mUI.mTv.textInit(context, 62, 0xFFFFFFFF, StAsset.getInstance(context).mFontDSF, 
					mSr.id ++, "註冊");
			
		header.addView(textTitle, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
				new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.BELOW, imgExit.getId()},
				new int[]{38, 98, 0, 0}));
			
		main.addView(header, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 314,
				new int[]{RelativeLayout.ALIGN_PARENT_TOP}));
			
			// Built with the application's EditText attribute set; text size and max width go
			// through szPDtoPC, so 50 and 644 are converted before being applied as pixel values.
			etEmail = new EditText(context, mTA.getEdittextAttr());
			etEmail.setTextColor(0xFFFFFFFF);
			etEmail.setTypeface(StAsset.getInstance(context).mFontDSF);
			etEmail.setId(mSr.id ++);
			etEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSr.mResolK.szPDtoPC(50));
			etEmail.setSingleLine();
			etEmail.setMaxWidth(mSr.mResolK.szPDtoPC(644));
			etEmail.setEllipsize( TextUtils.TruncateAt.END);
			etEmail.setBackgroundColor(Color.TRANSPARENT);
			etEmail.setHint("請輸入您的 email");
			etEmail.setPadding(0, 0, 0, 0); 
			etEmail.setHintTextColor(0x4DFFFFFF);
			etEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			
		main.addView(etEmail, mSr.mUI.mLayout.relParam(644, -2,
				new int[]{RelativeLayout.BELOW, header.getId(), RelativeLayout.CENTER_HORIZONTAL},
				new int[]{0, 48, 0, 0}));
			
			View botlineEtEmail = new View(context);
			botlineEtEmail.setId(mSr.id ++);
			botlineEtEmail.setBackgroundColor(0x4DFFFFFF);
			
		main.addView(botlineEtEmail, mSr.mUI.mLayout.relParam(644, 2,
				new int[]{RelativeLayout.BELOW, etEmail.getId(), RelativeLayout.CENTER_HORIZONTAL},
				new int[]{0, 22, 0, 0}));
		
			etPwd = new EditText(context, mTA.getEdittextAttr());
			etPwd.setTextColor(0xFFFFFFFF);
			etPwd.setTypeface(StAsset.getInstance(context).mFontDSF);
			etPwd.setId(mSr.id ++);
			etPwd.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSr.mResolK.szPDtoPC(50));
			etPwd.setSingleLine();
			etPwd.setMaxWidth(mSr.mResolK.szPDtoPC(644));
			etPwd.setEllipsize( TextUtils.TruncateAt.END);
			etPwd.setBackgroundColor(Color.TRANSPARENT);
			etPwd.setHint("請輸入您的密碼");
			etPwd.setPadding(0, 0, 0, 0); 
			etPwd.setHintTextColor(0x4DFFFFFF);
			// Masks the typed password; the GO action set below is the one the editor listener
			// further down reacts to.
			etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			etPwd.setImeOptions(EditorInfo.IME_ACTION_GO);
			etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
		main.addView(etPwd, mSr.mUI.mLayout.relParam(644, -2,
				new int[]{RelativeLayout.BELOW, botlineEtEmail.getId(), RelativeLayout.CENTER_HORIZONTAL},
				new int[]{0, 48, 0, 0}));
				
			View botlineEtPwd = new View(context);
			botlineEtPwd.setId(mSr.id ++);
			botlineEtPwd.setBackgroundColor(0x4DFFFFFF);
				
		main.addView(botlineEtPwd, mSr.mUI.mLayout.relParam(644, 2,
				new int[]{RelativeLayout.BELOW, etPwd.getId(), RelativeLayout.CENTER_HORIZONTAL},
				new int[]{0, 22, 0, 0}));
			
			textTerm = mSr.mUI.mTv.textInit(context, 24, 0x4DFFFFFF, StAsset.getInstance(context).mFontDSF, 
					mSr.id ++, ct.getString(R.string.sign_up_term1));
				
		main.addView(textTerm, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
				new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.BELOW, botlineEtPwd.getId()},
				new int[]{48, 34, 0, 0}));
			
			// The underline spans the whole string, from 0 to its length; this spanned text
			// replaces the plain text passed to textInit just below.
			SpannableString content = new SpannableString(ct.getString(R.string.sign_up_term2));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			
			textTermLink = mSr.mUI.mTv.textInit(context, 24, 0x66FFFFFF, StAsset.getInstance(context).mFontDSF, 
					mSr.id ++, ct.getString(R.string.sign_up_term2));
			textTermLink.setText(content);
			textTermLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast requires the constructor's context to be an Activity, or it throws
					// ClassCastException when the link is tapped.
					ct.startActivity(new Intent(ct, TermActivity.class));
					((Activity)ct).overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				}
			});
				
		main.addView(textTermLink, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
				new int[]{RelativeLayout.RIGHT_OF, textTerm.getId(), RelativeLayout.BELOW, botlineEtPwd.getId()},
				new int[]{0, 34, 0, 0}));
			
			// The submit button starts disabled and dimmed to alpha 77; only the TextWatcher below
			// changes this, based on both fields' contents.
			imgSummit = new ImageView(context);
			imgSummit.setImageResource(R.drawable.bu_go);
			imgSummit.setEnabled(false);
			imgSummit.setAlpha(77);
			imgSummit.setOnTouchListener(new LsrImgAlphaTouch(0x80));
			
		main.addView(imgSummit, mSr.mUI.mLayout.relParam(120, 106,
				new int[]{RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.BELOW, botlineEtPwd.getId()}));
		
			// The ScrollView is the view that show and hide animate, so the header and all fields
			// move together.
			scroll = new ScrollView(context);
			scroll.setBackgroundColor(0xff394451);
			scroll.addView(main, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Submits from the keyboard only when the button is enabled, so the same
	            // both-fields-filled rule applies as for taps; returning false leaves the action
	            // unconsumed.
	            if (actionId == EditorInfo.IME_ACTION_GO) {
	            	if( imgSummit.isEnabled() )
	            		summit();
	            }
	            return false;
	        }
	    });
		
		imgSummit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				summit();
			}
		});
		
		// One watcher shared by both fields checks both on every change. Example: email "a" with
		// an empty password keeps the button disabled at alpha 77; typing one password character
		// enables it at 0xFF. Clearing both fields in hide runs it again and disables the button.
		final TextWatcher txtLsr = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(etEmail.getText().toString().length() > 0 && etPwd.getText().toString().length() > 0 ){
					imgSummit.setEnabled(true);
					imgSummit.setAlpha(0xFF);
				}else{
					imgSummit.setEnabled(false);
					imgSummit.setAlpha(77);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		etEmail.addTextChangedListener(txtLsr);
		etPwd.addTextChangedListener(txtLsr);
		
		// Hidden until show makes it visible and slides it in.
		setVisibility(View.GONE);
		
	}
	
	/**
	 * textLogin visibility, the field hints and the email transformation are reset first, and
	 * only the mode-2 branch changes them.
	 */
	private void setUserAction(){
		Log.e("setUserAction", userAction+"");
		textLogin.setVisibility(View.VISIBLE);
		etEmail.setHint("請輸入您的 email");
		etPwd.setHint("請輸入您的密碼");
		// Resets the email field to plain single-line text so the masking applied in CHANGE_PWD
		// does not carry over into the other modes.
		etEmail.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		if(userAction == Constant.UserAction.SIGN_UP){
			textTitle.setText("註冊");
			textLogin.setText("我要登入");
			textTerm.setVisibility(View.VISIBLE);
			textTermLink.setVisibility(View.VISIBLE);
		}else if(userAction == Constant.UserAction.LOG_IN){
			textTitle.setText("登入");
			textLogin.setText("我要註冊");
			textTerm.setVisibility(View.GONE);
			textTermLink.setVisibility(View.GONE);
		}else if(userAction == Constant.UserAction.CHANGE_PWD){
			textTitle.setText("變更密碼");
			textLogin.setVisibility(View.GONE);
			etEmail.setHint("輸入您的舊密碼");
			etPwd.setHint("建立您的新密碼");
			etEmail.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
	
	private void summit(){
		String email = etEmail.getText().toString();
		String pwd = etPwd.getText().toString();
		
		// Loading is shown before dispatch; each branch and callback below must hide it, either
		// directly or through afterAction.
		mLd.myShow();
		if(userAction == Constant.UserAction.SIGN_UP){
			signup(email, pwd);
		}else if(userAction == Constant.UserAction.LOG_IN){
			login(email, pwd, false);
		}else if(userAction == Constant.UserAction.CHANGE_PWD){
			// In CHANGE_PWD the email field holds the old password: it is authenticated against
			// the stored email, and on success login calls changePwd, which reads the new password
			// from etPwd.
			login(SpfHelper.getInstance(ct).getUserEmail(), email, true);
		}
	}
	
	/**
	 * Common end of the success flows: hides the loading dialog and any open alert if they are
	 * still showing, then calls hide(true) so the listener fires once the slide-out ends.
	 */
	private void afterAction(){
		if(mLd.isShowing())
			mLd.myHide();
		
		if(alert != null && alert.isShowing())
			alert.Mydismiss();
		
		hide(true);
	}
	
	/**
	 * Runs only after login has accepted the old password. The new password must be lowercase
	 * letters, digits or underscore and at least 6 characters: "abc12_" passes, "abc12" fails on
	 * length, "Abc123" fails on the capital letter.
	 */
	private void changePwd(){
		String pwd = etPwd.getText().toString();
		Pattern psPwd = Pattern.compile("^[a-z0-9_]+$");
		if( psPwd.matcher(pwd).matches() && pwd.length() >= 6 ){
			Map<String, Object> params = new HashMap<String, Object>();
			// Targets the user id that login has just saved.
			params.put("user_id", SpfHelper.getInstance(ct).getUserId());
			params.put("password", pwd);
			params.put("password_confirmation", pwd);
			
			try {
				mTA.ansocial.sendRequest("users/update.json", AnSocialMethod.POST, params, new IAnSocialCallback(){
					@Override
					public void onFailure(JSONObject response) {
						Log.e("changerPwd", response.toString());
						mLd.myHide();
						alert = new MyDialog(ct, null, "無法變更",
								"可能是網路出了點問題，現在無法正常登入，請稍後再試一次", "好", null);
						alert.show();
					}
					@Override
					public void onSuccess(JSONObject response) {
						Log.e("changerPwd", response.toString());
						mLd.myHide();

						alert = new MyDialog(ct, null, "變更成功",
								"您剛剛已經成功更換成新的密碼", "好", null);
						// afterAction waits until the user dismisses the success dialog.
						alert.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								afterAction();
							}
						});
						alert.show();
					}
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
				mLd.myHide();
				alert = new MyDialog(ct, null, "無法變更",
						"可能是網路出了點問題，現在無法正常登入，請稍後再試一次", "好", null);
				alert.show();
			}
		}else{
			// Validation failure shows the dialog and hides loading without sending any request.
			alert = new MyDialog(ct, null, "無法變更",
					"密碼長度最少6個字元，並且不能使用符號來當作您的密碼", "好", null);
			alert.show();
			mLd.myHide();
		}
	}
	
	/**
	 * Public, and dereferences RoomToJoin, so it needs a room set by show; the internal callers
	 * reach it only when RoomToJoin is non-null.
	 */
	public void joinRoom(){
		mLd.myShow();
		
		RoomHelper.getRoom(ct, RoomToJoin.getCircleId(), true, new GetRoomListener() {
			
			@Override
			public void onSuccess(Room room) {
				mLd.myHide();
				// afterAction checks isShowing, so the loading dialog already hidden here is not
				// hidden a second time.
				afterAction();
				MainActivity.needRefresh = Constant.RefreshType.ALL;
			}
			
			@Override
			public void onFailed(JSONObject json) {
				Log.e("joinRoom", json.toString());
				mLd.myHide();
				String ErrorTitle = ct.getString(R.string.login_error_title);
				String ErrorDescription = ct.getString(R.string.login_error_description);
				String ErrorMsg = "";
				try {
					// If meta or message is missing, the exception is logged and the generic login
					// error title and text are kept.
					ErrorMsg = json.getJSONObject("meta").getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Only this exact server message gets the bucketed title and text; any other
				// failure clears the stored user id that signup or login saved.
				if(ErrorMsg.equals("you have been bucketed")){
					// 犯規訊息
					ErrorTitle = ct.getString(R.string.bucketed_enter);
					ErrorDescription = ct.getString(R.string.bucketed_description) 
							+ ct.getString(R.string.bucketed_description_this_room) 
							+ ct.getString(R.string.bucketed_description_remove);
				}else{
					SpfHelper.clearUserId();
				}
				
				// Copied into a final local so the dismiss listener can read it.
				final String ms = ErrorMsg;
				
				alert = new MyDialog(ct, null, ErrorTitle,
						ErrorDescription, "好", null);
				alert.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// In the bucketed case, dismissing requests a full refresh and starts
						// MainActivity; for other failures dismissing only closes the dialog and
						// the form stays open.
						if(ms.equals("you have been bucketed")){
							MainActivity.needRefresh = Constant.RefreshType.ALL;
							ct.startActivity(new Intent(ct, MainActivity.class));
						}
					}
				});
				if(!alert.isShowing()) alert.show();
			}
		});
	}
	
	/**
	 * Reached only from signup when MainActivity.gettingStartedRoom has a non-empty circle id; it
	 * joins that room before going on to RoomToJoin.
	 */
	private void joinGettingStartedRoom(){
		mLd.myShow();
		
		RoomHelper.joinRoom(ct, MainActivity.gettingStartedRoom, new GetRoomListener() {
			@Override
			public void onSuccess(Room room) {
				mLd.myHide();

				alert = new MyDialog(ct, null, "註冊成功",
						"您剛剛已經成功註冊，歡迎使用\nTiniroom", "好", null);
				alert.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Same branch as after signup and login: either finish with a full refresh
						// or continue by joining RoomToJoin.
						if(RoomToJoin == null){
							afterAction();
							MainActivity.needRefresh = Constant.RefreshType.ALL;
						}else{
							joinRoom();
						}
					}
				});
				alert.show();
			}
			
			@Override
			public void onFailed(JSONObject json) {
				// Clears the user id that signup has just saved.
				SpfHelper.clearUserId();
				Log.e("joinRoom", json.toString());
				mLd.myHide();
				alert = new MyDialog(ct, null, "無法註冊",
						"可能是網路出了點問題，現在無法正常登入，請稍後再試一次", "好", null);
				if(!alert.isShowing()) alert.show();
			}
		});
	}
	
	private void signup(String email, final String pwd){
		
		Pattern psEmail = Pattern.compile("^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$");
		Pattern psPwd = Pattern.compile("^[a-z0-9_]+$");
		// The email is checked first; the password is checked only when the email passes, using
		// the same rule as changePwd.
		if(!psEmail.matcher(email).matches()){
			alert = new MyDialog(ct, null, "無法註冊", "Email 格式不正確", "好", null);
			alert.show();
			mLd.myHide();
		}else if( psPwd.matcher(pwd).matches() && pwd.length() >= 6 ){
			// The email doubles as the username.
			final String username = email;
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("password", pwd);
			// Read again from the field; it equals pwd because summit took pwd from the same
			// field.
			params.put("password_confirmation", etPwd.getText().toString());
			params.put("enable_im", true);
			
			// Custom fields created with the account are all strings, with the counters starting
			// at "0".
			Map<String, String> custom_fields = new HashMap<String, String>();
			custom_fields.put("ext_user_OAuth", "");
			custom_fields.put("reported_count", "0");
			custom_fields.put("disabled", "0");
			custom_fields.put("disabled_reason", "");
			custom_fields.put("location_record", "[]");
			params.put("custom_fields", custom_fields);

			try {
				
				mTA.ansocial.sendRequest("users/create.json", AnSocialMethod.POST, params, new IAnSocialCallback()
				{
					@Override
					public void onFailure(JSONObject response)
					{
						Log.e("signup", String.valueOf(response));
						mLd.myHide();
						String ErrorMsg;
						
						// Only a duplicate-username response gets its own text; a null response
						// and any other failure get the generic network text.
						if (response != null && response.toString().contains("Already existing username"))
							ErrorMsg = "您輸入的Email已經有人使用";
						else
							ErrorMsg = "可能是網路出了點問題，現在無法正常登入，請稍後再試一次";

						alert = new MyDialog(ct, null, "無法註冊", ErrorMsg, "好", null);
						alert.show();
					}
					
					@Override
					public void onSuccess(JSONObject response)
					{
						Log.e("signup", response.toString());
						mLd.myHide();
						
						try {
							// The user id is required, so a missing one throws and skips saving
							// and every follow-up step; clientId is read only when present.
							final String userId = response.getJSONObject("response").getJSONObject("user").getString("id");
							String clientId = "";
							
							if (response.getJSONObject("response").getJSONObject("user").has("clientId"))
								clientId = response.getJSONObject("response").getJSONObject("user").getString("clientId");
							
							Log.e("clientId", clientId);
							
							SpfHelper.saveUserInfo(userId, username, clientId);
							
							// The getting-started room is joined first when it exists with a
							// non-empty circle id; otherwise the flow goes straight to RoomToJoin
							// or finishes.
							if (MainActivity.gettingStartedRoom != null && MainActivity.gettingStartedRoom.getCircleId() != null
									&& MainActivity.gettingStartedRoom.getCircleId().length() > 0) {
								joinGettingStartedRoom();
							} else {

								if(RoomToJoin == null){
									afterAction();
									MainActivity.needRefresh = Constant.RefreshType.ALL;
								}else{
									joinRoom();
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Push registration runs even when parsing threw.
						checkAnid();
					}
					
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
				mLd.myHide();
				alert = new MyDialog(ct, null, "無法註冊", "可能是網路出了點問題，現在無法正常登入，請稍後再試一次", "好", null);
				alert.show();
			}
		}else{
			alert = new MyDialog(ct, null, "無法註冊",
					"密碼長度最少6個字元，並且不能使用符號來當作您的密碼", "好", null);
			alert.show();
			mLd.myHide();
		}
	}
	
	/**
	 * Posts username and password to users/auth.json. The changePwd flag switches the failure text
	 * and sends success on to changePwd instead of finishing; in that mode email is the stored
	 * email and pwd is the old password.
	 */
	private void login(final String email, String pwd, final boolean changePwd){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", email);
		params.put("password", pwd);
		
		try {
			mTA.ansocial.sendRequest("users/auth.json", AnSocialMethod.POST, params, new IAnSocialCallback()
			{
				@Override
				public void onFailure(JSONObject response)
				{
					Log.e("login", String.valueOf(response));
					mLd.myHide();
					String ErrorMsg;
					
					// Wrong password and unknown user produce the same text, which in change mode
					// points at the old password.
					if (response != null && (response.toString().contains("Incorrect password") || response.toString().contains("User does not exist"))) {
						if(changePwd)
							ErrorMsg = "您的舊密碼輸入錯誤";
						else
							ErrorMsg = "Email 或 密碼輸入不正確";
					} else
						ErrorMsg = "可能是網路出了點問題，現在無法正常登入，請稍後再試一次";

					alert = new MyDialog(ct, null, "無法登入", ErrorMsg, "好", null);
					alert.show();
				}
				
				@Override
				public void onSuccess(JSONObject response)
				{
					Log.e("login", response.toString());
					
					try {
						final String userId = response.getJSONObject("response").getJSONObject("user").getString("id");
						String clientId = "";

						if (response.getJSONObject("response").getJSONObject("user").has("clientId"))
							clientId = response.getJSONObject("response").getJSONObject("user").getString("clientId");

						Log.e("clientId", clientId);
						
						// Saved with the email used for authentication; in change mode that is the
						// email already stored.
						SpfHelper.saveUserInfo(userId, email, clientId);
						
						if(changePwd){
							// 修改密碼
							changePwd();
						}else{
							
							if(RoomToJoin == null){
								afterAction();
								MainActivity.needRefresh = Constant.RefreshType.ALL;
							}else{
								joinRoom();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						mLd.myHide();
					}
					// This runs after every success path, whether or not parsing succeeded. The
					// loading dialog is hidden by afterAction, changePwd and joinRoom.
					checkAnid();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			mLd.myHide();
			alert = new MyDialog(ct, null, "無法登入", "可能是網路出了點問題，現在無法正常登入，請稍後再試一次", "好", null);
			alert.show();
		}
	}
	
	/**
	 * Registers for push through AnPushHelper, then sends the stored anid on success or an empty
	 * string on failure, passing null as the callback each time, so no result comes back here.
	 */
	private void checkAnid(){
		AnPushHelper.register(ct, new AnSocialCallback() {
			@Override
			public void OnSuccess() {
				AnPushHelper.updateAnid(ct, SpfHelper.getAnid(), null);
			}

			@Override
			public void OnFailure() {
				Log.e("checkAnid", "OnRegisterFailed");
				AnPushHelper.updateAnid(ct, "", null);
			}
		});
	}
	
	/**
	 * Sets state before animating: RoomToJoin, visibility, mode and listener, then setUserAction
	 * updates the texts for the mode. Fields are not cleared here; hide clears them when its
	 * animation ends.
	 */
	public void show(int action, Room room, OnActionSuccessListener lsr){
		RoomToJoin = room;
		setVisibility(View.VISIBLE);
		userAction = action;
		onActionSuccessListener = lsr;
		
		setUserAction();
		
		// Slides scroll up from an offset of szPDtoPC(1280) below to its laid-out position over
		// 300 ms, slowing toward the end.
		TranslateAnimation ta = new TranslateAnimation(0, 0 , mTA.mSr.mResolK.szPDtoPC(1280), 0);
		ta.setDuration(300);
		ta.setInterpolator(new DecelerateInterpolator(1.2f));
		ta.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				// Focus and the soft keyboard wait until the slide has finished.
				etEmail.requestFocus();
				InputMethodManager imm = (InputMethodManager) ct.getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etEmail, 0);
				
				// The tip dialog appears only in sign-up mode and while SpfHelper reports it is
				// needed; dismissing it marks it as read.
				if(SpfHelper.needLoginTip() && userAction == Constant.UserAction.SIGN_UP ){
					TipDialog d = new TipDialog(ct, 0);
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							SpfHelper.setLoginTipReaded();
						}
					});
					d.show();
				}
			}
		});
		scroll.startAnimation(ta);
	}
	
	/**
	 * Closes without reporting success; the close button uses this.
	 */
	public void hide(){
		hide(false);
	}
	
	/**
	 * Hides the keyboard first using the email field's window token. When the slide-down ends, it
	 * sets GONE, clears both fields (which disables submit through the watcher), clears
	 * RoomToJoin, and calls the listener only when doAction is true, as it is from afterAction.
	 */
	public void hide(final boolean doAction){
		
		InputMethodManager imm = (InputMethodManager) ct.getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		TranslateAnimation ta = new TranslateAnimation(0, 0 , 0, mTA.mSr.mResolK.szPDtoPC(1280));
		ta.setDuration(300);
		ta.setInterpolator(new AccelerateInterpolator(1.2f));
		ta.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				
				etEmail.setText("");
				etPwd.setText("");
				
				RoomToJoin = null;
				
				if(onActionSuccessListener != null && doAction){
					onActionSuccessListener.OnActionSuccess();
				}
			}
		});
		scroll.startAnimation(ta);
	}
	
	/**
	 * Called once a flow completes and the form has finished sliding out.
	 */
	public interface OnActionSuccessListener{
		public void OnActionSuccess();
	}
}
