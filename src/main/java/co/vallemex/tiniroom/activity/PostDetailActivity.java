/*
 * Shows one post with its comments, lets the user add comments, and offers delete, remove-user,
 * copy and report actions that depend on whether the user wrote the post, wrote the comment or
 * owns the room. onCreate builds the whole view tree in code. It puts the post text, photo and a
 * load-more button in the list header, then starts the first comment fetch through CommentHelper.
 * Fetched comments land in dataComment, which the adapter shows, and page and maxPage are shared
 * by the helper, the load-more button and createComment. Sending may first register a room
 * nickname through checkNickname and updateNickname before createComment posts. Leaving by back or
 * after a post deletion returns RESULT_OK with the post bundle and a refresh code.
 */
package co.vallemex.tiniroom.activity;

import static co.vallemex.tiniroom.helper.RoomHelper.sRoom;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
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
import co.vallemex.tiniroom.adapter.CommentListAdapter;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.PostHelper;
import co.vallemex.tiniroom.helper.PostHelper.OnSuccessListener;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.ActionDialogButton;
import co.vallemex.tiniroom.object.Comment;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.ActionDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends BaseActivity {
	private TiniroomApplication mTA;
	/**
	 * Holds the buffers that carry fetched and unsent comments across chained page requests.
	 */
	private CommentHelper commentHpr;
	private Post mPost;

	/* listView */
	private ListView listComment;
	/**
	 * Backed by dataComment. List positions are one higher than indexes in dataComment because the
	 * post header occupies position 0.
	 */
	private CommentListAdapter mAdapter;
	private ArrayList<Comment> dataComment;
	private LoadMoreButton btnLoadMore;
	/**
	 * One-based number of the comment page last requested. Load more, the automatic chaining in
	 * getComments and createComment's reset to 1 all change it.
	 */
	private int page = 1;
	/**
	 * Page count derived from the server's total, treating each page as 10 comments. Zero means
	 * the post has no comments.
	 */
	private int maxPage = 1;

	/* Bottom layer */
	private RelativeLayout etBox;
	private EditText etComment, etNickname;
	private ImageView imgSend;
	/**
	 * One rounded white drawable used as the background of etBox, etComment and etNickname.
	 */
	private GradientDrawable gd;

	/* Dialog */
	private ActionDialog mAd;
	/**
	 * Reassigned for every alert. Listeners read this field when they run, so they act on
	 * whichever dialog was stored last.
	 */
	private MyDialog dialogAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTA = (TiniroomApplication) getApplicationContext();

		// The post is rebuilt from the launching intent's extras, and the same bundle shape is
		// sent back through toBundle when the screen closes.
		mPost = new Post(getIntent().getExtras());
		// When the caller sets this extra, the comment box takes focus and the keyboard is
		// requested once the layout is built.
		boolean showSoftInput = getIntent().getBooleanExtra("showSoftInput", false);
		commentHpr = new CommentHelper();

		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(Color.BLACK);

		ImageView imgBackground = new ImageView(this);
		imgBackground.setScaleType(ScaleType.CENTER_CROP);
		// The room cover photo fills the screen behind a mask in the room's colour at alpha 219 of
		// 255, so the photo shows faintly through.
		mTA.imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(), imgBackground, null);
		main.addView(imgBackground, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View colorMask = new View(this);
		colorMask.setBackgroundColor(Color.argb(219, Color.red(sRoom.getColor()), Color.green(sRoom.getColor()),
				Color.blue(sRoom.getColor())));
		main.addView(colorMask, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ImageView btnBack = new ImageView(this);
		// Views get ids so that later RelativeLayout rules such as BELOW and ABOVE can refer to
		// them.
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_back);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(0x80));
		main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[] { RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.ALIGN_PARENT_TOP }));
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView textNickname = mTA.mSr.mUI.mTv.textInit(this, 34, 0xFFFFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, sRoom.getName());
		textNickname.setEllipsize(TruncateAt.END);
		textNickname.setSingleLine();
		textNickname.setGravity(Gravity.CENTER);
		// The room name passed to textInit is replaced here, so the title shows the post owner's
		// name.
		textNickname.setText(mPost.getOwnerName());
		main.addView(textNickname, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, 106, new int[] {
				RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 120, 0, 120, 0 }));

		ImageView imgMore = new ImageView(this);
		imgMore.setOnTouchListener(new LsrImgAlphaTouch(0x80));
		imgMore.setImageResource(R.drawable.post_more);
		imgMore.setId(mTA.mSr.id++);
		main.addView(imgMore, mTA.mSr.mUI.mLayout.relParam(62, 46, new int[] { RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.ALIGN_PARENT_RIGHT }, new int[] { 0, 30, 38, 0 }));
		imgMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The post owner is checked first, so a room owner who wrote the post gets the
				// plain delete confirmation. Other room owners get the moderator menu with
				// delete-records enabled, and everyone else gets the report reasons.
				if (SpfHelper.getUserId().equals(mPost.getOwnerId()))
					showDeleteConfirmation(true);
				else if (SpfHelper.getUserId().equals(RoomHelper.sRoom.getOwnerId())) {
					Log.e("mPost.getownerName", mPost.getOwnerId());
					mAd = new ActionDialog(PostDetailActivity.this, mPost.getOwnerId(), sRoom,
							getActionBtnList(Constant.ActionDialogType.MOD_POST, null), true);
					mAd.show();
				} else {
					mAd = new ActionDialog(PostDetailActivity.this, mPost.getOwnerId(), sRoom, getActionBtnList(Constant.ActionDialogType.USER_POST, null),
							false);
					mAd.show();
				}
			}
		});

		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(0xFFFFFFFF);
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] { RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.BELOW, btnBack.getId() }, new int[] { 38, 0, 38, 0 }));

		TextView textContent = mTA.mSr.mUI.mTv.textInit(this, 28, 0xFFFFFFFF, StAsset.getInstance(this).mFontDSF,
				mTA.mSr.id++, mPost.getContent());
		textContent.setTypeface(Typeface.DEFAULT);

		ImageView imgPic = new ImageView(this);
		imgPic.setId(mTA.mSr.id++);
		imgPic.setScaleType(ScaleType.CENTER_CROP);
		Log.e("youtube,webpage", "" + mPost.getWebpageLink() + "," + mPost.getYoutubeLink() + ".");
		// The header photo opens the post's link in whatever app handles the URI. When a post has
		// both a webpage and a YouTube link, the YouTube listener set below replaces this one.
		if (mPost.getWebpageLink() != null && mPost.getWebpageLink().length() > 0) {
			imgPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mPost.getWebpageLink())));
					} catch (ActivityNotFoundException e) {
						// If no installed app can view the URI, the tap only logs the exception.
						e.printStackTrace();
					}
				}
			});
		}
		if (mPost.getYoutubeLink() != null && mPost.getYoutubeLink().length() > 0) {
			imgPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mPost.getYoutubeLink())));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}

		RelativeLayout headerView = new RelativeLayout(this);

		btnLoadMore = new LoadMoreButton(this);
		btnLoadMore.setVisibility(View.GONE);
		btnLoadMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Page is advanced before the request. The failure handler in getComments steps it
				// back, so the next tap asks for the same page again.
				page++;
				btnLoadMore.setLoading(true);
				commentHpr.getComments(false);
			}
		});
		View line1 = new View(this);
		line1.setId(mTA.mSr.id++);
		line1.setBackgroundColor(0xFFFFFFFF);
		headerView.setPadding(0, 0, 0, 20);
		// Text is added only when the post has content. If it is missing, the photo and line rules
		// that point at textContent's id find no anchor in this layout and are ignored, so those
		// views start at the header's top.
		if (mPost.getContent() != null && mPost.getContent().length() > 0)
			headerView.addView(textContent, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, new int[] { RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 38, 20, 38, 0 }));
		// With a photo, the separator sits under the photo. Without one, it sits directly under
		// the text, and the load-more button always follows the separator.
		if (mPost.getPhotoUrl() != null && mPost.getPhotoUrl().length() > 0) {
			mTA.imageLoader.DisplayImage(mPost.getPhotoUrl(), imgPic, R.drawable.empty03);
			headerView.addView(
					imgPic,
					mTA.mSr.mUI.mLayout.relParamX(644, 644,
							new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, textContent.getId() }, new int[] { 38, 20, 38, 0 }));
			headerView.addView(line1, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
					RelativeLayout.BELOW, imgPic.getId() }, new int[] { 38, 20, 38, 0 }));
		} else
			headerView.addView(line1, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2,
					new int[] { RelativeLayout.BELOW, textContent.getId() }, new int[] { 38, 20, 38, 0 }));

		headerView.addView(btnLoadMore, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,64, new int[] {
				RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, line1.getId() }, new int[] { 38, 20, 38, 0 }));

		// The blank footer lets the last rows scroll clear of the comment box, which is added
		// later to the same RelativeLayout and overlaps the bottom of the list.
		View footerView = new View(this);
		footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				mTA.mSr.mResolK.szPDtoPC(42 * 3)));

		/* Comment list */
		listComment = new ListView(this);
		listComment.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listComment.setDividerHeight(0);
		main.addView(listComment,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[] {
						RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, headerLine.getId() }, new int[] { 0, 0, 0, 0 }));
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		listComment.addHeaderView(headerView);
		listComment.addFooterView(footerView);

		dataComment = new ArrayList<Comment>();
		mAdapter = new CommentListAdapter(this, dataComment, sRoom.getColor());
		listComment.setAdapter(mAdapter);
		listComment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the post header
				if (position >= 1 && dataComment.size() > position - 1) {
					Comment comment = dataComment.get(position - 1);
					boolean isModerator = SpfHelper.getUserId().equals(RoomHelper.sRoom.getOwnerId());
					boolean isCommentOwner = SpfHelper.getUserId().equals(comment.getOwnerId());
					boolean showDeleteRecords = false;
					// Delete-records is offered only when a moderator acts on someone else's
					// comment.
					if (isModerator && !isCommentOwner)
						showDeleteRecords = true;
					int type = 0;
					// Ownership outranks moderation. A moderator long-pressing their own comment
					// gets COMMENT_OWNER (delete and copy), not MOD_COMMENT.
					if (isCommentOwner)
						type = Constant.ActionDialogType.COMMENT_OWNER;
					else if (isModerator)
						type = Constant.ActionDialogType.MOD_COMMENT;
					else
						type = Constant.ActionDialogType.USER_COMMENT;
					Log.e("delete?", dataComment.get(position - 1).getContent());
					mAd = new ActionDialog(PostDetailActivity.this, dataComment.get(position - 1).getOwnerId(), sRoom,
							getActionBtnList(type, dataComment.get(position - 1)), showDeleteRecords);
					mAd.show();
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		/* Others */
		listComment.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// On each scroll callback, every attached visible row that is not fully opaque has
				// its alpha reset to 1.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < visibleItemCount; i++) {
							if (view.getChildAt(i) != null && view.getChildAt(i).getAlpha() != 1.0f)
								view.getChildAt(i).setAlpha(1.0f);
						}
					}
				});
			}
		});

		gd = new GradientDrawable();
		gd.setColor(0xFFFFFFFF);
		float cornerBtn = mTA.mSr.mResolK.szPDtoPC(42);
		// The array holds an x and y radius for each of the four corners, so every corner gets the
		// same rounding.
		gd.setCornerRadii(new float[] { cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn,
				cornerBtn });
		etBox = new RelativeLayout(this);
		etBox.setId(mTA.mSr.id++);
		etBox.setPadding(0, 0, 0, 0);
		etBox.setBackgroundDrawable(gd);

		/* Bottom */
		etComment = new EditText(this, mTA.getEdittextAttr());
		etComment.setMaxLines(4);
		etComment.setTextColor(0xFF919191);
		etComment.setTypeface(StAsset.getInstance(this).mFontDSF);
		etComment.setId(mTA.mSr.id++);
		etComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etComment.setHint("留言...");
		etComment.setHintTextColor(0x80919191);
		// The wide right padding keeps typed text from running under the send button, which is
		// drawn over the right end of the box.
		etComment.setPadding(mTA.mSr.mResolK.szPDtoPC(43), mTA.mSr.mResolK.szPDtoPC(21),
				mTA.mSr.mResolK.szPDtoPC(20 + 86 + 67), mTA.mSr.mResolK.szPDtoPC(21));
		etComment.setBackgroundDrawable(gd);
		etBox.addView(etComment,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[] {
						RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL }, new int[] { 0, 0, 0, 0 }));
		main.addView(
				etBox,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[] {
						RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL }, new int[] { 20, 20, 20,
						20 }));

		if (showSoftInput) {
			etComment.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
		}

		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button is enabled and fully opaque only while the box holds text.
				// Otherwise it is disabled at alpha 0x4d, about 30 percent. imgSend is created
				// below, but this listener reads the field only when text changes, after creation.
				if (etComment.getText().toString().length() > 0) {
					imgSend.setEnabled(true);
					imgSend.setAlpha(0xFF);
				} else {
					imgSend.setEnabled(false);
					imgSend.setAlpha(0x4d);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		imgSend = new ImageView(this);
		imgSend.setImageResource(R.drawable.bu_comment_send);
		imgSend.setEnabled(false);
		imgSend.setAlpha(0x4d);
		main.addView(
				imgSend,
				mTA.mSr.mUI.mLayout.relParam(110, 86,
						new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT },
						new int[] { 0, 0, 20, 20 }));

		imgSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled first so repeated taps during a send start no second
				// request. The outcome handlers below turn it back on.
				imgSend.setEnabled(false);
				imgSend.setAlpha(0x4d);
				if ((etComment.getText().toString() != null) & (etComment.getText().toString().length() > 0)) {
					// A nickname already saved for this wall sends at once. Without one, an empty
					// nickname field prompts the user, and a filled one is checked against the
					// room's nicknames first.
					if (SpfHelper.getNickname(sRoom.getWallId()) == null || SpfHelper.getNickname(sRoom.getWallId()).length() == 0) {
						if (etNickname.getText().toString().length() == 0) {
							dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "輸入暱稱",
									"請輸入您在這個房間使用的暱稱", "好", null);
							dialogAlert.setOnDismissListener(new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									// The nickname field is revealed only after the alert closes,
									// so focus and the keyboard go to it rather than to the
									// dialog.
									etNickname.setVisibility(View.VISIBLE);
									etNickname.requestFocus();
									// Posted so the keyboard request runs after the current
									// message, once the field is visible and focused.
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.showSoftInput(etNickname, InputMethodManager.SHOW_IMPLICIT);
										}
									});

								}
							});
							dialogAlert.show();
							// Nothing was sent, so the button is enabled again for a retry once a
							// nickname is typed.
							imgSend.setEnabled(true);
							imgSend.setAlpha(0xFF);
						} else
							checkNickname(sRoom.getCircleId(), etNickname.getText().toString());
					} else
						createComment(etComment.getText().toString());
				}
			}
		});

		etNickname = new EditText(this, mTA.getEdittextAttr());
		etNickname.setTextColor(0xFF808080);
		etNickname.setSingleLine();
		etNickname.setEllipsize(TruncateAt.END);
		etNickname.setTypeface(StAsset.getInstance(this).mFontDSF);
		etNickname.setId(mTA.mSr.id++);
		etNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTA.mSr.mResolK.szPDtoPC(34));
		etNickname.setBackgroundDrawable(gd);
		etNickname.setHint("請輸入暱稱");
		etNickname.setPadding(mTA.mSr.mResolK.szPDtoPC(43), 0, mTA.mSr.mResolK.szPDtoPC(43), 0);
		etNickname.setHintTextColor(0x80808080);
		// Hidden until a nickname is needed, then shown just above the comment box.
		etNickname.setVisibility(View.GONE);
		main.addView(etNickname, mTA.mSr.mUI.mLayout.relParamX(LayoutParams.MATCH_PARENT, 86, new int[] {
				RelativeLayout.ABOVE, etBox.getId(), RelativeLayout.CENTER_HORIZONTAL }, new int[] { 20, 20, 20, 0 }));

		setContentView(main);

		// The first fetch starts after the view tree is set, asking for page 1 without scrolling.
		commentHpr.getComments(false);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling. refreshPostFromList sets the result and finishes
		// itself.
		refreshPostFromList();
	}

	private void removePostFromList() {
		Log.e("PostDetail", "RESULT_OK");
		Intent intent = new Intent();
		Bundle b = mPost.toBundle();
		// The caller tells deletion from refresh by the int stored under "refresh" beside the
		// post's own fields.
		b.putInt("refresh", Constant.PostActiviyRequestCode.DELETE_POST);
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void refreshPostFromList() {
		Log.e("PostDetail", "RESULT_OK");
		Intent intent = new Intent();
		Bundle b = mPost.toBundle();
		b.putInt("refresh", Constant.PostActiviyRequestCode.REFRESH_POST);
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds every possible button each call and returns only the subset for type, in a fixed
	 * order. comment is null for post menus, and the buttons that use it are then never added. An
	 * unmatched type yields an empty list.
	 */
	private ArrayList<ActionDialogButton> getActionBtnList(final int type, final Comment comment) {
		ArrayList<ActionDialogButton> btnList = new ArrayList<ActionDialogButton>();

		final ActionDialogButton btnDeltetPost = new ActionDialogButton(getString(R.string.delete_post),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.delete_post), "onClick()");
						// The confirmation is opened from the dismiss listener, so it appears only
						// after this menu has been dismissed.
						mAd.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								showDeleteConfirmation(false);
							}
						});
						mAd.Mydismiss();
					}
				});

		final ActionDialogButton btnDeltetComment = new ActionDialogButton(getString(R.string.delete_comment),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.delete_comment), "onClick()");
						mAd.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The comment is deleted after the menu closes, and it leaves the
								// local list only when the server reports success.
								PostHelper.deleteComment(PostDetailActivity.this, sRoom, mPost, comment,
										new OnSuccessListener() {
											@Override
											public void onSuccess(JSONObject json) {
												Log.e("deleteComment", "onSuccess");
												removeCommentFromList(comment);
											}
										});
							}
						});
						mAd.Mydismiss();
					}
				});
		final ActionDialogButton btnRemovePostOwner = new ActionDialogButton(getString(R.string.remove_user),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.remove_user), "onClick()");
						// Moderator flow: confirm removal, remove the post's author from the room,
						// then offer to delete the post too. A successful deletion finishes the
						// screen with DELETE_POST.
						if (mAd.isShowing())
							mAd.Mydismiss();
						dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "移除此人",
								"此人將永遠無法再次加入這個房間，您確定要移除此人嗎？", "不要", "移除");

						dialogAlert.setOnGoBtnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								RoomHelper.removeUser(PostDetailActivity.this, sRoom, mPost.getOwnerId(),
										new OnSuccessListener() {
											@Override
											public void onSuccess(JSONObject json) {
												// This second dialog replaces the confirmation in
												// dialogAlert, so the dismiss call inside its button
												// acts on it.
												dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(),
														"刪除貼文", "此人已被移除，您想要同時刪除這篇貼文嗎？", "不要", "刪除");
												dialogAlert.setOnGoBtnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														dialogAlert.Mydismiss();
														PostHelper.deletePost(PostDetailActivity.this, sRoom, mPost,
																new OnSuccessListener() {
																	@Override
																	public void onSuccess(JSONObject json) {
																		Log.e("deletePost", json.toString());
																		removePostFromList();
																	}
																});
													}
												});
												dialogAlert.show();
											}
										});
								dialogAlert.Mydismiss();
							}
						});
						dialogAlert.show();
					}
				});
		final ActionDialogButton btnRemoveCommentOwner = new ActionDialogButton(getString(R.string.remove_user),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.remove_user), "onClick()");
						if (mAd.isShowing())
							mAd.Mydismiss();
						dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "移除此人",
								"此人將永遠無法再次加入這個房間，您確定要移除此人嗎？", "不要", "移除");
						dialogAlert.setOnGoBtnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Same flow as for posts, but the comment's author is removed, and
								// the follow-up offer deletes only that comment from the list.
								RoomHelper.removeUser(PostDetailActivity.this, sRoom, comment.getOwnerId(),
										new OnSuccessListener() {
											@Override
											public void onSuccess(JSONObject json) {
												dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(),
														"刪除留言", "此人已被移除，您想要同時刪除這則留言嗎？", "不要", "刪除");
												dialogAlert.setOnGoBtnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														dialogAlert.Mydismiss();
														PostHelper.deleteComment(PostDetailActivity.this, sRoom, mPost,
																comment, new OnSuccessListener() {
																	@Override
																	public void onSuccess(JSONObject json) {
																		Log.e("PostDetailActivity", "onSuccess");
																		removeCommentFromList(comment);
																	}
																});
													}
												});
												dialogAlert.show();
											}
										});
								dialogAlert.Mydismiss();
							}
						});
						dialogAlert.show();
					}
				});
		final ActionDialogButton btnCopyText = new ActionDialogButton(getString(R.string.copy_text),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.copy_text), "onClick()" + comment.getContent());
						ClipboardManager myClipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// The clipboard gets the comment's plain text under the label "Tiniroom".
						ClipData myClip = ClipData.newPlainText("Tiniroom", comment.getContent());
						myClipBoard.setPrimaryClip(myClip);
						mAd.Mydismiss();
					}
				});
		final ActionDialogButton btnReport1 = new ActionDialogButton(getString(R.string.report_description1),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each report button passes its own label as the reason. The enclosing
						// type decides in sendReport whether a post or a comment is reported.
						String reason = getString(R.string.report_description1);
						Log.e(reason, "onClick()");
						sendReport(type, reason, comment);
					}
				});

		final ActionDialogButton btnReport2 = new ActionDialogButton(getString(R.string.report_description2),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String reason = getString(R.string.report_description2);
						Log.e(reason, "onClick()");
						sendReport(type, reason, comment);
					}
				});

		final ActionDialogButton btnReport3 = new ActionDialogButton(getString(R.string.report_description3),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String reason = getString(R.string.report_description3);
						Log.e(reason, "onClick()");
						sendReport(type, reason, comment);
					}
				});

		final ActionDialogButton btnReport4 = new ActionDialogButton(getString(R.string.report_description4),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String reason = getString(R.string.report_description4);
						Log.e(reason, "onClick()");
						sendReport(type, reason, comment);
					}
				});

		final ActionDialogButton btnReport = new ActionDialogButton(getString(R.string.report_comment),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(getString(R.string.report_comment), "onClick()");
						if (mAd.isShowing())
							mAd.Mydismiss();
						// Opens a second menu for the same comment, listing the report reasons.
						// Its REPORT_COMMENT list holds reasons 2 to 4 only.
						mAd = new ActionDialog(PostDetailActivity.this, null, sRoom, getActionBtnList(Constant.ActionDialogType.REPORT_COMMENT, comment),
								false);
						mAd.show();
					}
				});
		// Example: USER_COMMENT yields Report then Copy. Choosing Report rebuilds the list as
		// REPORT_COMMENT for the same comment.
		switch (type) {
		case Constant.ActionDialogType.MOD_COMMENT:
			btnList.add(btnDeltetComment);
			btnList.add(btnRemoveCommentOwner);
			btnList.add(btnCopyText);
			break;
		case Constant.ActionDialogType.MOD_POST:
			btnList.add(btnDeltetPost);
			btnList.add(btnRemovePostOwner);
			break;
		case Constant.ActionDialogType.USER_COMMENT:
			btnList.add(btnReport);
			btnList.add(btnCopyText);
			break;
		case Constant.ActionDialogType.USER_POST:
			btnList.add(btnReport1);
			btnList.add(btnReport2);
			btnList.add(btnReport3);
			btnList.add(btnReport4);
			break;
		case Constant.ActionDialogType.REPORT_COMMENT:
			btnList.add(btnReport2);
			btnList.add(btnReport3);
			btnList.add(btnReport4);
			break;
		case Constant.ActionDialogType.COMMENT_OWNER:
			btnList.add(btnDeltetComment);
			btnList.add(btnCopyText);
			break;
		default:
		}
		return btnList;
	}

	private void showDeleteConfirmation(boolean isPostOwner) {
		// The wording differs only by the possessive inserted when the post owner confirms their
		// own post.
		String description = "您確定要刪除";
		if (isPostOwner)
			description += "您的";
		description += "貼文嗎？";
		dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "刪除貼文",
				description, "不要", "刪除");
		dialogAlert.setOnGoBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion starts from the dismiss listener so the request begins after the dialog
				// closes. On success, the screen finishes with DELETE_POST.
				dialogAlert.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PostHelper.deletePost(PostDetailActivity.this, sRoom, mPost, new OnSuccessListener() {
							@Override
							public void onSuccess(JSONObject json) {
								Log.e("PostDetailActivity", "onSuccess");
								removePostFromList();
							}
						});
					}
				});
				dialogAlert.Mydismiss();
			}
		});
		dialogAlert.show();
	}

	private void sendReport(int type, String reason, Comment comment) {
		// The report menu is closed before any request, even when no report is sent.
		if (mAd.isShowing())
			mAd.Mydismiss();
		// Reports go to the room owner as a push. With no room owner id, nothing is sent and no
		// dialog appears.
		String userId = RoomHelper.sRoom.getOwnerId();
		if (userId != null && userId.length() != 0) {
			/* Fields for the report push */
			String reportType = "";
			String description = "";
			String parentId = "";
			String alertMsgTitle = "";
			String alertMsgContent = "";
			String notificationMsg = "";

			String nickname = SpfHelper.getNickname(sRoom.getWallId());
			// An empty saved nickname is replaced by a generic placeholder in the report texts.
			if (nickname.length() == 0)
				nickname = "有人";

			// The push description omits the reason, while the notification message carries it
			// with bold name markup. For comments, it also quotes the content and names the
			// author.
			description += nickname + " 在" + RoomHelper.sRoom.getName() + " 中檢舉了一";
			notificationMsg += "<b>" + nickname + "</b> " + "檢舉了一";
			if (type == Constant.ActionDialogType.USER_POST) {
				parentId = mPost.getId();
				description += "篇貼文。";
				notificationMsg += "篇貼文，理由是" + reason + "。";
				reportType = "Report_post";
				alertMsgTitle = getString(R.string.report_post_error_title);
				alertMsgContent = getString(R.string.report_post_error_description);
			} else if (type == Constant.ActionDialogType.REPORT_COMMENT) {
				parentId = comment.getId();
				description += "則 " + comment.getOwnerName() + " 的留言。";
				notificationMsg += "則 <b>" + comment.getOwnerName() + "</b> 的留言，理由是" + reason + "。「"
						+ comment.getContent() + "」";
				reportType = "Report_comment";
				alertMsgTitle = getString(R.string.report_comment_error_title);
				alertMsgContent = getString(R.string.report_comment_error_description);
			}

			// Final copies are needed because the anonymous callback below captures them.
			final String Alerttitle = alertMsgTitle;
			final String Alertdescription = alertMsgContent;

			// The recipient set holds exactly one id, the room owner's.
			Set<String> anids = new HashSet<String>();
			anids.add(userId);
			// The push links the circle and the post. parentId is the post id for post reports,
			// the comment id for comment reports, and empty for any other type.
			Push push = new Push(reportType, sRoom.getCircleId(), mPost.getId(), "", parentId, description);
			AnPushHelper.sendPushNotification(this, push, notificationMsg, anids, new AnPushHelper.AnSocialCallback() {
				@Override
				public void OnSuccess() {
					dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "檢舉成功",
							"您已經成功送出檢舉！", "好", null);
					dialogAlert.show();
				}

				@Override
				public void OnFailure() {
					// On failure, the title and text chosen above for the post or comment case are
					// shown.
					dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), Alerttitle, Alertdescription, "好",
					null);
					dialogAlert.show();
				}
			});
		}
	}

	private void removeCommentFromList(Comment comment) {
		// Linear search by id that removes at most the first match. A comment whose id is null
		// matches nothing, but the adapter is still notified.
		for (int i = 0; i < dataComment.size(); i++) {
			if (comment.getId() != null && dataComment.get(i).getId().equals(comment.getId())) {
				dataComment.remove(i);
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public class CommentHelper {
		/**
		 * tmpList collects enabled server comments across chained page requests. tmp keeps unsent
		 * local comments while a page-1 reload clears the list.
		 */
		List<Comment> tmpList = new ArrayList<Comment>();
		Set<Comment> tmp = new HashSet<Comment>();

		/**
		 * Requests one page of the post's comments, newest first. scrollToBottom is passed along
		 * only to the final afterFetch; chained requests pass false.
		 */
		public void getComments(final boolean scrollToBottom) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("object_type", "Post");
			params.put("object_id", mPost.getId());
			params.put("page", page);
			params.put("sort", "-created_at");
			Log.e("params", params.toString());
			try {
				mTA.ansocial.sendRequest("comments/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						Log.e("getComments", json.toString());
						btnLoadMore.setLoading(false);
						// Page 1 means a full reload. Comments that failed to send exist only on
						// this device, so they are held in tmp before the list is cleared, and
						// afterFetch appends them again. Pages fetched after it keep tmp.
						if (page == 1) {
							tmp = new HashSet<Comment>();
							tmpList = new ArrayList<Comment>();
							for (Comment c : dataComment) {
								if (!c.hasSent()) {
									tmp.add(c);
								}
							}
							dataComment.clear();
						}
						try {
							// maxPage is the ceiling of total/10. For example, total 23 gives 2 +
							// 1 = 3, total 20 gives 2, and total 0 gives 0.
							maxPage = json.getJSONObject("meta").getInt("total") / 10
									+ ((json.getJSONObject("meta").getInt("total") % 10) == 0 ? 0 : 1);
							Log.e("" + json.getJSONObject("meta").getInt("total") + " total",
									"" + json.getJSONObject("meta").getInt("total") / 10 + ","
											+ json.getJSONObject("meta").getInt("total") % 10);
							JSONArray comments = json.getJSONObject("response").getJSONArray("comments");
							for (int index = 0; index < comments.length(); index++) {
								try {
									JSONObject comment = comments.getJSONObject(index);
									// A comment is kept when its custom fields lack "disabled" or
									// hold any value other than "true".
									if (!comment.getJSONObject("customFields").has("disabled")
											|| !comment.getJSONObject("customFields").getString("disabled")
													.equals("true")) {
										// Each comment is inserted at the front, so a newest-first
										// page such as [C3, C2, C1] becomes [C1, C2, C3]. An older
										// page fetched later lands before it, keeping oldest-first
										// order. The last argument marks the comment as sent.
										tmpList.add(
												0,
												new Comment(comment.getString("id"), comment.getString("content"),
														comment.getJSONObject("customFields").getString("nickname"),
														comment.getJSONObject("user").getString("id"), true));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.e("abledComment", "" + tmpList.size());
						Log.e("" + maxPage + " max", "" + page);
						// Fetching continues until at least 10 enabled comments have gathered or
						// the last page is reached. For example, page 1 with 3 of 10 disabled
						// leaves 7, so page 2 is requested automatically.
						if (tmpList.size() >= 10) {
							afterFetch(scrollToBottom);
						} else {
							if ((page < maxPage) & (maxPage != 0)) {
								page++;
								getComments(false);
								btnLoadMore.setLoading(true);
							} else
								afterFetch(scrollToBottom);
						}

					}

					@Override
					public void onFailure(JSONObject json) {
						Log.e("getComments", json.toString());
						btnLoadMore.setLoading(false);
						// Page 1 stays put, while later pages step back so Load more retries the
						// same page. tmpList and tmp are left as they were.
						if (page != 1)
							page--;
					}
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
			}
		}

		private void afterFetch(boolean scrollToBottom) {
			// The older comments just fetched go before those already shown, and unsent local
			// comments go at the end. Both buffers are then emptied for the next fetch.
			dataComment.addAll(0, tmpList);
			dataComment.addAll(tmp);
			tmp = new HashSet<Comment>();
			tmpList = new ArrayList<Comment>();
			mAdapter.notifyDataSetChanged();
			// Load more stays visible only while pages remain. For example, page 2 of maxPage 3
			// shows it.
			if (((page < maxPage) & (maxPage != 0)))
				btnLoadMore.setVisibility(View.VISIBLE);
			else
				btnLoadMore.setVisibility(View.GONE);

			if (scrollToBottom)
				listComment.smoothScrollToPosition(listComment.getCount() - 1);
		}
	}

	public void checkNickname(String circleId, final String name) {
		// Leading and trailing whitespace is trimmed and inner runs collapse to one space. For
		// example, "  foo   bar " becomes "foo bar".
		final String nickname = name.trim().replaceAll("\\s+", " ");
		Log.e("checkNickname", nickname);

		Map<String, Object> params = new HashMap<String, Object>();
		// The room circle's "nickname" custom field holds a JSON string that maps user ids to
		// nicknames.
		params.put("circle_ids", circleId);
		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					Log.e("checkNickname", json.toString());
					try {
						JSONObject nicknameJSON = new JSONObject();
						// With no map stored yet, a new map holding only this user's entry is
						// written through updateNickname.
						if (json.getJSONObject("response").getJSONArray("circles").getJSONObject(0)
								.getJSONObject("customFields").has("nickname")) {
							Log.e("checkNickname", "circle 上有存 nickname");
							nicknameJSON = new JSONObject(json.getJSONObject("response").getJSONArray("circles")
									.getJSONObject(0).getJSONObject("customFields").getString("nickname"));
						} else {
							nicknameJSON.put(SpfHelper.getUserId(), nickname);
							updateNickname(sRoom.getCircleId(), nicknameJSON, nickname);
							return;
						}
						Iterator<String> iterator = nicknameJSON.keys();
						while (iterator.hasNext()) {
							String id = iterator.next();
							String nkname = nicknameJSON.getString(id);
							Log.e(id, nkname);
							// A name equal to the user's own entry is saved locally and the
							// comment is sent. The same name held by anyone else shows an alert
							// and re-enables sending without changing the map.
							if (nickname.equals(nkname)) {
								Log.e("checkNickname", "有重複");
								if (id.equals(SpfHelper.getUserId())) {
									Log.e("checkNickname", "跟自己重複");
									SpfHelper.saveNickname(sRoom.getWallId(), nickname);
									etNickname.setVisibility(View.GONE);
									createComment(etComment.getText().toString());
								} else {
									Log.e("checkNickname", "跟別人重複");
									dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "暱稱重複",
											"您的暱稱在這個房間已經有人使用", "好", null);
									dialogAlert.show();
									imgSend.setEnabled(true);
									imgSend.setAlpha(0xFF);
								}
								return;
							}
						}
						if (nicknameJSON.has(SpfHelper.getUserId())) {
							Log.e("checkNickname", "已經有自己的暱稱了");
							Log.e("nickname : " + nickname, nicknameJSON.getString(SpfHelper.getUserId()));
							if (nicknameJSON.getString(SpfHelper.getUserId()).equals(nickname)) {
								Log.e("checkNickname", "新的跟舊的一樣");
								SpfHelper.saveNickname(sRoom.getWallId(), nickname);
								createComment(etComment.getText().toString());
								return;
							}
						}
						// The user's entry is set or overwritten and the whole map is written
						// back. The server keeps whatever map this request sends.
						nicknameJSON.put(SpfHelper.getUserId(), nickname);
						updateNickname(sRoom.getCircleId(), nicknameJSON, nickname);
					} catch (JSONException e) {
						e.printStackTrace();
						// Parse errors are reported through the same failure alert, which also
						// re-enables the send button.
						onFailure(json);
					}
				}

				@Override
				public void onFailure(JSONObject json) {
					Log.e("checkNickname", json.toString());
					dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "無法送出貼文", "可能是網路出了點問題，現在無法正常送出貼文，請稍候再試一次",
							"好", null);
					dialogAlert.show();
					imgSend.setEnabled(true);
					imgSend.setAlpha(0xFF);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	private void updateNickname(String circleId, JSONObject nickname, final String nicknameStr) {
		Log.e("updateNickname", nickname.toString());
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> c_data = new HashMap<String, Object>();
		// The full id-to-nickname map is sent as the circle's nickname custom field along with the
		// circle id.
		c_data.put("nickname", nickname);
		params.put("custom_fields", c_data);
		params.put("circle_id", circleId);
		try {
			mTA.ansocial.sendRequest("circles/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					Log.e("updateNickname", json.toString());
					// The nickname is saved locally only after the server accepts the map, and the
					// comment then uses the box's current text.
					SpfHelper.saveNickname(sRoom.getWallId(), nicknameStr);
					createComment(etComment.getText().toString());
				}

				@Override
				public void onFailure(JSONObject json) {
					Log.e("updateNickname", json.toString());
					dialogAlert = new MyDialog(PostDetailActivity.this, sRoom.getColor(), "無法送出貼文", "可能是網路出了點問題，現在無法正常送出貼文，請稍候再試一次",
							"好", null);
					dialogAlert.show();
					imgSend.setEnabled(true);
					imgSend.setAlpha(0xFF);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	public void createComment(final String content) {
		// The nickname field is hidden because a nickname is settled by the time a comment is
		// created.
		etNickname.setVisibility(View.GONE);
		PostHelper.createComment(this, sRoom, mPost, content, new PostHelper.AnSocialCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				Log.e("createComment", json.toString());
				imgSend.setEnabled(true);
				imgSend.setAlpha(0xFF);
				etComment.setText("");
				// A successful send reloads from page 1 with scrolling, and unsent local comments
				// survive that reload through tmp.
				page = 1;
				commentHpr.getComments(true);
			}

			@Override
			public void onFailure(JSONObject json) {
				Log.e("createComment", json.toString());
				// A failed send is kept locally with an empty id and sent=false. Page-1 reloads
				// carry it over, appending it after the server comments.
				dataComment.add(new Comment("", content, SpfHelper.getNickname(sRoom.getWallId()), SpfHelper
						.getInstance(PostDetailActivity.this).getUserId(), false));
				etComment.setText("");
				imgSend.setEnabled(true);
				imgSend.setAlpha(0xFF);
				mAdapter.notifyDataSetChanged();
				listComment.smoothScrollToPosition(listComment.getCount() - 1);
			}
		});
	}

	/**
	 * Header row for loading older comments. setLoading swaps its label and line for a spinner
	 * while a request runs.
	 */
	private class LoadMoreButton extends RelativeLayout {
		private TextView textLoadmore;
		private View line2;
		private ProgressBar pbLoadmore;

		public LoadMoreButton(Context ct) {
			super(ct);

			textLoadmore = mTA.mSr.mUI.mTv.textInit(ct, 26, 0x80ffffff, StAsset.getInstance(ct).mFontDSF,
					mTA.mSr.id++, "載入更多留言...");
			textLoadmore.setGravity(Gravity.CENTER);

			line2 = new View(ct);
			line2.setBackgroundColor(0xFFFFFFFF);

			pbLoadmore = new ProgressBar(ct);
			pbLoadmore.setVisibility(GONE);

			addView(line2, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2, new int[] {
					RelativeLayout.ALIGN_PARENT_BOTTOM }));
			addView(textLoadmore, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, 64, new int[] { RelativeLayout.CENTER_IN_PARENT }));
			addView(pbLoadmore, mTA.mSr.mUI.mLayout.relParam(60, 60, new int[] { RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.CENTER_HORIZONTAL }));
			setLoading(false);
		}

		/**
		 * The label and spinner are never both visible, so the button cannot show as loading and
		 * idle at once.
		 */
		public void setLoading(boolean loading) {
			if (loading) {
				line2.setVisibility(GONE);
				textLoadmore.setVisibility(GONE);
				pbLoadmore.setVisibility(VISIBLE);
			} else {
				line2.setVisibility(VISIBLE);
				textLoadmore.setVisibility(VISIBLE);
				pbLoadmore.setVisibility(GONE);
			}
		}
	}
}
