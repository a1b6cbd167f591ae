/*
 * Shows one chat room's wall of posts, with the whole view tree built in code in onCreate and kept
 * in step with the static RoomHelper.sRoom. Posts load page by page from the social service's
 * posts/query.json into postList, which PostListAdapter shows. Each post then gets a background
 * like lookup. The paging fields page, totalPostCount and loadingNextPage are shared by the scroll
 * listener and the request callbacks. The online member count comes from a two-step chain on
 * mTA.anIM: topic info, then client status. A Broadcast banner sits in the list header, and the
 * inbox panel and sign-in view overlay the page. Results sent back from other screens pass through
 * onActivityResult, which deletes a post, restyles the room or reloads one post.
 */
package co.vallemex.tiniroom.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import co.vallemex.tiniroom.adapter.PostListAdapter;
import co.vallemex.tiniroom.helper.NotificationReadHelper;
import co.vallemex.tiniroom.helper.NotificationReadHelper.FetchNotiReadListener;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.utils.AlphaChanger;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.utils.ImageLoader;
import co.vallemex.tiniroom.view.LoadingView;
import co.vallemex.tiniroom.view.ShareDialog;
import co.vallemex.tiniroom.view.SignInView;
import co.vallemex.tiniroom.view.ViewInbox;
import co.vallemex.tiniroom.view.ViewInbox.FetchDataListener;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends BaseActivity {
	/**
	 * Public and static so other screens can ask for a reload. onCreate sets it to true, and
	 * refreshData(true) clears it once a page-1 load starts. onResume passes it to refreshData, so
	 * setting it to true elsewhere makes the next resume reload posts, the banner and the inbox.
	 */
	public static boolean needRefresh = true;
	
	private TiniroomApplication mTA;
	private RelativeLayout main;
	private ImageView imgBackground;
	private View colorMask;
	private ImageView btnCreatePost;
	private TextView textTitle, textTopic, textShare, textNoti, textNoData, textMemberCount;
	private View dot;
	private ArrayList<Post> postList;
	private PostListAdapter mPostListAdapter;
	private ImageLoader imageLoader;
	private ListView listViewPost;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The first flag is set by onScroll whenever the last adapter item is visible. The second
	 * blocks a second next-page request while one is pending, and is cleared by both query
	 * callbacks and by a failed send.
	 */
	private boolean isListViewScrollButtom = false, loadingNextPage = false;
	private ImageView imgNoData;
	private RelativeLayout footer, emptyView, listHeaderView;
	/**
	 * page is the page number last requested, totalPostCount is meta.total from the latest query,
	 * and onlineMemberCount is written in the AnIM status callback and then read inside a
	 * UI-thread runnable.
	 */
	private int page = 1, totalPostCount = 0, onlineMemberCount;
	private LoadingView mLd;
	private ImageView btnMore;
	private ShareDialog shareDialog;
	private ViewInbox mInboxView;
	public SignInView mSignInView;
	private NotificationReadHelper notiReadHelper;
	/**
	 * The banner is the list's header row. It is also handed to notiReadHelper in onPause, so its
	 * read state goes with each pause.
	 */
	private Broadcast broadcastView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before SpfHelper.getClientId and the other static SpfHelper getters used in this
		// activity.
		SpfHelper.getInstance(this);

		Log.e("clientId", SpfHelper.getClientId());
		mTA = (TiniroomApplication) getApplicationContext();
		notiReadHelper = new NotificationReadHelper(this);
		needRefresh = true;
		imageLoader = new ImageLoader(this);		
		postList = new ArrayList<Post>();
		
		// Footer row with a spinner. onScroll adds it only while posts remain to load, and the
		// scroll listener or showEmptyView takes it off again.
		footer = new RelativeLayout(this);
		footer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mTA.mSr.mResolK.szPDtoPC(100)));
		ProgressBar mPb = new ProgressBar(this);
		footer.addView(mPb, mTA.mSr.mUI.mLayout.relParam(60, 60, new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL }, new int[] { 0, 28, 0, 0 }));
		
		// Children of main are drawn in the order they are added. Views added later, such as the
		// header row, the inbox and the sign-in view, therefore cover the post list.
		main = new RelativeLayout(this);
		main.setBackgroundColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		
		imgBackground =  new ImageView(this);
		imgBackground.setScaleType(ScaleType.CENTER_CROP);
		main.addView(imgBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Full-screen tint over the cover photo. refreshRoom gives it the room colour at alpha
		// 0xdb.
		colorMask = new View(this);
		main.addView(colorMask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		ImageView btnBack = new ImageView(this);
		btnBack.setId(mTA.mSr.id++);
		btnBack.setImageResource(R.drawable.bu_close);
		btnBack.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnBack, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[] { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP }));
		
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		btnMore = new ImageView(this);
		btnMore.setId(mTA.mSr.id++);
		btnMore.setImageResource(R.drawable.bu_more);
		btnMore.setOnTouchListener(new LsrImgAlphaTouch(128));
		main.addView(btnMore, mTA.mSr.mUI.mLayout.relParam(120, 106, new int[] { RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP }));
		
		btnMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(RoomActivity.this, RoomSettingsActivity.class);
				// Request code 1 is not checked on return. onActivityResult acts only on the
				// "refresh" extra.
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
			
		});
		
		// The 120-unit side margins keep the title clear of the 120-wide back and more buttons at
		// the two top corners.
		textTitle = mTA.mSr.mUI.mTv.textInit(this, 34, Color.WHITE, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, RoomHelper.sRoom.getName());
		textTitle.setEllipsize(TruncateAt.END);
		textTitle.setSingleLine();
		textTitle.setGravity(Gravity.CENTER);
		main.addView(textTitle, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 106,
				new int[] { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 120, 0, 120, 0 }));
		
		View headerLine = new View(this);
		headerLine.setId(mTA.mSr.id++);
		headerLine.setBackgroundColor(Color.WHITE);
		main.addView(headerLine, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 2,
				new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, btnBack.getId() }, new int[] { 38, 0, 38, 0 }));
		
		// Row under the header line that holds the chat button, the share and notification pills,
		// and the unread dot.
		RelativeLayout headerView = new RelativeLayout(this);
		headerView.setId(mTA.mSr.id++);

		textTopic = mTA.mSr.mUI.mTv.textInit(this, 26, RoomHelper.sRoom.getColor(), StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "進入聊天");
		textTopic.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// This starting text stays until the client-status callback in getTopicParties replaces it
		// with the live count.
		textMemberCount = mTA.mSr.mUI.mTv.textInit(this, 26, 0xff919191, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "0 人在線上");
		textMemberCount.setGravity(Gravity.CENTER_VERTICAL);

		textShare = mTA.mSr.mUI.mTv.textInit(this, 26, RoomHelper.sRoom.getColor(), StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "分享房間");
		textNoti = mTA.mSr.mUI.mTv.textInit(this, 26, RoomHelper.sRoom.getColor(), StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, "通知");
		textShare.setOnTouchListener(new AlphaChanger(0.5f));
		textShare.setGravity(Gravity.CENTER);
		textNoti.setOnTouchListener(new AlphaChanger(0.5f));
		textNoti.setGravity(Gravity.CENTER);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		// All eight radii are set to c, an x and a y radius for each of the four corners, so each
		// pill is fully rounded. Each of the three pills below gets its own GradientDrawable built
		// the same way.
		float c = mTA.mSr.mResolK.szPDtoPC(32);
		gd.setCornerRadii(new float[] { c,c,c,c,c,c,c,c });		

		RelativeLayout btnTopic = new RelativeLayout(this);
		btnTopic.setId(mTA.mSr.id++);
		btnTopic.setOnTouchListener(new AlphaChanger(0.5f));
		
		textNoti.setBackgroundDrawable(gd);
		
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadii(new float[] { c,c,c,c,c,c,c,c });
		btnTopic.setBackgroundDrawable(gd);		
		
		gd = new GradientDrawable();
		gd.setColor(Color.WHITE);
		gd.setCornerRadii(new float[] { c,c,c,c,c,c,c,c });
		textShare.setBackgroundDrawable(gd);
		
		
		headerView.addView(btnTopic,
				mTA.mSr.mUI.mLayout.relParamX(356, 64, new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT }, new int[4]));
		btnTopic.addView(textTopic, mTA.mSr.mUI.mLayout.relParamX(LayoutParams.WRAP_CONTENT, 64,
				new int[] { RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_RIGHT }, new int[] { 0, 0, 32, 0 }));
		btnTopic.addView(textMemberCount, mTA.mSr.mUI.mLayout.relParamX(LayoutParams.WRAP_CONTENT, 64,
				new int[] { RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT }, new int[] { 32, 0, 0, 0 }));
		
		headerView.addView(textShare,
				mTA.mSr.mUI.mLayout.relParamX(154, 64, new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.RIGHT_OF, btnTopic.getId() }, new int[] { 14, 0, 0, 0 }));
		headerView.addView(textNoti,
				mTA.mSr.mUI.mLayout.relParamX(106, 64, new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.RIGHT_OF, textShare.getId() }, new int[] { 14, 0, 0, 0 }));		
		
		// Red dot at the top-right of the header row. The inbox fetch listener below shows it when
		// the inbox count is above zero and hides it otherwise.
		dot = new View(this);
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.getPaint().setColor(0xffdd453a);
		dot.setBackgroundDrawable(oval);
		dot.setVisibility(View.GONE);
		headerView.addView(dot, mTA.mSr.mUI.mLayout.relParamX(22, 22, new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT }, new int[4]));


		textNoti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens or closes the inbox panel added near the end of onCreate.
				mInboxView.toggle();
			}

		});

		textShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog text is the qr_tip string followed by the room's circle id. Each tap
				// also logs every loaded post's photo URL.
				shareDialog = new ShareDialog(v.getContext(), RoomHelper.sRoom.getColor(), 
						getString(R.string.qr_tip) + RoomHelper.sRoom.getCircleId(), RoomHelper.sRoom.getName());
				shareDialog.show();
				for(int i = 0; i < postList.size(); i++){
					Log.e("postList.img" + i, postList.get(i).getPhotoUrl());
				}
			}
			
		});
		
		btnTopic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-in user goes straight to chat. Anyone else first sees the sign-up view,
				// and chat opens from its success callback.
				if (SpfHelper.isLogin()) {
					Intent i = new Intent();
					i.setClass(RoomActivity.this, ChatActivity.class);
					startActivity(i);
				} else {
					mSignInView.show(Constant.UserAction.SIGN_UP,
						RoomHelper.sRoom, new SignInView.OnActionSuccessListener() {
							@Override
							public void OnActionSuccess() {
								Intent i = new Intent();
								i.setClass(RoomActivity.this,
									ChatActivity.class);
								startActivity(i);
							}
						});
				}
			}
			
		});
			
		mPostListAdapter = new PostListAdapter(this, postList, RoomHelper.sRoom);
		listViewPost = new ListView(this);
		listViewPost.setDividerHeight(0);
		
		mSwipeRefreshLayout = new SwipeRefreshLayout(this);
		mSwipeRefreshLayout.setProgressViewOffset(true, mTA.mSr.mResolK.szPDtoPC(-84), mTA.mSr.mResolK.szPDtoPC(104));
		
		mSwipeRefreshLayout.addView(listViewPost);
		
		main.addView(mSwipeRefreshLayout,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[] { RelativeLayout.BELOW,
						headerLine.getId() }));
		// Pull-to-refresh reloads page 1 and refetches the banner and inbox through
		// refreshData(true).
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			  @Override
			  public void onRefresh() {
			    refreshData(true);
			  }
			});
		
		// The list header starts with a 104-unit spacer. The header row is laid over the top of
		// the list, and the spacer keeps the banner and first post from sitting under it.
		listHeaderView = new RelativeLayout(this);
		View topMargin = new View(this);
		topMargin.setId(mTA.mSr.id++);
		listHeaderView.addView(topMargin, mTA.mSr.mUI.mLayout.relParamX(LayoutParams.MATCH_PARENT, 104,
				new int[] { RelativeLayout.ALIGN_PARENT_TOP }, new int[4]));
		
		broadcastView = new Broadcast(this);
		broadcastView.setId(mTA.mSr.id++);
		listHeaderView.addView(broadcastView, mTA.mSr.mUI.mLayout.relParamX(644, LayoutParams.WRAP_CONTENT,
					new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, topMargin.getId() }, new int[4]));
		listHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		listViewPost.addHeaderView(listHeaderView);
		listViewPost.setAdapter(mPostListAdapter);
		listViewPost.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Pages on scroll. The bottom flag comes from onScroll, and only an idle state at the
		// bottom can ask for more. Example: 10 posts loaded with a total of 25 means page goes to
		// 2 and getPostsList(2) runs. Once 25 are loaded, the footer spinner is removed instead.
		listViewPost.setOnScrollListener(new OnScrollListener() {
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE && isListViewScrollButtom == true){
					Log.e("onScrollStateChanged", "" + totalPostCount);
					if(postList.size() < totalPostCount){										
						// A next page still on its way is not asked for again.
						if(loadingNextPage){
							return;
						}
						loadingNextPage = true;
						// page is advanced before the call, because getPostsList sends the page
						// field and uses its argument only to reset to 1.
						page++;
						getPostsList(page);
						Log.e("onScrollStateChanged", "load more");
					}else{
						if(listViewPost.getFooterViewsCount() > 0 ){
					    	runOnUiThread(new Runnable(){

								@Override
								public void run() {
									listViewPost.removeFooterView(footer);
								}
					    		
					    	});
						}	
					}
				}
			
			}
		
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
				// totalItemCount counts the header and any footer as well as posts, so this is
				// true when the last row of any kind is in view.
				isListViewScrollButtom = (firstVisibleItem + visibleItemCount == totalItemCount);
				// The footer is added at most once, and only when some posts exist but fewer than
				// meta.total. Before the first load, both counts are 0 and no footer appears.
				if(listViewPost.getFooterViewsCount() == 0 && postList.size() < totalPostCount && postList.size() != 0){
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							listViewPost.addFooterView(footer);
						}
						
					});
				}
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// restore full alpha on the views with ids 6 and 5 in each visible row
						for (int i = 0; i < visibleItemCount; i++) {
							if(view.getChildAt(i).findViewById(6) != null &&
									view.getChildAt(i).findViewById(6).getAlpha() != 1f){
								view.getChildAt(i).findViewById(6).setAlpha(1f);
							}
							if(view.getChildAt(i).findViewById(5) != null &&
									view.getChildAt(i).findViewById(5).getAlpha() != 1f){
								view.getChildAt(i).findViewById(5).setAlpha(1f);
							}
						}
					}
					
				});
			}
		
		});
		
		// Added after the swipe layout, so this row is drawn over the list's top. The list header
		// spacer leaves room for it.
		main.addView(headerView,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, new int[] { RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, headerLine.getId() }, new int[] { 38, 20, 38, 0 }));	

		View botMargin = new View(this);
		botMargin.setId(mTA.mSr.id++);
		main.addView(botMargin, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, 26,
				new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM }));
				
		btnCreatePost = new ImageView(this);
		btnCreatePost.setImageResource(R.drawable.bu_add);

		// The add button joins the tree only if the room is not read-only or the current user owns
		// the room. Its click listener is set either way.
		if (!RoomHelper.sRoom.isReadOnly() || RoomHelper.sRoom.getOwnerId().equals(SpfHelper.getUserId())) {
		main.addView(btnCreatePost, mTA.mSr.mUI.mLayout.relParam(130, 130,
				new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ABOVE, botMargin.getId() }));
		}

		btnCreatePost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button grows to 1.2 over 300 ms, then shrinks back to 1 over another 300 ms.
				// Only when the second animation ends does the create-post screen, or the sign-up
				// view for a logged-out user, open.
				btnCreatePost.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).setListener(new AnimatorListener(){

					@Override
					public void onAnimationCancel(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						btnCreatePost.animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(new AnimatorListener(){
							@Override
							public void onAnimationCancel(Animator arg0) {}
							@Override
							public void onAnimationEnd(Animator arg0) {
								if(SpfHelper.isLogin()){
									Intent i = new Intent();
									i.setClass(RoomActivity.this, CreatePostActivity.class);
									startActivity(i);
								}else{
						    		mSignInView.show(Constant.UserAction.SIGN_UP, RoomHelper.sRoom, 
						    				new SignInView.OnActionSuccessListener() {
					    				@Override
					    				public void OnActionSuccess() {
											Intent i = new Intent();
											i.setClass(RoomActivity.this, CreatePostActivity.class);
											startActivity(i);
					    				}
						    		});
								}	
							}
							@Override
							public void onAnimationRepeat(Animator arg0) {}
							@Override
							public void onAnimationStart(Animator arg0) {}
		        		}).start();
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
				}).start();
			}
		});
		
		// Set no data view
		emptyView = new RelativeLayout(this);
		// Empty state under the header line. Its image and text are swapped between the
		// network-error message (empty01) and the no-posts message (empty02).
		imgNoData = new ImageView(this);
		imgNoData.setId(mTA.mSr.id++);
		imgNoData.setImageResource(R.drawable.empty01);
		emptyView.addView(imgNoData, mTA.mSr.mUI.mLayout.relParam(110, 110,
				new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP }));

		textNoData = mTA.mSr.mUI.mTv.textInit(this, 30, 0xb3ffffff, StAsset.getInstance(this).mFontDSF, mTA.mSr.id++, 
				"可能是網路出了點問題，現在無法正常載入貼文，請下拉重試");
		textNoData.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyView.addView(textNoData, mTA.mSr.mUI.mLayout.relParam(490, LayoutParams.WRAP_CONTENT,
				new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, imgNoData.getId() }, new int[] { 0, 20, 0, 0 }));
				
		main.addView(emptyView,
				mTA.mSr.mUI.mLayout.relParam(490, LayoutParams.WRAP_CONTENT, new int[] { RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.BELOW, headerLine.getId() }, new int[] { 0, 298, 0, 0 }));
		// Starts hidden. The query failure handler or showEmptyView shows it.
		emptyView.setVisibility(View.GONE);

		mLd = new LoadingView(this, false);
		main.addView(mLd, mTA.mSr.mUI.mLayout.relParam(100, 100, new int[] { RelativeLayout.CENTER_IN_PARENT }));
		// The spinner is shown at start and hidden by the first callback of a post query.
		mLd.myShow();

		mInboxView = new ViewInbox(this, RoomHelper.sRoom, notiReadHelper);
		mInboxView.setOnFetchFinishListener(new FetchDataListener() {
			
			@Override
			public void onFinish(int inboxCount) {
				Log.e("fetchInboxData", "" + inboxCount);
				if (inboxCount > 0) {
					dot.setVisibility(View.VISIBLE);
				} else {
					dot.setVisibility(View.GONE);
				}				
			}
			
		});
		// Added after the list and header, so when shown the inbox panel is drawn over them.
		main.addView(mInboxView,
				mTA.mSr.mUI.mLayout.relParamX(645, RelativeLayout.LayoutParams.MATCH_PARENT,
						new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP }, null));
		
		mSignInView = new SignInView(RoomActivity.this);
		// Added last, so the sign-in view covers everything. onBackPressed closes it before
		// anything else.
		main.addView(mSignInView, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, null));
		
		setContentView(main);
		
		Log.e("userId", SpfHelper.getUserId() + "?");
		
		// Only restyles the room and reads any push payload here. The posts themselves load in
		// onResume, which runs after onCreate and finds needRefresh set to true.
		refreshRoom();
		checkBundle();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Passes the room and the banner to notiReadHelper. The banner's hasReaded,
		// statusNeedUpdate and getBroadcastId carry whether its broadcast was dismissed.
		notiReadHelper.updateNotificationReadStatus(RoomHelper.sRoom, broadcastView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData(needRefresh);
	}

	/**
	 * With false, only the room styling and the online count are refreshed. With true, page 1 is
	 * requested, needRefresh is cleared and the banner and inbox are refetched as well.
	 */
	public void refreshData(boolean fetchPostData) {
		if (fetchPostData) {
			getPostsList(1);
			needRefresh = false;

			refreshBroadcastAndNotification();
		}
		
		refreshRoom();
		getTopicParties();
	}

	public void refreshBroadcastAndNotification() {
		// When the helper has no read status yet, it fetches the remote set of read notification
		// ids once and gives it to both the banner and the inbox. Otherwise each is passed null
		// and reads the local set itself.
		if (!notiReadHelper.hasReadedStatus()) {
			notiReadHelper.getRemoteNotificationRead(new FetchNotiReadListener() {

				@Override
				public void onFailure(JSONObject arg0) {
				}

				@Override
				public void onSuccess(Set<String> readedNotiId) {
					refreshBroadcast(readedNotiId);
					refreshInbox(readedNotiId);
				}

			});
		} else {
			refreshBroadcast(null);
			refreshInbox(null);
		}
	}

	public void refreshBroadcast(Set<String> readed_ids) {
		// null means "read the local set first". Once that local read succeeds, the resulting set
		// goes to the banner's fetchData.
		if (readed_ids == null) {
			notiReadHelper.getLocalNotificationRead(broadcastView, RoomHelper.sRoom, new FetchNotiReadListener() {

				@Override
				public void onFailure(JSONObject arg0) {
				}

				@Override
				public void onSuccess(Set<String> readedNotiId) {
					broadcastView.fetchData(readedNotiId);
				}

			});
		} else {
			broadcastView.fetchData(readed_ids);
		}
	}
	
	public void refreshInbox(Set<String> readed_ids) {
		// Same null rule as refreshBroadcast, but the set of read ids goes to the inbox's remote
		// fetch.
		if (readed_ids == null) {
			notiReadHelper.getLocalNotificationRead(broadcastView, RoomHelper.sRoom, new FetchNotiReadListener() {

				@Override
				public void onFailure(JSONObject arg0) {
				}

				@Override
				public void onSuccess(Set<String> readedNotiId) {
					mInboxView.fetchRemoteInboxData(readedNotiId);
				}

			});
		} else {
			mInboxView.fetchRemoteInboxData(readed_ids);
		}
	}
	
	/**
	 * Fetches one post by id from posts/get.json. The first returned post refreshes the list item
	 * with the same id. If no item matches, the list is still redrawn unchanged. An empty posts
	 * array throws at getJSONObject(0) and is only logged.
	 */
	public void refreshOnePostOnList(final Post post){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("post_ids", post.getId());

		try {
			mTA.ansocial.sendRequest("posts/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject arg0) {
					Log.e("getPostsList", arg0.toString());
					// Stops the pull-to-refresh spinner and the centre loader even though only one
					// post was asked for.
					mSwipeRefreshLayout.setRefreshing(false);
					mLd.myHide();			
				}

				@Override
				public void onSuccess(JSONObject arg0) {
					Log.e("getPosts", arg0.toString());
					mLd.myHide();
					try {
						JSONArray posts = arg0.getJSONObject("response").getJSONArray("posts");
						JSONObject postJSON = posts.getJSONObject(0);
						for(int i=0; i<postList.size(); i++){
							// Only the first match is refreshed, then the loop stops.
							if(post.getId() != null && postList.get(i).getId().equals(post.getId())){
								postList.get(i).refreshPost(postJSON);
								break;
							}		
						}
						mPostListAdapter.notifyDataSetChanged();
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
	 * pageNum is used only to reset page to 1. Any other value is ignored, and the request sends
	 * the page field, which callers must advance first, as the scroll listener does.
	 */
	public void getPostsList(final int pageNum){
		if(pageNum == 1){
			page = 1;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		// Asks only for posts whose custom field "disabled" is "false", on this room's wall,
		// newest first.
		custom_fields.put("disabled", "false");
		params.put("custom_fields", custom_fields);
		params.put("wall_id", RoomHelper.sRoom.getWallId());
		params.put("sort", "-created_at");
		params.put("page", page);
		Log.e("params", params.toString());
		
		try {
			mTA.ansocial.sendRequest("posts/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject arg0) {
					Log.e("getPostsList", arg0.toString());
					// Clears the in-flight flag so the bottom-of-list scroll can try again.
					loadingNextPage = false;
					mSwipeRefreshLayout.setRefreshing(false);
					mLd.myHide();
					Log.e("getPostsList", postList.size() + "");
					// The network-error empty view appears only when nothing is loaded yet. A
					// failed later page leaves the loaded posts in place.
					if(postList.size() == 0){
						imgNoData.setImageResource(R.drawable.empty01);
						textNoData.setText("可能是網路出了點問題，現在無法正常載入貼文，請下拉重試");
						emptyView.setVisibility(View.VISIBLE);
					}
					
					// Steps page back so the next bottom scroll asks for the same page again.
					// Example: if page 3 fails, page becomes 2, and the next scroll raises it to 3
					// and retries.
					if(page != 1){
						page--;
					}
				}

				@Override
				public void onSuccess(JSONObject arg0) {
					loadingNextPage = false;
					mLd.myHide();
					mSwipeRefreshLayout.setRefreshing(false);
					try {		
						JSONArray posts= arg0.getJSONObject("response").getJSONArray("posts");
						// The server total drives paging. The scroll listener keeps loading while
						// postList.size() is below it.
						totalPostCount = arg0.getJSONObject("meta").getInt("total");
						
						// Page 1 replaces the list, and any later page is appended to it.
						if (page == 1) {
							postList.clear();
						}
						for(int i=0; i<posts.length(); i++){
							// Each post has its own try, so one malformed post is skipped and the
							// rest of the page is still added.
							try{
								String ownerAnid = "", id, userId, title, content, photoUrl, webpage_link, youtube_link;
								id = posts.getJSONObject(i).getString("id");
								title = posts.getJSONObject(i).getString("title");
								if(posts.getJSONObject(i).has("content")){
									content = posts.getJSONObject(i).getString("content");
								}else{
									content = "";
								}
								
								// Both counts are required. If either is missing, getInt throws
								// and this post is skipped.
								int like_count = posts.getJSONObject(i).getInt("likeCount");
								int comment_count = posts.getJSONObject(i).getInt("commentCount");
								int disabled_comment_count = 0;
								String nickname = "";
								photoUrl = "";
								userId = "";
								webpage_link = "";
								youtube_link= "";

								// 暱稱、網頁、影片連結
								if(posts.getJSONObject(i).has("customFields")){
									JSONObject customFields = posts.getJSONObject(i).getJSONObject("customFields");
									nickname = customFields.optString("nickname", "");
									webpage_link = customFields.optString("webpage_link", "");
									youtube_link = customFields.optString("youtube_link", "");
									// The server stores this count as a string in customFields. It
									// reads as 0 when absent or not a number.
									disabled_comment_count = customFields.optInt("disabled_comment_count", 0);
								}
								
								// 相簿照片
								if(posts.getJSONObject(i).has("imageIds")){
									// Only the first image's url becomes the post's photo, and an
									// empty imageIds array leaves photoUrl empty.
									if(posts.getJSONObject(i).getJSONArray("imageIds").length() > 0){
										JSONObject imageIds = (JSONObject) posts.getJSONObject(i).getJSONArray("imageIds").get(0);
										photoUrl = imageIds.getString("url");
									}
								}

								// 作者id
								if(posts.getJSONObject(i).has("user")){
									// When a user object is present, its id and its customFields
									// object are required. Only anid inside customFields is
									// optional.
									userId = posts.getJSONObject(i).getJSONObject("user").getString("id");
									JSONObject userCustoms = posts.getJSONObject(i).getJSONObject("user").getJSONObject("customFields");
									if (userCustoms.has("anid")) {
										ownerAnid = posts.getJSONObject(i).getJSONObject("user").getJSONObject("customFields").getString("anid");
									}
								}
								Post p = new Post(id, nickname, userId, ownerAnid, title, content, photoUrl,  webpage_link, youtube_link, like_count, comment_count, disabled_comment_count);
								postList.add(p);
								// The index is the position this post was just added at. The like
								// lookup takes the post at that index and writes its result to it.
								queryLike(postList.size()-1);
							}catch (JSONException e) {
								e.printStackTrace();
							}catch(NullPointerException e){
								e.printStackTrace();
							}
						}
						if(page == 1){
							// After a first-page load or refresh, the list scrolls back to the
							// top.
							listViewPost.smoothScrollToPosition(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("postList.size()", postList.size() + "");		
					// Run after the loop, so an empty first page shows the no-posts state and
					// removes the footer.
					showEmptyView();
					mPostListAdapter.notifyDataSetChanged();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			// If the request could not be sent, the in-flight flag is cleared. page keeps the
			// value the caller gave it.
			loadingNextPage = false;
		}      
	}
	
	/**
	 * 在背景 thread 查詢目前使用者是否按讚過指定的貼文，有的話記錄 likeId
	 */
	private void queryLike(final int index){	
		// The post is taken now, since a page-1 reload may clear and refill postList before the
		// lookup returns.
		final Post post = postList.get(index);
		// The request is sent from a new thread. The success callback sets the post's likeId and
		// adds its id to mTA.likeSet, then redraws the list through runOnUiThread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				// When no user id is stored, or it is empty, the literal "_NULL_" is sent as
				// user_id.
				String user_id = "_NULL_";
				if(!(SpfHelper.getUserId() == null || SpfHelper.getUserId().length() <= 0)){
					user_id = SpfHelper.getUserId();
				}
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("object_type", "Post");
				params.put("object_id", post.getId());
				params.put("user_id", user_id);
				try {
					mTA.ansocial.sendRequest("likes/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject arg0) {
							Log.e("queryLike", arg0.toString());
						}

						@Override
						public void onSuccess(JSONObject arg0) {
							Log.e("queryLike, userId=" + SpfHelper.getUserId() + "," + index + "," + post.getOwnerId(), arg0.toString());
							try {
								JSONArray likeList = arg0.getJSONObject("response").getJSONArray("likes");
								// An empty likes list leaves likeId unset. Otherwise only the
								// first like's id is kept.
								if(likeList.length() > 0){
									Log.e("getLike! :" + post.getContent(), "setLikeId");
									post.setLikeId(likeList.getJSONObject(0).getString("id"));
									mTA.likeSet.add(post.getId());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mPostListAdapter.notifyDataSetChanged();
										}
									});
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (ArrownockException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Hides the empty view when there is at least one post. With none, it shows the no-posts image
	 * and text and removes the footer spinner, because there is nothing left to page.
	 */
	public void showEmptyView(){
		if(postList.size() != 0){
			Log.e("postList.size()", "emptyView.setVisibility(View.GONE)");
			emptyView.setVisibility(View.GONE);
		}else{
			Log.e("postList.size()", "emptyView.setVisibility(View.VISIBLE)");
			imgNoData.setImageResource(R.drawable.empty02);
			textNoData.setText("這個房間目前沒有貼文，請按下方 + 新增您的貼文");
			emptyView.setVisibility(View.VISIBLE);
			if(listViewPost.getFooterViewsCount() > 0){
				listViewPost.removeFooterView(footer);
			}
		}
	}
	
	/**
	 * Applies the current RoomHelper.sRoom to every view that shows room data. The more button is
	 * shown only to logged-in users.
	 */
	private void refreshRoom() {
		if (SpfHelper.isLogin()){
			btnMore.setVisibility(View.VISIBLE);
			
		}else{
			btnMore.setVisibility(View.GONE);
		}

		mPostListAdapter.refreshRoom(RoomHelper.sRoom);
		textTopic.setTextColor(RoomHelper.sRoom.getColor());	
		textShare.setTextColor(RoomHelper.sRoom.getColor());	
		textNoti.setTextColor(RoomHelper.sRoom.getColor());
		mSwipeRefreshLayout.setColorSchemeColors(RoomHelper.sRoom.getColor());	
		textTitle.setText(RoomHelper.sRoom.getName());

		// The mask keeps the room's red, green and blue but sets alpha to 0xdb (219 of 255). For
		// example, room colour 0xff3366cc gives mask 0xdb3366cc over the cover photo.
		colorMask.setBackgroundColor(Color.argb(0xdb, Color.red(RoomHelper.sRoom.getColor()), Color.green(RoomHelper.sRoom.getColor()), Color.blue(RoomHelper.sRoom.getColor())));
		imageLoader.DisplayImage(RoomHelper.sRoom.getCoverPhotoUrl(), imgBackground, null);
		
		broadcastView.setTextColor(RoomHelper.sRoom.getColor());
	}
	

	
	/**
	 * 得到現在線上的成員數
	 */
	private void getTopicParties(){
		mTA.anIM.setCallback(new IAnIMCallback(){

			@Override
			public void bindAnPushService(AnIMBindAnPushServiceCallbackData arg0) {}

			@Override
			public void getClientId(AnIMGetClientIdCallbackData arg0) {}

			@Override
			public void getSessionInfo(AnIMGetSessionInfoCallbackData arg0) {}

			@Override
			public void getTopicList(AnIMGetTopicListCallbackData arg0) {}

			@Override
			public void messageSent(AnIMMessageSentCallbackData arg0) {}

			@Override
			public void receivedBinary(AnIMBinaryCallbackData arg0) {}

			@Override
			public void receivedMessage(AnIMMessageCallbackData arg0) {}

			@Override
			public void receivedNotice(AnIMNoticeCallbackData arg0) {}

			@Override
			public void receivedReadACK(AnIMReadACKCallbackData arg0) {}

			@Override
			public void receivedReceiveACK(AnIMReceiveACKCallbackData arg0) {}

			@Override
			public void receivedTopicBinary(AnIMTopicBinaryCallbackData arg0) {}

			@Override
			public void receivedTopicMessage(AnIMTopicMessageCallbackData arg0) {}

			@Override
			public void removeClientsFromTopic(AnIMRemoveClientsCallbackData arg0) {}

			@Override
			public void removeTopic(AnIMRemoveTopicCallbackData arg0) {}

			@Override
			public void statusUpdate(AnIMStatusUpdateCallbackData arg0) {}

			@Override
			public void unbindAnPushService(AnIMUnbindAnPushServiceCallbackData arg0) {}

			@Override
			public void updateTopic(AnIMUpdateTopicCallbackData arg0) {}

			@Override
			public void createTopic(AnIMCreateTopicCallbackData arg0) {}

			@Override
			public void addClientsToTopic(AnIMAddClientsCallbackData arg0) {}

			@Override
			public void getClientsStatus(AnIMGetClientsStatusCallbackData arg0) {
				if(!arg0.isError()){
					Log.e("getClientsStatus", arg0.getClientsStatus().toString());
					Map<String, Boolean> map = arg0.getClientsStatus();
					// The count is reset each time, so a new status reply replaces the old total
					// and never adds to it. Example: {a: true, b: false, c: true} gives 2.
					onlineMemberCount = 0;
					for(String key:map.keySet()){
						Log.e("getClientsStatus:" + key, "" + String.valueOf(map.get(key)));
						if(map.get(key) == true){
							onlineMemberCount++;
						}
					}
					// The label is set inside runOnUiThread, so it changes on the UI thread
					// whatever thread delivers the callback.
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							textMemberCount.setText(onlineMemberCount + " 人在線上");
						}
					
					});
				}
			}

			@Override
			public void getTopicInfo(AnIMGetTopicInfoCallbackData arg0) {
				if(!arg0.isError()){
					try {
						// The topic's party list is passed on as is, so every member of the topic
						// is asked about.
						mTA.anIM.getClientsStatus(arg0.getParties());
					} catch (ArrownockException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		Log.e("RoomHelper.sRoom.getTopicId()", RoomHelper.sRoom.getTopicId());
		try {
			mTA.anIM.getTopicInfo(RoomHelper.sRoom.getTopicId());
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 刪除貼文
	 * @param p : 要被刪掉的貼文
	 */
	private void removePostFromList(Post p){
		for(int i=0; i<postList.size(); i++){
			if(p.getId() != null && postList.get(i).getId().equals(p.getId())){
				postList.remove(i);
				break;
			}		
		}
		mPostListAdapter.notifyDataSetChanged();		
		showEmptyView();
	}
	
	/**
	 * 依回傳的 refresh 值處理：
	 * 0 : data 是貼文，把貼文從列表刪掉。
	 * 1 : 更新 room 的顏色及名字。
	 * 2 : data 是貼文，重新取得並更新這篇貼文。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		Log.e("RoomActivity.onActivityResult", resultCode+",");		
		// Bundle.getInt gives 0 when "refresh" is absent. The value is compared only with the
		// three Constant.PostActiviyRequestCode values, and any other value does nothing.
		if (data != null && data.getExtras() != null) {
			int refresh = data.getExtras().getInt("refresh");
			Log.e("RoomActivity.onActivityResult", refresh + "");		
			if (refresh == Constant.PostActiviyRequestCode.DELETE_POST) {
				// The post is rebuilt from the returned extras and used only if that yields an id.
				Post mPost = new Post(data.getExtras());
				if(mPost.getId() != null) {
					Log.e("RoomActivity.onActivityResult", mPost.getContent());
					removePostFromList(mPost);
				}
			}else if(refresh == Constant.PostActiviyRequestCode.REFRESH_ROOM){
				Log.e("RoomActivity.onActivityResult", RoomHelper.sRoom.getName());
				refreshRoom();
			}else if(refresh == Constant.PostActiviyRequestCode.REFRESH_POST) {
				Post mPost = new Post(data.getExtras());
				if(mPost.getId() != null) {
					Log.e("RoomActivity.onActivityResult", mPost.getContent());
					refreshOnePostOnList(mPost);
				}
			}
		}
	}

	/**
	 * 確認是不是被推播進來，是特定類型的推播就打開通知
	 */
	private void checkBundle() {
		// Only a launch with a "pushPayload" extra is handled. The payload is parsed as JSON,
		// malformed JSON is only logged, and only the six listed push types open the inbox.
		if (getIntent().hasExtra("pushPayload")){
			String pushPayload = getIntent().getStringExtra("pushPayload");
			try {
				Push push = new Push(new JSONObject(pushPayload));
				Log.e("push.circleId", push.getCircleId());
				Log.e("push.postId", push.getPostId() + "?");
				if (push.getType().equals("Report_comment") ||
						push.getType().equals("Report_post") ||
						push.getType().equals("Post") ||
						push.getType().equals("New_member") ||
						push.getType().equals("Comment") ||
						push.getType().equals("Like")) {
					showInbox(push);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 打開通知列表
	 */
	private void showInbox(Push push) {
		// Only shows the inbox panel. The push itself is not read here.
		mInboxView.show();
	}
	
	/**
	 * Card that shows the room's newest broadcast message. It stays hidden until getBroadcast
	 * finds one whose id is not in the read set. Its dismiss link animates it away and marks it
	 * read, and onPause then hands that state to the read helper.
	 */
	public class Broadcast extends RelativeLayout {
		private TextView textBroadcast;
		private String broadcastId = "";
		private String notification_read_id = "";
		/**
		 * Starts true and becomes false only when a banner is shown. Dismissing it sets it back to
		 * true and also sets statusNeedUpdate.
		 */
		private boolean hasReaded = true;
		private boolean statusNeedUpdate = false;
		/**
		 * Lets the anonymous listeners below refer to the banner itself, where plain this would
		 * mean the listener.
		 */
		private Broadcast self = this;
		
		public Broadcast(Context context) {
			super(context);
			RelativeLayout main = new RelativeLayout(context);
			// This local main is the banner's white card, separate from the activity's root, and
			// gets an id so the bottom spacer can be placed BELOW it.
			main.setId(mTA.mSr.id++);
			
			GradientDrawable gdBc = new GradientDrawable();
			gdBc.setColor(Color.WHITE);

			float cornerBc = 20;
			gdBc.setCornerRadii(new float[] { cornerBc, cornerBc, cornerBc, cornerBc, cornerBc, cornerBc, cornerBc, cornerBc });
			main.setBackgroundDrawable(gdBc);
			
			textBroadcast = mTA.mSr.mUI.mTv.textInit(context, 26, RoomHelper.sRoom.getColor(), StAsset.getInstance(context).mFontDSF, mTA.mSr.id++, "");
			
			main.addView(textBroadcast, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					new int[] { RelativeLayout.ALIGN_PARENT_TOP }, new int[] { 32, 32, 32, 0 }));
			
			TextView textCloseBroadcast = mTA.mSr.mUI.mTv.textInit(context, 26, 0xff919191, StAsset.getInstance(context).mFontDSF, mTA.mSr.id++, "");
			textCloseBroadcast.setText("好，我知道了");
			textCloseBroadcast.setPadding(0, 0, 32, 32);
			textCloseBroadcast.setOnTouchListener(new AlphaChanger(0.5f));
			
			main.addView(textCloseBroadcast, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					new int[] { RelativeLayout.BELOW, textBroadcast.getId(), RelativeLayout.ALIGN_PARENT_RIGHT }, new int[4]));
			
			textCloseBroadcast.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The card grows to 1.06 over 250 ms, then shrinks to 0 over 150 ms. At the
					// end it is hidden, marked read and flagged for a status update, and its scale
					// is set back to 1 so it appears at full size if shown again.
					self.animate().scaleX(1.06f).scaleY(1.06f).setDuration(250).setListener(new AnimatorListener(){

						@Override
						public void onAnimationCancel(Animator arg0) {
						}

						@Override
						public void onAnimationEnd(Animator arg0) {
																			
							self.animate().scaleX(0f).scaleY(0f).setDuration(150).setListener(new AnimatorListener(){

								@Override
								public void onAnimationCancel(Animator arg0) {
								}

								@Override
								public void onAnimationEnd(Animator arg0) {
									self.setVisibility(View.GONE);
									hasReaded = true;
									statusNeedUpdate = true;
									self.setScaleX(1f);
									self.setScaleY(1f);
								}

								@Override
								public void onAnimationRepeat(Animator arg0) {
								}

								@Override
								public void onAnimationStart(Animator arg0) {
								}
								
							}).start();
						}

						@Override
						public void onAnimationRepeat(Animator arg0) {
						}

						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
					}).start();
				}

			});

			// 38-unit gap below the card, separating it from the first post row.
			View botMargin = new View(context);
			
			this.addView(main);
			this.addView(botMargin, mTA.mSr.mUI.mLayout.relParam(
					RelativeLayout.LayoutParams.MATCH_PARENT, 38,
					new int[] { RelativeLayout.BELOW, main.getId() }));
			
			// The whole banner starts hidden. Only getBroadcast makes it visible.
			this.setVisibility(View.GONE);
		}
		
		public boolean statusNeedUpdate() {
			return statusNeedUpdate;
		}
		
		public boolean hasReaded() {
			return hasReaded;
		}

		public String getBroadcastId() {
			return broadcastId;
		}

		public void fetchData(Set<String> readedNotiId) {
			// readedNotiId must not be null, since both this log line and the later contains check
			// use it.
			Log.e("broadcast.fetchData", readedNotiId.toString());
			getBroadcast(readedNotiId);
		}

		/**
		 * Queries this circle's broadcasts newest first and looks only at the first one. An empty
		 * list throws JSONException, which leaves message null, so nothing is shown.
		 */
		private void getBroadcast(final Set<String> readedNotiId) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("circle_id", RoomHelper.sRoom.getCircleId());
			params.put("sort", "-created_at");
			try {
				mTA.ansocial.sendRequest("objects/broadcast/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {

					@Override
					public void onFailure(JSONObject arg0) {
						Log.e("Braocast.getBroadcast", arg0.toString());
					}

					@Override
					public void onSuccess(final JSONObject arg0) {
						Log.e("Braocast.getBroadcast", arg0.toString());
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String message = null;
								
								try {
									message = arg0.getJSONObject("response").getJSONArray("broadcasts").getJSONObject(0).getString("message");
									broadcastId = arg0.getJSONObject("response").getJSONArray("broadcasts").getJSONObject(0).getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								Log.e(broadcastId, readedNotiId.contains(broadcastId) + "");
								// Shown only when a message was read and its id is not in the read
								// set. When this check fails, the banner's visibility is left as
								// it was.
								if (message != null && !readedNotiId.contains(broadcastId)) {
									textBroadcast.setText(message);
									self.setVisibility(View.VISIBLE);
									hasReaded = false;
								}
							}
						
						});
					}
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
			}
		}

		public void setTextColor(int color) {
			textBroadcast.setTextColor(color);			
		}
	}
	/**
	 * Back closes the sign-in view first, then the inbox, and only leaves the activity when
	 * neither is showing.
	 */
	@Override
	public void onBackPressed() {
		if (mSignInView.isShown()){
			mSignInView.hide();
		} else if (mInboxView.isShown()){
			mInboxView.hide();
		} else {
			super.onBackPressed();
		}
	}
}
