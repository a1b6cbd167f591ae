/*
 * Home screen that stacks three room menus in a scroll view: default rooms, public rooms and the
 * user's own rooms. Around them sit create, invite and settings buttons, a tips layer, a no-data
 * overlay with a retry button, and a sign-in view. Loading goes through refreshData. On the first
 * call it looks up the getting-started circle and its wall, then fetchAllData fetches page 1 of
 * whichever menus the static needRefresh flag selects, plus the pinned rooms. Pinned circle and
 * wall data are fetched on background threads and merged back on the UI thread. onResume decides
 * whether to reload, using needRefresh and a 15-minute age check, and a push payload in the
 * launching intent opens the matching room directly.
 */
package co.vallemex.tiniroom.activity;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.MyScrollView;
import co.vallemex.tiniroom.view.RoomMenu;
import co.vallemex.tiniroom.view.SignInView;
import co.vallemex.tiniroom.view.ViewTipsLayer;

import com.appsee.Appsee;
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
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	// Layout class
	private StResol mSr;
	/**
	 * Application object. Its mAct field points at this activity only between onResume and
	 * onPause, and it also holds the social and IM clients and the set of marked room ids.
	 */
	private TiniroomApplication mTA;
	//
	public RoomMenu privateRoomMenu;
	public RoomMenu publicRoomMenu;
	public RoomMenu defaultRoomMenu;

	/**
	 * noDataWindows is a full-screen overlay, hidden until a fetch fails; noDataBox centres its
	 * icon, message and retry button inside it.
	 */
	private RelativeLayout noDataBox;
	private RelativeLayout noDataWindows;

	// 對話視窗
	public MyDialog dialogAlert;

	// layout
	private int roomViewHeight = 360;
	/**
	 * Negative offset passed to relParamX for the public and private menus, which are each placed
	 * below the menu above them.
	 */
	private int divider = -60;

	/**
	 * Set by the first back press and cleared 2000 ms later; a second press while it is true
	 * exits.
	 */
	private boolean doubleBackToExistPressedOnce = false;

	private ImageView btnCreate;
	private ImageView btnSetting;
	private SignInView mSignInView;
	private ViewTipsLayer mTipsView;

	private static final int pageSize = 10;

	/**
	 * Shared refresh selector holding a Constant.RefreshType value. onResume reloads whenever it
	 * is not NO_NEED, and fetchAllData resets it to NO_NEED after starting its fetches.
	 */
	public static int needRefresh;

	/**
	 * Static, so it outlives the activity instance. onCreate replaces it with an empty list, and
	 * getPinnedCircle and getPinnedWall update the Room objects inside it in place.
	 */
	public static ArrayList<Room> pinnedRoomList;
	/**
	 * Cached for the process once queryGettingStartedCircle succeeds. After that, refreshData
	 * skips the lookup, and the private menu appends this room after each of its fetches.
	 */
	public static Room gettingStartedRoom;

	/**
	 * 15 * 60 * 1000 = 900000 ms. Because lastTimeRefresh starts at 0, the first onResume always
	 * sees an age far above this and forces a full refresh.
	 */
	private final Long refrshRate = 15 * 60 * 1000L;
	private Long lastTimeRefresh = 0L;

	public LoadingDialog mLd;

	/**
	 * Builds the whole view tree in code, sets it as the content view, registers for push and then
	 * handles any push payload in the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Appsee.start(getString(R.string.appsee_key));

		// Forces a full load on the first onResume, which runs after onCreate.
		needRefresh = Constant.RefreshType.ALL;

		// Layout init
		mSr = StResol.getInstance(this);

		mTA = (TiniroomApplication) getApplicationContext();

		pinnedRoomList = new ArrayList<Room>();
		// Dialog
		mLd = new LoadingDialog(MainActivity.this);

		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF303949);

		MyScrollView scroll = new MyScrollView(this);

		View topMargin = new View(this);
		topMargin.setId(mTA.mSr.id++);
		main.addView(topMargin,
				mSr.mUI.mLayout.relParam(
						RelativeLayout.LayoutParams.MATCH_PARENT, 8, null));

		main.addView(scroll, mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, new int[] {
						RelativeLayout.BELOW, topMargin.getId() }));

		RelativeLayout roomMenuView = new RelativeLayout(this);
		// Fixed-height container that holds all three menus and is what the scroll view scrolls.
		scroll.addView(roomMenuView, mSr.mUI.mLayout.relParam(
				RelativeLayout.LayoutParams.MATCH_PARENT, 938, null));

		// default circles
		defaultRoomMenu = new RoomMenu(this);
		defaultRoomMenu.setId(mSr.id++);
		roomMenuView.addView(defaultRoomMenu, mSr.mUI.mLayout
				.relParamX(RelativeLayout.LayoutParams.MATCH_PARENT,
						roomViewHeight, new int[] {
								RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.CENTER_HORIZONTAL }, new int[4]));
		defaultRoomMenu.setOnFetchFinishListener(new RoomMenu.onFetchFinishListener() {

			@Override
			public void onFetchFinish(boolean isSuccess) {
				Log.e("defaultRoomMenu.onFetchFinish", "isSuccess: "
						+ isSuccess);
				// A failed fetch of any of the three menus shows the same no-data overlay.
				if (!isSuccess) {
					showNoDataWindows();
				} else {
					// The tips layer is given dataList.get(1), so at least two rooms are needed.
					// The 300 ms delay posts the tip after this callback returns. A tip shows only
					// when the stored step is neither -1 nor 3 or above, that is for steps 0, 1 or
					// 2.
					if (defaultRoomMenu.dataList.size() >= 2) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {

								if (SpfHelper.getTipStep() != -1
										&& SpfHelper.getTipStep() < 3) {
									mTipsView
											.setDefaultRoom(defaultRoomMenu.dataList
													.get(1));
									mTipsView.show(SpfHelper.getTipStep());
								}
							}
						}, 300);
					}
				}
			}
		});
		defaultRoomMenu.setOnLoadmoreClick(new RoomMenu.onLoadMoreClickListener() {

			@Override
			public void onLoadMoreClick() {
				// Load more asks for the page after the current one, e.g. page 2 while page 1 is
				// showing.
				int cPage = defaultRoomMenu.getCurrentPage();
				defaultRoomMenu.fetchDefaultCircle(++cPage);
			}
		});

		// public circles
		publicRoomMenu = new RoomMenu(this);
		publicRoomMenu.setAlignCenter(true);
		publicRoomMenu.setId(mSr.id++);
		roomMenuView.addView(publicRoomMenu, mSr.mUI.mLayout
				.relParamX(RelativeLayout.LayoutParams.MATCH_PARENT,
						roomViewHeight, new int[] {
								RelativeLayout.BELOW,
								defaultRoomMenu.getId(),
								RelativeLayout.CENTER_HORIZONTAL }, new int[] {
								0, divider, 0, 0 }));
		publicRoomMenu.setOnFetchFinishListener(new RoomMenu.onFetchFinishListener() {

			@Override
			public void onFetchFinish(boolean isSuccess) {
				Log.e("publicRoomMenu.onFetchFinish", "isSuccess: " + isSuccess);
				if (!isSuccess) {
					showNoDataWindows();
				}
			}
		});
		publicRoomMenu.setOnLoadmoreClick(new RoomMenu.onLoadMoreClickListener() {

			@Override
			public void onLoadMoreClick() {
				int cPage = publicRoomMenu.getCurrentPage();
				publicRoomMenu.fetchPublicCircle(++cPage);
			}
		});

		// user's own circles
		privateRoomMenu = new RoomMenu(this);
		privateRoomMenu.setJoinWhenEnter(false);
		privateRoomMenu.setId(mSr.id++);
		roomMenuView.addView(privateRoomMenu, mSr.mUI.mLayout
				.relParamX(RelativeLayout.LayoutParams.MATCH_PARENT,
						roomViewHeight, new int[] { RelativeLayout.BELOW,
								publicRoomMenu.getId(),
								RelativeLayout.CENTER_HORIZONTAL }, new int[] {
								0, divider, 0, 0 }));
		privateRoomMenu.setOnFetchFinishListener(new RoomMenu.onFetchFinishListener() {

			@Override
			public void onFetchFinish(boolean isSuccess) {
				Log.e("privateRoomMenu.onFetchFinish", "isSuccess: " + isSuccess);
				
				// The getting-started room is appended before the success check, so it is added on
				// failure too, and it always lands after the fetched rooms.
				if (gettingStartedRoom != null) {
					privateRoomMenu.dataList.add(gettingStartedRoom);
				}

				if (!isSuccess) {
					showNoDataWindows();
				} else {
					// check if joint group or received push message
					showBadgeOnRoom();
					privateRoomMenu.updatePinnedRoom(pinnedRoomList);
					Log.e("privateRoomMenu.dataList.size()", ""
							+ privateRoomMenu.dataList.size());
					Log.e("SpfHelper.getTipStep()", ""
							+ SpfHelper.getTipStep());
					// With four or more rooms, step 3 is shown directly; any other step goes
					// through showTipThreeAfterTwo.
					if (privateRoomMenu.dataList.size() >= 4) {
						// 再次回到new room的時後再present
						if (SpfHelper.getTipStep() == 3) {
							mTipsView.show(SpfHelper.getTipStep());
						} else {
							mTipsView.showTipThreeAfterTwo();
						}
					}
				}
			}
		});
		privateRoomMenu.setOnLoadmoreClick(new RoomMenu.onLoadMoreClickListener() {

			@Override
			public void onLoadMoreClick() {
				int cPage = privateRoomMenu.getCurrentPage();
				privateRoomMenu.fetchUserCircle(++cPage);
			}
		});
		privateRoomMenu.listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// Only NORMAL and LAST entries can be left, and never the getting-started
						// room; long-pressing any other entry does nothing.
						if ((privateRoomMenu.dataList.get(position)
								.getRoomViewType() == Constant.RoomViewType.NORMAL || privateRoomMenu.dataList
								.get(position).getRoomViewType() == Constant.RoomViewType.LAST)
								&& !privateRoomMenu.dataList.get(position)
										.getRoomType()
										.equals("_GETTING_STARTED_")) {
							dialogAlert = new MyDialog(MainActivity.this, null,
									"離開房間",
									getLeavingMsg(privateRoomMenu.dataList.get(
											position).getRoomType()), "不要",
									"離開");
							dialogAlert
									.setOnGoBtnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// leaveRoom runs from the dismiss listener, so the
											// dialog is fully dismissed before leaving starts.
											// refreshData runs only once leaveRoom calls back.
											dialogAlert
													.setOnDismissListener(new DialogInterface.OnDismissListener() {

														@Override
														public void onDismiss(
																DialogInterface dialog) {
															privateRoomMenu
																	.leaveRoom(
																			position,
																			new Runnable() {
																				@Override
																				public void run() {
																					refreshData();
																				}
																			});

														}
													});
											dialogAlert.Mydismiss();
										}
									});

							// A fresh dialog is built on every long press; show is skipped if that
							// dialog is already showing.
							if (!dialogAlert.isShowing())
								dialogAlert.show();

						}
						// Returning false reports the long press as not consumed.
						return false;
					}

				});

		btnCreate = new ImageView(this);
		btnCreate.setImageResource(R.drawable.bu_add);
		main.addView(
				btnCreate,
				mSr.mUI.mLayout.relParam(130, 130, new int[] {
						RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.CENTER_HORIZONTAL }, new int[] { 0, 0,
						0, 26 }));
		// A tap runs a 300 ms grow to 1.2x and then a 300 ms shrink back. The button is disabled
		// from the start of the first animation until the end of the second, so repeated taps
		// cannot stack animations or open the next screen twice.
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// animation
				btnCreate.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								btnCreate.setEnabled(false);
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								btnCreate.animate().scaleX(1f).scaleY(1f)
										.setDuration(300)
										.setListener(new Animator.AnimatorListener() {

											@Override
											public void onAnimationStart(
													Animator animation) {

											}

											@Override
											public void onAnimationRepeat(
													Animator animation) {

											}

											@Override
											public void onAnimationEnd(
													Animator animation) {
												btnCreate.setEnabled(true);
												// Guests must finish the sign-up view first, and
												// CreateRoomActivity opens only from its success
												// callback. Logged-in users go straight there.
												if (!SpfHelper.isLogin()) {
													mSignInView
															.show(Constant.UserAction.SIGN_UP,
																	null,
																	new SignInView.OnActionSuccessListener() {

																		@Override
																		public void OnActionSuccess() {
																			Intent i = new Intent();
																			i.setClass(
																					MainActivity.this,
																					CreateRoomActivity.class);
																			startActivity(i);
																		}
																	});
												} else {
													Intent i = new Intent();
													i.setClass(
															MainActivity.this,
															CreateRoomActivity.class);
													startActivity(i);
												}
											}

											@Override
											public void onAnimationCancel(
													Animator animation) {

											}
										}).start();
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						}).start();
			}
		});

		ImageView btnInvite = new ImageView(this);
		btnInvite.setImageResource(R.drawable.bu_invite);
		btnInvite.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnInvite, mSr.mUI.mLayout.relParam(110, 110, new int[] {
				RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.ALIGN_PARENT_LEFT }));
		btnInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, QRScanActivity.class);
				startActivity(i);
			}
		});

		btnSetting = new ImageView(this);
		btnSetting.setImageResource(R.drawable.bu_setting);
		btnSetting.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(
				btnSetting,
				mSr.mUI.mLayout.relParam(110, 110, new int[] {
						RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.ALIGN_PARENT_RIGHT }));
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, SettingsActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
			}
		});
		// Views added later draw above earlier ones. The tips layer therefore covers the menus and
		// buttons, the no-data overlay covers the tips, and the sign-in view, added last, covers
		// everything.
		mTipsView = new ViewTipsLayer(MainActivity.this);

		main.addView(mTipsView,
				mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT, null));

		// 沒房間畫面
		noDataBox = new RelativeLayout(this);
		noDataWindows = new RelativeLayout(this);
		noDataWindows.setBackgroundColor(0xFF303949);

		noDataBox.setBackgroundColor(Color.TRANSPARENT);

		ImageView imgNoData = new ImageView(this);
		imgNoData.setId(mTA.mSr.id++);
		imgNoData.setImageResource(R.drawable.empty01);
		noDataBox.addView(
				imgNoData,
				mTA.mSr.mUI.mLayout.relParam(110, 110,
						new int[] { RelativeLayout.CENTER_HORIZONTAL,
								RelativeLayout.ALIGN_PARENT_TOP }));

		TextView textNoData = mTA.mSr.mUI.mTv.textInit(this, 30,
				0xB3FFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, "可能是網路出了點問題，現在無法正常載入房間，請再試一次");
		textNoData.setGravity(Gravity.CENTER_HORIZONTAL);

		noDataBox.addView(
				textNoData,
				mTA.mSr.mUI.mLayout.relParam(490,
						RelativeLayout.LayoutParams.WRAP_CONTENT, new int[] {
								RelativeLayout.CENTER_HORIZONTAL,
								RelativeLayout.BELOW, imgNoData.getId() },
								new int[] { 0, 20, 0, 0 }));
		noDataWindows.addView(
				noDataBox,
				mTA.mSr.mUI.mLayout.relParam(490,
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						new int[] { RelativeLayout.CENTER_IN_PARENT }, new int[4]));

		main.addView(noDataWindows, new ViewGroup.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Hidden until a menu fetch fails; fetchAllData and the retry button hide it again.
		noDataWindows.setVisibility(View.GONE);
		
		// Outlined button background: transparent fill, 2 px white stroke, and the same radius on
		// all four corners (eight values, an x and a y radius per corner).
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.TRANSPARENT); // Changes this drawbale to use a single
										// color instead of a gradient
		gd.setStroke(2, Color.WHITE);
		float corner = mSr.mResolK.szPDtoPC(43);
		gd.setCornerRadii(new float[] { corner, corner, corner, corner, corner,
				corner, corner, corner });

		TextView textRetry = mSr.mUI.mTv.textInit(this, 32, Color.WHITE,
				StAsset.getInstance(this).mFontDSF, mSr.id++, "重試");
		textRetry.setGravity(Gravity.CENTER);
		textRetry.setBackgroundDrawable(gd);

		noDataBox.addView(
				textRetry,
				mSr.mUI.mLayout.relParam(234, 86, new int[] {
						RelativeLayout.BELOW, textNoData.getId(),
						RelativeLayout.CENTER_HORIZONTAL }, new int[] { 0, 38, 0, 0 }));
		textRetry.setOnTouchListener(new AlphaChanger(0.5f));
		textRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry forces a full reload whatever needRefresh held before.
				noDataWindows.setVisibility(View.GONE);
				needRefresh = Constant.RefreshType.ALL;
				refreshData();
			}
		});

		mSignInView = new SignInView(this);
		main.addView(mSignInView,
				mSr.mUI.mLayout.relParam(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT, null));

		setContentView(main);
		// Push registration and the intent-extra check run only after the content view is set.
		AnPushHelper.register(this, null);
		checkBundle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the application's activity reference, so nothing reaches this activity through it
		// while it is paused.
		mTA.mAct = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mTA.mAct = this;
		// RoomHelper.sRoom is set by checkBundle before RoomActivity opens, and it is cleared on
		// every return here.
		RoomHelper.sRoom = null;
		// 時間差要不要刷新
		Calendar c = Calendar.getInstance();
		// Age of the last fetch in ms. Example: last refresh at T and resume at T + 20 minutes
		// gives 1200000 > 900000, so all topics are left and a full refresh is queued. At T + 10
		// minutes (600000), neither happens.
		Long period = c.getTimeInMillis() - lastTimeRefresh;
		Log.e("onResume" + refrshRate + "," + period,
				"" + period.compareTo(refrshRate));
		if (period.compareTo(refrshRate) > 0) {
			leaveAllTopic();
			needRefresh = Constant.RefreshType.ALL;
		}

		// Any refresh type other than NO_NEED reloads.
		if (needRefresh != Constant.RefreshType.NO_NEED) {
			refreshData();
		}
		// Badges are applied on every resume, even without a reload, to the rooms already in the
		// private menu.
		showBadgeOnRoom();
	}

	/**
	 * The first call after the process starts resolves the getting-started room through
	 * queryGettingStartedCircle and getGettingStartedWall, whose callbacks end in fetchAllData on
	 * success or failure. Later calls go to fetchAllData directly.
	 */
	public void refreshData() {
		if (gettingStartedRoom == null) {
			queryGettingStartedCircle();
		} else {
			fetchAllData();
		}
	}

	/**
	 * Menu fetches are asynchronous; this method only starts them, then stamps lastTimeRefresh,
	 * resets needRefresh to NO_NEED and hides the overlay. A menu whose fetch later fails shows
	 * the overlay again. PUBLIC and DEFAULT start nothing but still reset the flag and the
	 * timestamp.
	 */
	private void fetchAllData() {
		switch (needRefresh) {
		case Constant.RefreshType.ALL:
			// refresh all circles
			publicRoomMenu.fetchPublicCircle(1);
			defaultRoomMenu.fetchDefaultCircle(1);
			privateRoomMenu.fetchUserCircle(1);
			getPinnedCircle();
			break;
		case Constant.RefreshType.PRIVATE_PUBLIC:
			// refresh public circle
			publicRoomMenu.fetchPublicCircle(1);
			privateRoomMenu.fetchUserCircle(1);
			getPinnedCircle();
			break;
		case Constant.RefreshType.PRIVATE_DEFAULT:
			// refresh default circle
			defaultRoomMenu.fetchDefaultCircle(1);
			privateRoomMenu.fetchUserCircle(1);
			getPinnedCircle();
			break;
		case Constant.RefreshType.PRIVATE:
			privateRoomMenu.fetchUserCircle(1);
			getPinnedCircle();
			break;
		case Constant.RefreshType.PUBLIC:
			break;
		case Constant.RefreshType.DEFAULT:
			break;
		}
		Calendar c = Calendar.getInstance();
		lastTimeRefresh = c.getTimeInMillis();
		needRefresh = Constant.RefreshType.NO_NEED;
		noDataWindows.setVisibility(View.GONE);
	}

	/**
	 * The _PRIVATE_ type gets a warning that returning needs a QR code scan; every other type gets
	 * a plain confirmation.
	 */
	private String getLeavingMsg(String type) {
		if (type.equals("_PRIVATE_")) {
			return "您必須透過掃描QRcode再次回到房間，確定要離開嗎？";
		} else {
			return "您確定要離開此房間嗎？";
		}
	}

	/**
	 * Queries circles whose custom field value is _GETTING_STARTED_ and keeps the first result.
	 */
	private void queryGettingStartedCircle() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("value", "_GETTING_STARTED_");
		params.put("custom_fields", custom_fields);
		// Loading dialogs are shown only for menus that are still empty, so menus already listing
		// rooms keep them without the dialog.
		if (privateRoomMenu.dataList.size() == 0) {
			privateRoomMenu.mLd.myShow();
		}
		if (publicRoomMenu.dataList.size() == 0) {
			publicRoomMenu.mLd.myShow();
		}
		if (defaultRoomMenu.dataList.size() == 0) {
			defaultRoomMenu.mLd.myShow();
		}
		try {
			mTA.ansocial.sendRequest("circles/query.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {

						@Override
						public void onSuccess(JSONObject arg0) {
							try {
								// getJSONObject(0) throws JSONException on an empty circle list,
								// and that path goes on to fetchAllData without caching a room.
								JSONObject circle_json = arg0
										.getJSONObject("response")
										.getJSONArray("circles").getJSONObject(0);
								Room room = new Room();
								room.setCircleData(circle_json);
								gettingStartedRoom = room;
								// set wall for getting started wall
								getGettingStartedWall();

							} catch (JSONException e) {
								e.printStackTrace();
								fetchAllData();
							}
						}

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("queryGettingStartedCircle.onFailure",
									arg0.toString());
							Log.e("neddRefresh", "" + needRefresh);
							// On failure the refresh is widened to ALL before fetching.
							needRefresh = Constant.RefreshType.ALL;
							fetchAllData();
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	private void getGettingStartedWall() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The wall lookup needs the wall id from the circle data just parsed, so it can only
		// follow queryGettingStartedCircle's success.
		params.put("wall_ids", gettingStartedRoom.getWallId());
		try {
			mTA.ansocial.sendRequest("walls/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {

						@Override
						public void onSuccess(JSONObject arg0) {
							try {
								JSONObject wall_json = arg0
										.getJSONObject("response")
										.getJSONArray("walls").getJSONObject(0);
								gettingStartedRoom.setWallData(wall_json);
								// Both outcomes continue to fetchAllData; on failure the room
								// keeps only its circle data.
								fetchAllData();
							} catch (JSONException e) {
								e.printStackTrace();
								fetchAllData();
							}
						}

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("getGettingStartedWall.onFailure",
									arg0.toString());

							fetchAllData();
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no rooms are pinned.
	 */
	private void getPinnedCircle() {
		if (pinnedRoomList.size() != 0) {
			final Map<String, Object> params = new HashMap<String, Object>();
			String circle_ids = "";
			for (Room room : pinnedRoomList) {
				// Builds a comma-separated id list: ids a and b give "a,b,", which is trimmed to
				// "a,b" by dropping the last character.
				circle_ids += room.getCircleId() + ",";
			}
			if (circle_ids.length() > 0) {
				circle_ids = circle_ids.substring(0, circle_ids.length() - 1);
			}
			params.put("circle_ids", circle_ids);
			// The request is issued from a new thread, and results are moved back to the UI
			// thread, where pinnedRoomList and the menu are changed.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						mTA.ansocial.sendRequest("circles/get.json",
								AnSocialMethod.GET, params,
								new IAnSocialCallback() {

									@Override
									public void onSuccess(
											final JSONObject arg0) {
										MainActivity.this
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														JSONArray circleList;
														try {
															circleList = arg0
																	.getJSONObject(
																			"response")
																	.getJSONArray(
																			"circles");

															for (int i = 0; i < circleList
																	.length(); i++) {
																JSONObject circle_json = circleList
																		.getJSONObject(i);
																Room room = new Room();
																room.setCircleData(circle_json);
																// Matches each returned circle to a pinned room by
																// circle id, updates that existing Room in place and
																// sets it to NORMAL; returned circles with no match
																// are ignored.
																for (int j = 0; j < pinnedRoomList
																		.size(); j++) {
																	if (pinnedRoomList
																			.get(j)
																			.getCircleId()
																			.equals(room.getCircleId())) {
																		pinnedRoomList
																				.get(j)
																				.setCircleData(
																						circle_json);
																		pinnedRoomList
																				.get(j)
																				.setViewType(Constant.RoomViewType.NORMAL);
																		break;
																	}
																}

															}
															// After the merge, the wall request is started,
															// using the wall ids from the circle data just set.
															for (int j = 0; j < pinnedRoomList
																	.size(); j++) {
																Log.e("pinnedRoomList"
																		+ j,
																		pinnedRoomList
																				.get(j)
																				.toString());
															}
															// set wall data for
															// pinned circle
															getPinnedWall();

														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
									}

									@Override
									public void onFailure(JSONObject arg0) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
											}
										});

									}
								});
					} catch (ArrownockException e) {
						Log.e("getPinnedCircle", e.getMessage());
					}
				}
			});

			t.start();
		}
	}

	/**
	 * Joins wall ids in the same trimmed comma-separated form as getPinnedCircle; each returned
	 * wall is matched to a pinned room by its id field.
	 */
	private void getPinnedWall() {
		final Map<String, Object> params = new HashMap<String, Object>();
		String wall_ids = "";
		for (Room room : pinnedRoomList) {
			wall_ids += room.getWallId() + ",";
		}
		if (wall_ids.length() > 0) {
			wall_ids = wall_ids.substring(0, wall_ids.length() - 1);
		}
		params.put("wall_ids", wall_ids);
		Log.e("getPinnedWall.params", params.toString());
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mTA.ansocial.sendRequest("walls/get.json",
							AnSocialMethod.GET, params, new IAnSocialCallback() {

								@Override
								public void onSuccess(final JSONObject arg0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											JSONArray wallList;
											try {
												wallList = arg0.getJSONObject(
														"response")
														.getJSONArray("walls");
												for (int i = 0; i < wallList
														.length(); i++) {
													JSONObject wall_json = wallList
															.getJSONObject(i);
													String wallId = wall_json
															.getString("id");
													for (int j = 0; j < pinnedRoomList
															.size(); j++) {
														if (pinnedRoomList
																.get(j)
																.getWallId()
																.equals(wallId)) {
															pinnedRoomList
																	.get(j)
																	.setWallData(
																			wall_json);

															break;
														}
													}

												}
												for (int j = 0; j < pinnedRoomList
														.size(); j++) {
													Log.e("pinnedRoomList" + j,
															pinnedRoomList
																	.get(j)
																	.toString());
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// Sits outside the try, so the menu is updated with
											// pinnedRoomList even if parsing stopped part way.
											privateRoomMenu
													.updatePinnedRoom(pinnedRoomList);
										}
									});
								}

								@Override
								public void onFailure(JSONObject arg0) {
									Log.e("getPinnedCircle.onFailure",
											arg0.toString());

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
										}
									});

								}
							});
				} catch (ArrownockException e) {
					Log.e("getPinnedCircle", e.getMessage());
				}
			}
		});

		t.start();
	}

	private void showNoDataWindows() {
		noDataWindows.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the IM client's callback with one that acts only on getTopicList, then connects
	 * with the stored client id and requests this client's topic list. The callback has to be set
	 * first so the list result reaches it. For each topic id returned, this client is removed from
	 * that topic.
	 */
	private void leaveAllTopic() {
		mTA.anIM.setCallback(new IAnIMCallback() {

			@Override
			public void addClientsToTopic(AnIMAddClientsCallbackData data) {

			}

			@Override
			public void bindAnPushService(
					AnIMBindAnPushServiceCallbackData data) {

			}

			@Override
			public void createTopic(AnIMCreateTopicCallbackData data) {

			}

			@Override
			public void getClientId(AnIMGetClientIdCallbackData data) {

			}

			@Override
			public void getClientsStatus(AnIMGetClientsStatusCallbackData data) {

			}

			@Override
			public void getSessionInfo(AnIMGetSessionInfoCallbackData data) {

			}

			@Override
			public void getTopicInfo(AnIMGetTopicInfoCallbackData data) {

			}

			@Override
			public void getTopicList(AnIMGetTopicListCallbackData data) {

				// An error only prints the stack trace, and no topic is left.
				if (data.isError()) {
					// Error handing
					data.getException().printStackTrace();

				} else {
					// One-element set holding this device's client id, reused for every topic.
					Set<String> clientIds = new HashSet<String>();
					clientIds.add(SpfHelper.getClientId());
					for (Object topic : data.getTopicList()) {
						JSONObject json = (JSONObject) topic;
						try {
							Log.e("getTopicList", json.getString("id"));
							if (json.getString("id") != null) {
								mTA.anIM.removeClientsFromTopic(
										json.getString("id"), clientIds);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ArrownockException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void messageSent(AnIMMessageSentCallbackData data) {

			}

			@Override
			public void receivedBinary(AnIMBinaryCallbackData data) {

			}

			@Override
			public void receivedMessage(AnIMMessageCallbackData data) {

			}

			@Override
			public void receivedNotice(AnIMNoticeCallbackData data) {

			}

			@Override
			public void receivedReadACK(AnIMReadACKCallbackData data) {

			}

			@Override
			public void receivedReceiveACK(AnIMReceiveACKCallbackData data) {

			}

			@Override
			public void receivedTopicBinary(AnIMTopicBinaryCallbackData data) {

			}

			@Override
			public void receivedTopicMessage(
					AnIMTopicMessageCallbackData data) {

			}

			@Override
			public void removeClientsFromTopic(
					AnIMRemoveClientsCallbackData data) {

			}

			@Override
			public void removeTopic(AnIMRemoveTopicCallbackData data) {

			}

			@Override
			public void statusUpdate(AnIMStatusUpdateCallbackData data) {

			}

			@Override
			public void unbindAnPushService(
					AnIMUnbindAnPushServiceCallbackData data) {

			}

			@Override
			public void updateTopic(AnIMUpdateTopicCallbackData data) {

			}

		});
		try {
			mTA.anIM.connect(SpfHelper.getClientId());
			mTA.anIM.getMyTopicList();
		} catch (ArrownockException e1) {
			e1.printStackTrace();
		}
	}

	private void checkBundle() {
		// Only launches that carry a pushPayload extra open a room.
		if (getIntent().hasExtra("pushPayload")) {
			final String pushPayload = getIntent().getStringExtra("pushPayload");
			try {
				// A malformed payload throws JSONException, which is caught below, and no room
				// opens.
				Push push = new Push(new JSONObject(pushPayload));
				Log.e("push.circleId", push.getCircleId());
				// 如果是在群組曾刪人
				if (!push.getType().equals("Remove_user")) {
					RoomHelper.getRoom(this, push.getCircleId(), false,
							new RoomHelper.GetRoomListener() {

								@Override
								public void onFailed(JSONObject json) {
									mLd.myHide();
									dialogAlert = new MyDialog(
											MainActivity.this,
											null,
											"現在沒有網路",
											"可能是網路出了點問題，現在無法正常瀏覽頁面 ，請稍後再試一次",
											"好", null);
									dialogAlert.show();
								}

								@Override
								public void onSuccess(Room room) {

									RoomHelper.sRoom = room;
									Bundle b = new Bundle();
									b.putString("pushPayload", pushPayload);
									Intent i = new Intent();
									i.setClass(MainActivity.this,
											RoomActivity.class);
									i.putExtras(b);
									startActivity(i);
								}
							});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void showBadgeOnRoom() {
		// markedRoom holds circle ids. For each one, the first NORMAL or LAST room with that id in
		// the private list is marked; remove followed by add at the same index replaces the entry
		// without moving it, and the adapter redraws. Ids with no matching room are skipped.
		if (mTA.markedRoom != null && mTA.markedRoom.size() > 0) {
			Iterator<String> it = mTA.markedRoom.iterator();
			while (it.hasNext()) {
				String roomString = it.next();
				for (int j = 0; j < privateRoomMenu.dataList.size(); j++) {
					Room room = privateRoomMenu.dataList.get(j);
					if (room.getRoomViewType() == Constant.RoomViewType.NORMAL
							|| room.getRoomViewType() == Constant.RoomViewType.LAST) {
						if (room.getCircleId().equals(roomString)) {
							room.setMarked(true);
							privateRoomMenu.dataList.remove(j);
							privateRoomMenu.dataList.add(j, room);
							privateRoomMenu.listAdapter.notifyDataSetChanged();
							Log.e("showBadgeOnRoom", room.getName() + "來自這間的訊息");
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open sign-in view takes the back press and closes.
		if (mSignInView.isShown()) {
			mSignInView.hide();
		} else {
			final Handler h = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					doubleBackToExistPressedOnce = false;
				}
			};
			// The first press shows a toast and opens a 2000 ms window; a second press inside it
			// calls super.onBackPressed. Example: presses 1.5 s apart exit, while presses 3 s
			// apart each just show the toast.
			if (!doubleBackToExistPressedOnce) {
				doubleBackToExistPressedOnce = true;
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				h.postDelayed(r, 2000);
			} else {
				h.removeCallbacks(r);
				super.onBackPressed();
			}
		}
	}
}
