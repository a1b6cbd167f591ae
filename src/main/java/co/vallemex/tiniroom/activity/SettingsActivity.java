/*
 * Builds a settings screen entirely in code on one RelativeLayout and turns each row into an
 * action: account, sign-up or password change, login or logout, feedback mail, sharing, terms and
 * a footer link. Rows are stacked by chaining BELOW rules to view ids taken from the shared
 * counter mTA.mSr.id, so any view used as an anchor must get its id before later views refer to
 * it. Row labels are picked from SpfHelper.isLogin() once at creation, while click handlers check
 * it again when tapped. A SignInView overlay is added last and covers the screen, and the back key
 * closes it before leaving the activity.
 */
package co.vallemex.tiniroom.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.InboxHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.SignInView;

/**
 * Each sign-in, sign-up or logout success finishes this activity, so the login-dependent labels
 * never have to be refreshed in place.
 */
public class SettingsActivity extends BaseActivity {
	private TiniroomApplication mTA;
	private SignInView mSignInView;
	private TextView textAction1;
	private TextView textAction2;
	/**
	 * Holds the most recently created dialog; the feedback error, logout success and logout
	 * failure paths each overwrite it.
	 */
	private MyDialog alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication) this.getApplicationContext();

		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF303949);

		{
			ImageView btnBack = new ImageView(this);
			// Ids come from the application-wide counter, so they stay unique across screens that
			// build views the same way; views that serve as BELOW anchors need an id.
			btnBack.setId(mTA.mSr.id++);
			btnBack.setImageResource(R.drawable.bu_back);
			btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
			main.addView(
					btnBack,
					mTA.mSr.mUI.mLayout.relParam(120, 106,
							new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
									RelativeLayout.ALIGN_PARENT_TOP }));
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					SettingsActivity.this.onBackPressed();
				}
			});

			TextView textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "設定");
			textTitle.setGravity(Gravity.CENTER);
			// The 120 after the rules equals the back button's width, which places the title
			// beside the button instead of over it.
			main.addView(
					textTitle,
					mTA.mSr.mUI.mLayout.relParam(
							LayoutParams.WRAP_CONTENT,
							106,
							new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
									RelativeLayout.ALIGN_PARENT_TOP }, 120, 0, 0, 0));

			View headerLine = new View(this);
			headerLine.setId(mTA.mSr.id++);
			headerLine.setBackgroundColor(0xFFFFFFFF);
			main.addView(
					headerLine,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, btnBack.getId() }, 38, 0, 38,
							0));
			
			// Shows the stored email when it is non-null and non-empty, and otherwise the generic
			// account label; getUserEmail() can be called up to three times here.
			String emailString = ((SpfHelper.getUserEmail()!=null) && (SpfHelper.getUserEmail().length() > 0))? SpfHelper.getUserEmail() : "帳戶" ;

			TextView textSubTitle = mTA.mSr.mUI.mTv.textInit(this, 26,
					0x99FFFFFF, StAsset.getInstance(this).mFontDSF,
					mTA.mSr.id++, emailString);
			textSubTitle.setMaxWidth(mTA.mSr.mResolK.szPDtoPXaxis(644));
			main.addView(
					textSubTitle,
					mTA.mSr.mUI.mLayout.relParam(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,
							new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
									RelativeLayout.BELOW,
									headerLine.getId() }, 38, 58, 0, 0));

			/*
			 * Action 1
			 */
			View line1 = new View(this);
			line1.setId(mTA.mSr.id++);
			line1.setBackgroundColor(0x4DFFFFFF);
			// Each divider sits 106 below the previous anchor, and each action row is 106 tall and
			// sits directly below its divider. Rows therefore fill the gap exactly: line1 is at
			// headerLine+106, textAction1 covers the next 106, and line2 is at line1+106.
			main.addView(
					line1,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, headerLine.getId() }, 38,
							106, 38, 0));

			textAction1 = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "變更密碼");
			// This label is fixed at creation; the click handler below checks login state again at
			// tap time.
			if(!SpfHelper.isLogin())
				textAction1.setText("註冊");
			textAction1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			main.addView(
					textAction1,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line1.getId() }, 38, 0, 38, 0));
			textAction1.setOnTouchListener(new AlphaChanger(0.5f));
			textAction1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!SpfHelper.isLogin()){
						// After a successful sign-up the screen closes. Password change passes no
						// listener, so the screen stays open afterwards.
						mSignInView.show(Constant.UserAction.SIGN_UP, null, new SignInView.OnActionSuccessListener() {
							
							@Override
							public void OnActionSuccess() {
								SettingsActivity.this.finish();
							}
						});
					}else{
						mSignInView.show(Constant.UserAction.CHANGE_PWD, null, null);
					}
				}
			});

			/*
			 * Action 2
			 */
			View line2 = new View(this);
			line2.setId(mTA.mSr.id++);
			line2.setBackgroundColor(0x4DFFFFFF);
			main.addView(
					line2,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line1.getId() }, 38, 106,
							38, 0));

			textAction2 = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "登出");
			if(!SpfHelper.isLogin())
				textAction2.setText("登入");
			textAction2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			main.addView(
					textAction2,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line2.getId() }, 38, 0, 38, 0));
			textAction2.setOnTouchListener(new AlphaChanger(0.5f));
			textAction2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!SpfHelper.isLogin()){
						mSignInView.show(Constant.UserAction.LOG_IN, null, new SignInView.OnActionSuccessListener() {
							
							@Override
							public void OnActionSuccess() {
								SettingsActivity.this.finish();
							}
						});
					}else{
						// A logged-in user logs out directly, with no confirmation step.
						logout();
					}
				}
			});

			View line3 = new View(this);
			line3.setId(mTA.mSr.id++);
			line3.setBackgroundColor(0x4DFFFFFF);
			main.addView(
					line3,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line2.getId() }, 38, 106,
							38, 0));

			TextView textSubTitle2 = mTA.mSr.mUI.mTv.textInit(this, 26,
					0x99FFFFFF, StAsset.getInstance(this).mFontDSF,
					mTA.mSr.id++, "幫助");
			main.addView(
					textSubTitle2,
					mTA.mSr.mUI.mLayout.relParam(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,
							new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
									RelativeLayout.BELOW,
									line3.getId() }, 38, 98, 0, 0));

			/*
			 * Action 3
			 */
			View line4 = new View(this);
			line4.setId(mTA.mSr.id++);
			line4.setBackgroundColor(0x4DFFFFFF);
			// The 146 offset, rather than 106, leaves room for the help subtitle, which sits 98
			// below line3.
			main.addView(
					line4,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line3.getId() }, 38, 146,
							38, 0));

			TextView textFeedback = mTA.mSr.mUI.mTv.textInit(this, 34,
					0xFFFFFFFF, StAsset.getInstance(this).mFontDSF,
					mTA.mSr.id++, "意見回饋");
			textFeedback.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			main.addView(
					textFeedback,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line4.getId() }, 38, 0, 38, 0));
			textFeedback.setOnTouchListener(new AlphaChanger(0.5f));
			textFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("textChagePwd", "logout yo~");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:support@mail.example"));
					// ACTION_SENDTO with a mailto URI reaches only apps that handle mail. When
					// none is installed, the exception is caught and the address is shown in a
					// dialog instead.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No email app is installed.
						alert = new MyDialog(SettingsActivity.this, null, "意見回饋", "找不到可以寄信的 App，請寄信至 support@mail.example", "好", null);
						alert.show();
					}
				}
			});

			/*
			 * Action 4
			 */
			View line7 = new View(this);
			line7.setId(mTA.mSr.id++);
			line7.setBackgroundColor(0x4DFFFFFF);
			main.addView(
					line7,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line4.getId() }, 38, 106,
							38, 0));

			TextView textShare = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
					"介紹 Tiniroom 給朋友");
			textShare.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			main.addView(
					textShare,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line7.getId() }, 38, 0, 38, 0));
			textShare.setOnTouchListener(new AlphaChanger(0.5f));
			textShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String shareBody = getString(R.string.tiniroom_share_desc);
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareBody);
					// The chooser lets the user pick any app that accepts plain text, using the
					// title given here.
					startActivity(Intent.createChooser(sharingIntent, "透過下列 App 來分享"));
				}
			});

			/*
			 * Action 5
			 */
			View line5 = new View(this);
			line5.setId(mTA.mSr.id++);
			line5.setBackgroundColor(0x4DFFFFFF);
			main.addView(
					line5,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line7.getId() }, 38, 106,
							38, 0));

			TextView textTerm = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF,
					StAsset.getInstance(this).mFontDSF, mTA.mSr.id++,
					"應用程式使用條款");
			textTerm.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			main.addView(
					textTerm,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106, new int[] {
							RelativeLayout.ALIGN_PARENT_LEFT,
							RelativeLayout.BELOW, line5.getId() }, 38, 0, 38, 0));
			textTerm.setOnTouchListener(new AlphaChanger(0.5f));
			textTerm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SettingsActivity.this, TermActivity.class);
					startActivity(intent);
					// The slide-in from the right pairs with the fade-in and slide-out-right that
					// onBackPressed uses when returning.
					overridePendingTransition(R.anim.slide_in_right,
							android.R.anim.fade_out);
				}
			});

			/*
			 * Action 6
			 */
			View line6 = new View(this);
			line6.setId(mTA.mSr.id++);
			line6.setBackgroundColor(0x4DFFFFFF);
			main.addView(
					line6,
					mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
							RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.BELOW, line5.getId() }, 38, 106,
							38, 0));

			{
				/*
				 * footer
				 */

				ImageView imgFooter = new ImageView(this);
				imgFooter.setImageResource(R.drawable.powered);

				// The footer has no id because no other view is placed relative to it.
				main.addView(
						imgFooter,
						mTA.mSr.mUI.mLayout.relParam(160, 74, new int[] {
								RelativeLayout.CENTER_HORIZONTAL,
								RelativeLayout.BELOW, line6.getId() }, 0, 38, 0,
								0));
				imgFooter.setOnTouchListener(new AlphaChanger(0.5f));
				imgFooter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lightspeedmbs.com/"));
						startActivity(i);                
					}
				});
			}

		}

		{
			//sign-in layout
			mSignInView = new SignInView(this);
			// Added last and sized MATCH_PARENT, so it is drawn above every row and covers them
			// while shown.
			main.addView(mSignInView, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,null));
		}

		// Called only after the whole view tree is built, so every BELOW anchor id already exists.
		setContentView(main);
	}

	private void logout() {
		// Sends an empty id to AnPushHelper.updateAnid, and only clears local state once that call
		// reports success.
		AnPushHelper.updateAnid(SettingsActivity.this, "", new AnPushHelper.AnSocialCallback() {

			@Override
			public void OnSuccess() {
				// Clears the stored user, marks MainActivity for a full refresh and empties its
				// pinned list, the like set, the inbox refresh time and the marked rooms, so
				// nothing from the old account remains.
				SpfHelper.clearUserId();
				MainActivity.needRefresh = Constant.RefreshType.ALL;
				MainActivity.pinnedRoomList.clear();
				mTA.likeSet.clear();
				InboxHelper.clearInboxRefreshTime();
				mTA.markedRoom.clear();
				alert = new MyDialog(SettingsActivity.this, null, "登出成功 ", "您剛剛已經成功登出 Tiniroom", "好", null);
				alert.show();
				// The dismiss listener is set after show(), but it still fires whenever the dialog
				// closes; it finishes the screen so the stale logged-in labels are not seen.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SettingsActivity.this.finish();
					}
				});

			}

			@Override
			public void OnFailure() {
				// On failure no local state is cleared, so the user stays logged in and can try
				// again.
				alert = new MyDialog(SettingsActivity.this, null, "登出失敗 ", "可能是網路出了點問題，現在無法正常登出，請稍後再試一次", "好", null);
				alert.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While the sign-in overlay is visible, back only hides it; the activity stays open.
		if(mSignInView.isShown())
			mSignInView.hide();
		else {
			super.onBackPressed();
			// Must run after super.onBackPressed() finishes the activity, so that it replaces the
			// default exit transition.
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.slide_out_right);
		}
	}
}
