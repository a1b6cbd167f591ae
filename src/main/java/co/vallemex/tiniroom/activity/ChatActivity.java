/*
 * Builds a room chat screen in code, joins the room's IM topic while the screen is in front, pages
 * through the topic history 30 messages at a time, and sends and receives topic messages. onCreate
 * builds the views and installs the IM callback through initAnIM. onResume joins the topic, and a
 * successful join loads the newest page; scrolling to the top then asks for older pages, keyed by
 * the oldest message's sent date. dataMsg is the adapter's backing list, msgSet holds every
 * message id already listed or sent, and msgFailed keeps failed sends pinned below all other rows.
 * Sending needs a nickname stored for the room's wall id; without one, checkNickname and
 * updateNickname check the typed name against the circle's stored names and save it before the
 * message goes out.
 */
package co.vallemex.tiniroom.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.adapter.ChatMsgListAdapter;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.ChatMessage;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.im.AnIMMessage;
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
import com.arrownock.im.callback.IAnIMHistoryCallback;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

	private TiniroomApplication mTA;
	/**
	 * Backing list shared with ChatMsgListAdapter; sorted by sent date after each history page,
	 * changed on the UI thread and followed by notifyDataSetChanged.
	 */
	private ArrayList<ChatMessage> dataMsg;

	/**
	 * Ids of messages already listed or sent by this screen; checkDuplication records an id the
	 * first time it sees it, so a message arriving both as history and as a live event is listed
	 * once.
	 */
	private Set<String> msgSet;

	private EditText etComment;
	private EditText etNickname;
	private RelativeLayout etBox;

	private ImageView imgSend;

	private ChatMsgListAdapter mAdapter;
	private ListView listComment;

	/**
	 * Messages whose send was reported as failed (status 2); refreshListView moves these to the
	 * end of dataMsg every time it runs.
	 */
	private ArrayList<ChatMessage> msgFailed;
	private MyDialog dialogAlert;
	private LoadingDialog mLd;
	/**
	 * True while the first visible list position is 0, which is the header row whenever the header
	 * is attached.
	 */
	private boolean isListViewScrollTop = false;
	/**
	 * Set once a page comes back empty or the whole list holds fewer than 30 messages; it stops
	 * further load-more requests and keeps the header hidden.
	 */
	private boolean noMoreHistoy = false;
	/**
	 * Number of load-more requests made so far; resortHistory multiplies it by the page size of 30
	 * to restore the list position.
	 */
	private int loadmoreCount = 0;

	/**
	 * Start timestamps of history requests still awaiting an answer; a response is applied only if
	 * its timestamp is still here, and applying it removes the entry, so two responses for one
	 * timestamp are merged once.
	 */
	private Set<Long> requestSet;

	/**
	 * Header row holding a spinner, shown at the top of the list while older history may still
	 * exist.
	 */
	private RelativeLayout header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object holds the shared IM and social clients, the image loader and the
		// layout helpers used throughout.
		mTA = (TiniroomApplication) getApplicationContext();
		mLd = new LoadingDialog(ChatActivity.this);
		msgSet = new HashSet<String>();
		requestSet = new HashSet<Long>();
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(Color.BLACK);

		ImageView imgBackground = new ImageView(this);
		imgBackground.setScaleType(ScaleType.CENTER_CROP);
		main.addView(imgBackground, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The room's cover photo is loaded into the full-screen background; the colour mask added
		// next is drawn above it.
		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(),
				imgBackground, null);

		View colorMask = new View(this);
		main.addView(colorMask, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Alpha is (int) (0.86f * 255) = 219, so the room colour covers most of the cover photo.
		colorMask.setBackgroundColor(Color.argb(
				(int) (0.86f * 255),
				Color.red(RoomHelper.sRoom.getColor()),
				Color.green(RoomHelper.sRoom.getColor()),
				Color.blue(RoomHelper.sRoom.getColor())));

		ImageView btnBack = new ImageView(this);
		// Each mTA.mSr.id++ hands out a fresh view id, which the RelativeLayout rules later in
		// onCreate (BELOW, ABOVE) need to refer to sibling views.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(60 * 2, 53 * 2,
				new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.ALIGN_PARENT_TOP }));
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatActivity.this.onBackPressed();
			}
		});

		TextView textTitle = mTA.mSr.mUI.mTv.textInit(
				this,
				34,
				Color.WHITE,
				StAsset.getInstance(ChatActivity.this).mFontDSF,
				mTA.mSr.id++,
				RoomHelper.sRoom.getName()
						+ getString(R.string.chat_room));
		textTitle.setSingleLine();
		textTitle.setEllipsize(TruncateAt.END);
		textTitle.setGravity(Gravity.CENTER);
		// The left margin of 60 * 2 equals the back button's width, so the title starts just to
		// the right of it.
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(
				LayoutParams.WRAP_CONTENT, 53 * 2, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 60 * 2,
						0, 19 * 2, 0 }));

		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(Color.WHITE);
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(
				LayoutParams.MATCH_PARENT, 2, new int[] {
						RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, btnBack.getId() }, new int[] {
						19 * 2, 0, 19 * 2, 0 }));

		header = new RelativeLayout(ChatActivity.this);
		// A list header needs AbsListView.LayoutParams rather than the generic ViewGroup ones.
		header.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, mTA.mSr.mResolK.szPDtoPC(50 * 2)));
		ProgressBar mPb = new ProgressBar(ChatActivity.this);
		header.addView(mPb, mTA.mSr.mUI.mLayout.relParam(30 * 2, 30 * 2,
				new int[] { RelativeLayout.ALIGN_PARENT_TOP,
						RelativeLayout.CENTER_HORIZONTAL }, new int[] { 0,
						14 * 2, 0, 0 }));
		// Stays hidden until onScroll sees at least 30 messages with more history still possible.
		header.setVisibility(View.GONE);

		listComment = new ListView(this);

		dataMsg = new ArrayList<ChatMessage>();
		msgFailed = new ArrayList<ChatMessage>();

		listComment.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listComment.setDividerHeight(0);
		// The 63 * 2 bottom margin keeps the last rows clear of the input row drawn at the bottom.
		main.addView(listComment, mTA.mSr.mUI.mLayout.relParam(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				new int[] { RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, headerLine.getId() }, new int[] {
						0, 0, 0, 63 * 2 }));
		listComment.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load-more fires only when scrolling settles at the top of a non-empty list;
				// dataMsg.get(0) is the oldest message because resortHistory sorts by sent date.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// 判斷滾動到頂部
					if (isListViewScrollTop && dataMsg.size() != 0) {
						if (!noMoreHistoy) {
							Log.e("onScrollStateChanged", "loadmore");
							getTopicHistory(dataMsg.get(0).getSentDate());
						} else {
							Log.e("onScrollStateChanged", "noMore");
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstVisibleItem counts the header, so this is true as soon as the header row
				// or, without a header, the first message is at the top.
				isListViewScrollTop = (firstVisibleItem == 0) ? true : false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Re-attaches the header after resortHistory or an empty page removed it,
						// but only while the list holds a full page or more and history is not
						// exhausted.
						if (dataMsg.size() >= 30 && !noMoreHistoy) {
							header.setVisibility(View.VISIBLE);
							if (listComment.getHeaderViewsCount() == 0) {
								listComment.addHeaderView(header);
							}
						}
					}
				});
			}
		});
		mAdapter = new ChatMsgListAdapter(ChatActivity.this, dataMsg,
				RoomHelper.sRoom.getColor());
		// Adding the header before setAdapter lets the ListView wrap the adapter for header
		// support; some older platform versions reject adding it afterwards.
		listComment.addHeaderView(header);
		listComment.setAdapter(mAdapter);

		GradientDrawable gd = new GradientDrawable();// 创建drawable
		gd.setColor(Color.WHITE);
		float c = mTA.mSr.mResolK.szPDtoPC(42);
		// Eight values set the x and y radii for each of the four corners, giving fully rounded
		// ends of radius c.
		gd.setCornerRadii(new float[] { c, c, c, c, c, c, c, c });
		etBox = new RelativeLayout(ChatActivity.this);
		etBox.setFocusable(true);
		etBox.setFocusableInTouchMode(true);
		etBox.setId(mTA.mSr.id++);
		etBox.setPadding(0, 0, 0, 0);
		// The same GradientDrawable instance gd is also set on etComment and etNickname below.
		etBox.setBackgroundDrawable(gd);

		etComment = new EditText(this, mTA.getEdittextAttr());
		etComment.setHint(getString(R.string.et_comment_hint));
		etComment.setMaxLines(4);
		etComment.setTextColor(0xff919191);
		etComment.setTypeface(StAsset.getInstance(this).mFontDSF);
		etComment.setId(mTA.mSr.id++);
		etComment.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mTA.mSr.mResolK.szPDtoPC(17 * 2));
		etComment.setHintTextColor(0x80919191);
		// The right padding of 173 is much larger than the left so typed text stays clear of the
		// send button drawn over the box's right end.
		etComment.setPadding(mTA.mSr.mResolK.szPDtoPC(43),
				mTA.mSr.mResolK.szPDtoPC(21),
				mTA.mSr.mResolK.szPDtoPC(173),
				mTA.mSr.mResolK.szPDtoPC(21));
		etComment.setBackgroundDrawable(gd);// 设置背景
		etBox.addView(etComment, mTA.mSr.mUI.mLayout.relParam(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.CENTER_VERTICAL }, new int[] { 0, 0, 0,
						0 }));

		main.addView(etBox, mTA.mSr.mUI.mLayout.relParam(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.CENTER_HORIZONTAL }, new int[] { 10 * 2,
						10 * 2, 10 * 2, 10 * 2 }));
		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button is enabled only for text with at least one non-space character;
				// alpha 77 out of 255 shows it greyed out.
				if (etComment.getText().toString().trim().length() > 0) {
					imgSend.setEnabled(true);
					imgSend.setAlpha(255);
				} else {
					imgSend.setEnabled(false);
					imgSend.setAlpha(77);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// imgSend is assigned after the text watcher is registered; the watcher only reads it once
		// the user types, after onCreate has finished.
		imgSend = new ImageView(this);
		imgSend.setImageResource(R.drawable.bu_comment_send);
		imgSend.setEnabled(false);
		imgSend.setAlpha(77);
		main.addView(imgSend, mTA.mSr.mUI.mLayout.relParam(55 * 2, 43 * 2,
				new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.ALIGN_PARENT_RIGHT }, new int[] { 0, 0,
						10 * 2, 10 * 2 }));
		imgSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 鎖按鈕
				imgSend.setEnabled(false);
				imgSend.setAlpha(77);
				boolean IsMessageExist = (etComment.getText().toString() != null)
						& (etComment.getText().toString().length() > 0);
				// Three cases: a nickname is already stored for this wall, so send at once; none
				// is stored and none is typed, so prompt and show the nickname field; or one is
				// typed, so checkNickname verifies it before sending.
				if (IsMessageExist) {
					// 检查是否已存有昵称
					if (SpfHelper.getNickname(RoomHelper.sRoom.getWallId()) != null
							&& SpfHelper.getNickname(RoomHelper.sRoom
									.getWallId()).length() != 0) {
						sendMsg(etComment.getText().toString());
					} else if (etNickname.getText().toString().length() == 0) {
						dialogAlert = new MyDialog(ChatActivity.this,
								RoomHelper.sRoom.getColor(),
								getString(R.string.enter_nickname),
								getString(R.string.enter_nickname_description),
								getString(R.string.ok), null);
						dialogAlert
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										etNickname.setVisibility(View.VISIBLE);
										etNickname.requestFocus();
										// Posting the keyboard request lets the focus change above
										// take effect before the soft input is shown.
										new Handler().post(new Runnable() {
											public void run() {
												InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(etNickname,
														InputMethodManager.SHOW_IMPLICIT);
											}
										});

									}
								});
						dialogAlert.show();
						// Re-enabled so the user can press send again after typing a nickname.
						imgSend.setEnabled(true);
						imgSend.setAlpha(255);
					} else {
						checkNickname(RoomHelper.sRoom.getCircleId(),
								etNickname.getText().toString());
					}
				}
			}
		});
		etNickname = new EditText(this, mTA.getEdittextAttr());
		etNickname.setTextColor(0xff808080);
		etNickname.setSingleLine();
		etNickname.setEllipsize(TruncateAt.END);
		etNickname.setTypeface(StAsset.getInstance(this).mFontDSF);
		etNickname.setId(mTA.mSr.id++);
		etNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mTA.mSr.mResolK.szPDtoPC(17 * 2));
		etNickname.setBackgroundDrawable(gd);
		etNickname.setHint(getString(R.string.pls_enter_nickname));
		etNickname.setPadding(
				mTA.mSr.mResolK.szPDtoPC(43),
				0,
				mTA.mSr.mResolK.szPDtoPC(43),
				0);
		etNickname.setHintTextColor(0x80808080);
		etNickname.setVisibility(View.GONE);
		main.addView(etNickname, mTA.mSr.mUI.mLayout.relParamX(
				LayoutParams.MATCH_PARENT, 43 * 2, new int[] {
						RelativeLayout.ABOVE, etBox.getId(),
						RelativeLayout.CENTER_HORIZONTAL }, new int[] {
						10 * 2, 10 * 2, 10 * 2, 0 }));

		setContentView(main);

		initAnIM();
		mLd.myShow();
	}

	public void checkNickname(String circleId, String name) {
		// Trims and collapses whitespace runs to one space, so "  Ann   Lee " is checked and
		// stored as "Ann Lee".
		final String nickname = name.trim().replaceAll("\\s+", " ");
		Log.e("checkNickname", nickname);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", circleId);
		try {
			// Fetches the circle so its custom field "nickname" can be read; that field holds a
			// JSON object, stored as a string, mapping user ids to nicknames.
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("checkNickname", arg0.toString());
							dialogAlert = new MyDialog(ChatActivity.this,
									RoomHelper.sRoom.getColor(),
									getString(R.string.send_msg_error),
									getString(R.string.send_msg_error_description),
									getString(R.string.ok), null);
							dialogAlert.show();
							imgSend.setEnabled(true);
							imgSend.setAlpha(255);
							etNickname.setVisibility(View.GONE);
						}

						@Override
						public void onSuccess(JSONObject arg0) {
							Log.e("checkNickname", arg0.toString());
							try {
								JSONObject nicknameJSON = new JSONObject();
								// Only the first circle in the response is read; a missing key or
								// an empty circles array throws JSONException and ends in the
								// error dialog below.
								if (arg0.getJSONObject("response")
										.getJSONArray("circles")
										.getJSONObject(0)
										.getJSONObject("customFields")
										.has("nickname")) {
									Log.e("checkNickname", "circle 上有存 nickname");

									// The nickname field is itself JSON text, so it is parsed
									// again into an object keyed by user id.
									nicknameJSON = new JSONObject(arg0
											.getJSONObject("response")
											.getJSONArray("circles")
											.getJSONObject(0)
											.getJSONObject("customFields")
											.getString("nickname"));

									@SuppressWarnings("unchecked")
									Iterator<String> iterator = nicknameJSON
											.keys();
									// Every stored name is compared with the new one; the first
									// match decides the outcome and returns, so no upload happens
									// when the name is already taken.
									while (iterator.hasNext()) {
										String id = iterator.next();
										String nkname = nicknameJSON
												.getString(id);
										Log.e(id, nkname);
										if (nickname.equals(nkname)) {
											Log.e("checkNickname", "有重複");

											// A match under the user's own id means the name is
											// already theirs, so it is saved locally and the
											// message is sent without an upload.
											if (id.equals(SpfHelper
													.getUserId())) {
												Log.e("checkNickname",
														"跟自己重複");
												SpfHelper.saveNickname(
														RoomHelper.sRoom
																.getWallId(),
														nickname);
												etNickname
														.setVisibility(View.GONE);
												sendMsg(etComment.getText()
														.toString());
											} else {
												Log.e("checkNickname",
														"跟別人重複");
												dialogAlert = new MyDialog(
														ChatActivity.this,
														RoomHelper.sRoom
																.getColor(),
														getString(R.string.nickname_duplicate),
														getString(R.string.nickname_duplicate_description),
														getString(R.string.ok),
														null);
												dialogAlert.show();
											}
											imgSend.setEnabled(true);
											imgSend.setAlpha(255);
											return;
										}
									}
									// 跟舊昵稱無重複
									if (nicknameJSON
											.has(SpfHelper.getUserId())) {
										Log.e("checkNickname", "已經有自己的暱稱了");
										Log.e("nickname : " + nickname,
												nicknameJSON.getString(SpfHelper
														.getUserId()));
										if (nicknameJSON.getString(
												SpfHelper.getUserId()).equals(
												nickname)) {
											Log.e("checkNickname",
													"新的跟舊的一樣");
											SpfHelper.saveNickname(
													RoomHelper.sRoom
															.getWallId(),
													nickname);
											sendMsg(etComment.getText()
													.toString());
											return;
										}
									}
								}

								// 跟舊昵稱無重複
								nicknameJSON.put(SpfHelper.getUserId(), nickname);

								// 上傳自己的nickname
								updateNickname(RoomHelper.sRoom.getCircleId(),
										nicknameJSON, nickname);
							} catch (JSONException e) {
								e.printStackTrace();
								// Reached on malformed circle data; the send button is re-enabled
								// so the user can retry.
								dialogAlert = new MyDialog(ChatActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.send_msg_error), getString(R.string.send_msg_error_description), getString(R.string.ok), null);
								dialogAlert.show();
								imgSend.setEnabled(true);
								imgSend.setAlpha(255);
							}

						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			dialogAlert = new MyDialog(ChatActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.send_msg_error), getString(R.string.send_msg_error_description), getString(R.string.ok), null);
			dialogAlert.show();
			imgSend.setEnabled(true);
			imgSend.setAlpha(255);
		}

	}

	/**
	 * Writes the full id-to-nickname map back to the circle's custom fields; on success it stores
	 * the nickname locally under the room's wall id and sends the text still in etComment, and on
	 * failure it shows the error dialog and unlocks the send button.
	 */
	private void updateNickname(String circleId, JSONObject nickname,
			final String nicknameStr) {
		Log.e("updateNickname", nickname.toString());

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> c_data = new HashMap<String, Object>();
		c_data.put("nickname", nickname);
		params.put("custom_fields", c_data);
		params.put("circle_id", circleId);
		try {
			mTA.ansocial.sendRequest("circles/update.json", AnSocialMethod.POST,
					params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("updateNickname", arg0.toString());
							dialogAlert = new MyDialog(ChatActivity.this,
									RoomHelper.sRoom.getColor(),
									getString(R.string.send_msg_error),
									getString(R.string.send_msg_error_description),
									getString(R.string.ok), null);
							dialogAlert.show();
							imgSend.setEnabled(true);
							imgSend.setAlpha(255);
						}

						@Override
						public void onSuccess(JSONObject arg0) {
							Log.e("updateNickname", arg0.toString());
							SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(),
									nicknameStr);
							sendMsg(etComment.getText().toString());
						}

					});

		} catch (ArrownockException e) {
			e.printStackTrace();
			dialogAlert = new MyDialog(ChatActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.send_msg_error), getString(R.string.send_msg_error_description), getString(R.string.ok), null);
			dialogAlert.show();
			imgSend.setEnabled(true);
			imgSend.setAlpha(255);
		}

	}

	private void initAnIM() {
		// 設置callback
		mTA.anIM.setCallback(new IAnIMCallback() {
			@Override
			public void bindAnPushService(
					AnIMBindAnPushServiceCallbackData arg0) {
			}

			@Override
			public void getClientId(AnIMGetClientIdCallbackData arg0) {
			}

			@Override
			public void getClientsStatus(AnIMGetClientsStatusCallbackData arg0) {
			}

			@Override
			public void getSessionInfo(AnIMGetSessionInfoCallbackData arg0) {
			}

			@Override
			public void getTopicList(AnIMGetTopicListCallbackData arg0) {
			}

			@Override
			public void receivedBinary(AnIMBinaryCallbackData arg0) {
			}

			@Override
			public void receivedMessage(AnIMMessageCallbackData arg0) {
			}

			@Override
			public void receivedNotice(AnIMNoticeCallbackData arg0) {
			}

			@Override
			public void receivedReadACK(AnIMReadACKCallbackData arg0) {

			}

			@Override
			public void receivedReceiveACK(AnIMReceiveACKCallbackData arg0) {
			}

			@Override
			public void receivedTopicBinary(AnIMTopicBinaryCallbackData arg0) {
			}

			@Override
			public void removeTopic(AnIMRemoveTopicCallbackData arg0) {
			}

			@Override
			public void unbindAnPushService(
					AnIMUnbindAnPushServiceCallbackData arg0) {
			}

			@Override
			public void updateTopic(AnIMUpdateTopicCallbackData arg0) {
			}

			@Override
			public void createTopic(AnIMCreateTopicCallbackData arg0) {
			}

			@Override
			public void getTopicInfo(AnIMGetTopicInfoCallbackData arg0) {
			}

			@Override
			public void statusUpdate(AnIMStatusUpdateCallbackData data) {
				ArrownockException e = data.getException();
				if (e == null) {
					Log.e("statusUpdate", data.getStatus().name());
				} else {
					Log.e("statusUpdate", e.getMessage());
					// For error code 3105 or 3103 the client is disconnected; sendMsg and onResume
					// reconnect when they find it offline.
					if (data.getException().getErrorCode() == 3105
							|| data.getException().getErrorCode() == 3103) {
						try {
							mTA.anIM.disconnect();
						} catch (ArrownockException e1) {
							e1.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}

			}

			// Answers the join request made in onResume; on success the first history page is
			// requested with null, meaning "up to now", and on error the loading dialog shown in
			// onCreate is hidden behind an error dialog.
			@Override
			public void addClientsToTopic(AnIMAddClientsCallbackData arg0) {
				if (arg0.isError()) {
					arg0.getException().printStackTrace();
					Log.e(RoomHelper.sRoom.getTopicId(),SpfHelper.getClientId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogAlert = new MyDialog(
									ChatActivity.this,
									RoomHelper.sRoom.getColor(),
									getString(R.string.get_history_error),
									getString(R.string.get_history_error_description),
									getString(R.string.ok),
									null);
							dialogAlert.show();
							mLd.myHide();
						}
					});
				} else {
					Log.e(RoomHelper.sRoom.getTopicId(),SpfHelper.getClientId());
					getTopicHistory(null);
				}
			}

			@Override
			public void removeClientsFromTopic(AnIMRemoveClientsCallbackData arg0) {
				Log.e("removeClientsFromTopic",arg0.isError()?"error":"success");
			}

			@Override
			public void messageSent(final AnIMMessageSentCallbackData arg0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Own sends are appended at the end, so searching from the end finds them
						// quickly; the first id match is updated and the search stops.
						for (int i = dataMsg.size() - 1; i >= 0; i--) {
							if (dataMsg.get(i).getMsgId().equals(arg0.getMsgId())) {
								Log.e("messageSent", dataMsg.get(i).getContent());
								// A failed message is moved out of dataMsg into msgFailed; for
								// example with [a, b, c] and b failing, dataMsg becomes [a, c] and
								// the refresh below makes it [a, c, b].
								if (arg0.isError()) {
									ChatMessage msgToSend = dataMsg.get(i); // 取得該 msg
									msgToSend.setStatus(2); // Status = Failed
									msgFailed.add(msgToSend); // 儲存該 failed msg
									dataMsg.remove(i); // remove該failed msg

								} else {
									// Status 1 marks a confirmed send; sendMsg adds messages with
									// status 0 until this callback arrives.
									dataMsg.get(i).setStatus(1); // 成功
								}

								break;
							}
						}
						refreshListView();
					}
				});
			}

			@Override
			public void receivedTopicMessage(final AnIMTopicMessageCallbackData arg0) {
				Log.e("receivedTopicMessage", arg0.getMessage());
				// Events for other topics and messages already listed are ignored, so only the
				// current room's new messages are appended.
				if (arg0.getTopic().equals(RoomHelper.sRoom.getTopicId())
						&& !checkDuplication(arg0.getMsgId())) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dataMsg.add(new ChatMessage(arg0.getMsgId(), arg0
									.getMessage(), (String) arg0.getCustomData().get(
									"nickname"), arg0.getFrom(), arg0.getTimestamp(), 1));
							refreshListView();
							// The header view takes position 0, so the newest message is at
							// dataMsg.size().
							listComment.smoothScrollToPosition(dataMsg.size());
						}
					});
				}
			}

		});
	}

	/**
	 * Removing and re-appending msgFailed keeps failed sends below everything else; for example
	 * adding d to [a, c, b] with b failed gives [a, c, b, d], and this turns it into [a, c, d, b].
	 */
	private void refreshListView() {
		dataMsg.removeAll(msgFailed);
		dataMsg.addAll(dataMsg.size(), msgFailed);
		mAdapter.notifyDataSetChanged();
	}

	/** 檢查 message id 是否重複 */
	private boolean checkDuplication(String msgId) {
		// This is a test-and-record step: the first call for an id returns false and stores the
		// id, later calls return true, so callers should call it only when they will list the
		// message.
		boolean Duplication = false;
		if (msgSet.contains(msgId)) {
			Duplication = true;
		} else {
			msgSet.add(msgId);
		}
		return Duplication;
	}

	/** 依時間排序訊息並更新列表位置 */
	private void resortHistory(final boolean scroll) {
		// Sorting runs on the calling thread; HistoryCallback calls this from a UI-thread
		// runnable, so the list is not read mid-sort.
		Collections.sort(dataMsg, new CustomComparator());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLd.myHide();
				checkDate();
				mAdapter.notifyDataSetChanged();
				if (scroll) {
					// The initial page and each resume jump to the last row so the newest message
					// is visible.
					listComment.setSelection(dataMsg.size()-1);
				} else {
					// After a load-more the selection is moved down by the rows added above; for
					// example 60 messages after the first load-more gives setSelection(60 - 30) =
					// 30, and nothing moves while the list is shorter than loadmoreCount * 30.
					int lastPosition = loadmoreCount * 30;
					if (dataMsg.size() >= lastPosition) {
						listComment.setSelection(dataMsg.size() - lastPosition);
					}
				}
				// 如果載入到的訊息數量不足預期  就拔掉頁首容器，並且設置為無更多資料
				if (dataMsg.size() < 30) {
					if (listComment.getHeaderViewsCount() != 0) {
						listComment.removeHeaderView(header);
					}
					noMoreHistoy = true;
				}

			}
		});
	}

	/** 處理歷史訊息的回傳 */
	private class HistoryCallback implements IAnIMHistoryCallback {
		
		/**
		 * Carries the request's start timestamp, used to match the response against requestSet,
		 * and whether the list should jump to its end once merged.
		 */
		private Long timestamp = 0L;
		private boolean scroll = false;
		
		public HistoryCallback(Long timestamp, boolean scroll) {
			this.timestamp = timestamp;
			this.scroll = scroll;
		}
		
		@Override
		public void onError(ArrownockException arg0) {
			// The error dialog appears only when nothing is listed yet; a failed load-more is only
			// logged.
			Log.e("onError", arg0.getErrorCode() + ".");
			arg0.printStackTrace();
			if (dataMsg.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLd.myHide();
						dialogAlert = new MyDialog(ChatActivity.this, RoomHelper.sRoom.getColor(), getString(R.string.get_history_error), getString(R.string.get_history_error_description), getString(R.string.ok), null);
						
						dialogAlert.show();
					}
				});
			}
		}

		@Override
		public void onSuccess(final List arg0, int arg1) {
			Log.e("---getTopicHistory.  onSuccess", timestamp + "/" + arg0.size()+","+dataMsg.size());
			// Responses whose timestamp is no longer pending are dropped, so a repeated request
			// for the same oldest date is merged once.
			if(requestSet.contains(timestamp)){
				requestSet.remove(timestamp);
				
				// An empty page means no older history, so the spinner header is removed and
				// onScrollStateChanged stops asking.
				if (arg0.size() == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (listComment.getHeaderViewsCount() != 0) {
								listComment.removeHeaderView(header);
							}
						}
					});
					noMoreHistoy = true;
					Log.e("---getTopicHistory.szie==0", arg0.size() + "");	
				}
				
				// The batch is merged and sorted on the UI thread, where the list reads dataMsg.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < arg0.size(); i++) {
							AnIMMessage msg = ((AnIMMessage) (arg0.get(i)));
							// Messages from other topics are skipped; each kept message is
							// inserted at index 0, and resortHistory then fixes the order by sent
							// date.
							if (msg.getTopicId().equals(RoomHelper.sRoom.getTopicId())) { // 確認是來自於現在房間的訊息

								if (!checkDuplication(msg.getMsgId())) { // 檢查是否重複
									dataMsg.add(0, new ChatMessage(msg.getMsgId(),
											msg.getMessage(),
											(String) msg.getCustomData().get("nickname"),
											msg.getFrom(), msg.getTimestamp(), 1));
								}

							}
						}
						resortHistory(scroll);
					}
				});
			}else{
				Log.e("---getTopicHistory.notMyBusiness", ""+timestamp);	
			}
		}
	}

	private void getTopicHistory(Long timemillis) {
		// null means a first load from the current time; any other value is the sent date of the
		// oldest listed message and asks for older messages.
		final boolean loadmore = (timemillis == null)?false:true ;
		boolean scroll = false;
		// 以目前時間為基準往回推 30則訊息
		if (!loadmore) {
			Calendar c = Calendar.getInstance();
			timemillis = c.getTimeInMillis();
			scroll = true;
		} else {
			// Counted before the request, so resortHistory sees the new count when this page is
			// merged.
			loadmoreCount++;
		}
		Log.e("---getTopicHistory.sendRequest", timemillis+"");
		// The timestamp doubles as the request key; a second request with the same value leaves a
		// single entry, so only the first response is applied.
		requestSet.add(timemillis);
		// The scroll flag works out to !loadmore: true for the first page, which jumps to the
		// newest message, and false for load-more, which keeps the reader's place.
		mTA.anIM.getFullTopicHistory(RoomHelper.sRoom.getTopicId(), 30,
				timemillis, new HistoryCallback(timemillis, (loadmore)?((scroll)?true:false):true));

	}

	/** 標記與前一則訊息不同日的訊息，以顯示日期 */
	private void checkDate() {
		// day 0 means that no dated message has been seen yet, so the first message is never
		// flagged. Messages with null or blank content are skipped and do not move the reference
		// day. The year and the day of the year are compared, so the same day number of another
		// month counts as another day.
		int day = 0;
		for (int i = 0; i < dataMsg.size(); i++) {
			ChatMessage msg = dataMsg.get(i);
			if (msg.getContent() == null
					|| msg.getContent().trim().length() == 0) {
				Log.e("continue", msg.getContent() + "? ");
				continue;
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(msg.getSentDate());
			// Year times 1000 plus day of year gives one number per calendar day; day of year
			// never exceeds 366, so two different days never share a value.
			int msgDay = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
			if (day == 0) {
				day = msgDay;
			} else if (msgDay != day) {
				// Flags are only set here, never cleared, so a message keeps its date marker
				// through later calls.
				dataMsg.get(i).setIsDate(true);
				day = msgDay;
				Log.e("showDate", day + "");
			}

		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Drops the failed copy from msgFailed by id, searching from the newest, and sends its text
	 * again as a new message with a new id; the old id stays in msgSet.
	 */
	public void reSendMsg(ChatMessage msg) {
		Log.e("reSendMsg", msg.getContent());
		// dataMsg holds failed messages only at its end, so this removes the failed copy from view
		// before the list is refreshed.
		dataMsg.removeAll(msgFailed);
		for (int i = msgFailed.size() - 1; i >= 0; i--) {
			if (msgFailed.get(i).getMsgId().equals(msg.getMsgId())) {
				msgFailed.remove(i); // remove該msg
				break;
			}
		}
		refreshListView();
		sendMsg(msg.getContent());
	}

	public void sendMsg(String msg) {
		// Hides the nickname field, which is no longer needed once a message can be sent.
		etNickname.setVisibility(View.GONE);
		try {
			// Clearing the input fires the text watcher, which disables the send button until new
			// text is typed.
			etComment.setText("");
			// The same Calendar value becomes the local message's sent date, so the message sorts
			// by the moment it was sent from this device.
			Calendar c = Calendar.getInstance();
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat format1 = new SimpleDateFormat("hh:mm a");
			String formatted = format1.format(c.getTime());
			if (formatted.contains("AM")) {
				formatted = "上午 " + formatted.replace(" AM", "");
			}
			if (formatted.contains("PM")) {
				formatted = "下午 " + formatted.replace(" PM", "");
			}

			// The nickname travels in the message's custom data, which is where
			// receivedTopicMessage and HistoryCallback read it back.
			Map<String, String> customData = new HashMap<String, String>();
			customData.put("nickname",
					SpfHelper.getNickname(RoomHelper.sRoom.getWallId()));
			
			// Reconnects when the client went offline, for example after statusUpdate disconnected
			// it.
			if(!mTA.anIM.isOnline()){
				mTA.anIM.connect(SpfHelper.getClientId());
			}
			String id = mTA.anIM.sendMessageToTopic(
					RoomHelper.sRoom.getTopicId(), msg, customData);
			// Recording the returned id ensures the topic's echo of this message, if delivered
			// back, is skipped by receivedTopicMessage.
			msgSet.add(id);
			ChatMessage msgToSend = new ChatMessage(id, msg,
					SpfHelper.getNickname(RoomHelper.sRoom.getWallId()),
					SpfHelper.getClientId(), c.getTimeInMillis(),
					0);

			// Added with status 0 (pending); messageSent later sets status 1 or moves the message
			// to msgFailed.
			dataMsg.add(msgToSend);
			refreshListView();
			listComment.smoothScrollToPosition(dataMsg.size());
		} catch (ArrownockException e) {
			e.printStackTrace();
			// On a send exception the input is already cleared; only the button is unlocked.
			imgSend.setEnabled(true);
			imgSend.setAlpha(255);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("topicId: "+RoomHelper.sRoom.getTopicId(),
				"clientId: "+ SpfHelper.getClientId());
		// Joins only when both the room's topic id and this device's client id are non-empty.
		if (RoomHelper.sRoom.getTopicId() != null
				&& RoomHelper.sRoom.getTopicId().length() != 0
				&& SpfHelper.getClientId() != null
				&& SpfHelper.getClientId().length() > 0) {
			try {
				Set<String> clients = new HashSet<String>();
				clients.add(SpfHelper.getClientId());
				Log.e("anIM.isOnline()",mTA.anIM.isOnline()+"");
				if(!mTA.anIM.isOnline()){
					mTA.anIM.connect(SpfHelper.getClientId());
				}
				// The join result arrives in addClientsToTopic, which loads the newest page; this
				// happens on every resume, and msgSet filters messages already listed.
				mTA.anIM.addClientsToTopic(
						RoomHelper.sRoom.getTopicId(), clients);
			} catch (ArrownockException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialogAlert = new MyDialog(
								ChatActivity.this,
								RoomHelper.sRoom.getColor(),
								getString(R.string.get_history_error),
								getString(R.string.get_history_error_description),
								getString(R.string.ok),
								null);
						dialogAlert.show();
						mLd.myHide();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		// Leaves the topic before super.onPause so live messages stop while the screen is in the
		// background; failures are only logged.
		Log.e("chatActivity", "onPause" + RoomHelper.sRoom.getTopicId());
		if (SpfHelper.getClientId() != null) {
			Set<String> clients = new HashSet<String>();
			clients.add(SpfHelper.getClientId());
			if (RoomHelper.sRoom.getTopicId() != null
					&& RoomHelper.sRoom.getTopicId().length() > 0) {
				try {
					Log.e("anIM", "removeClientsFromTopic");
					mTA.anIM.removeClientsFromTopic(
							RoomHelper.sRoom.getTopicId(), clients);
				} catch (ArrownockException e1) {
					e1.printStackTrace();
				}
			}

		}
		super.onPause();
	}

	/** 依發送時間排序訊息 */
	public class CustomComparator implements Comparator<ChatMessage> {
		@Override
		public int compare(ChatMessage o1, ChatMessage o2) {
			// Comparing rather than subtracting avoids overflowing an int with a large long
			// difference; equal dates return 0, and Collections.sort is stable, so such messages
			// keep their previous order.
			return (o1.getSentDate() < o2.getSentDate()) ? -1
					: (o1.getSentDate() > o2.getSentDate()) ? 1 : 0;
		}
	}

}
