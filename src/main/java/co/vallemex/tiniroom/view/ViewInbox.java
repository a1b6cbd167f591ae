/*
 * Builds the inbox panel, which is hidden until show() runs and which opens and closes with a
 * scale-and-fade animation. Rows are a Notification list that fetchInboxDataFromDB reads from the
 * local store on a worker thread and swaps in on the UI thread. fetchRemoteInboxData shows a
 * spinner and runs the remote sync. On success it reloads the local rows; on failure it shows a
 * no-connection page instead of the list. Tapping a row marks it read and reloads the rows. It
 * then checks on the server that the comment or post still exists before opening the post, or
 * shows a dialog.
 */
package co.vallemex.tiniroom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.adapter.InboxNotificationListAdapter;
import co.vallemex.tiniroom.helper.InboxHelper;
import co.vallemex.tiniroom.helper.NotificationReadHelper;
import co.vallemex.tiniroom.helper.PostHelper;
import co.vallemex.tiniroom.object.Notification;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.AlphaChanger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewInbox extends RelativeLayout {
    private Context ct;
    private TiniroomApplication mTA;
    private FetchDataListener mFetchDataListener;
    private RelativeLayout main;
    private ImageView arrow;
    /**
     * Used both as the panel's top margin and as the Y pivot (via szPDtoPC) of the show and hide
     * scale animations, so the panel grows from and shrinks to that height.
     */
    private final int topOffset = 196;
    private ListView listView;
    /**
     * Shared with inboxAdapter, which renders this same list. It is rewritten only inside the
     * UI-thread runnable of fetchInboxDataFromDB, and the item click reads it by position.
     */
    private ArrayList<Notification> dataList;
    private InboxNotificationListAdapter inboxAdapter;
    private MyDialog mAd;
    private Room mRoom;
    private LoadingView mLd;
    private EmptyPage emptyPage;
    private NotificationReadHelper NotiReadHpr;
    /**
     * Set from the remote sync response. If the key is missing, it keeps its previous value.
     */
    private String notification_read_id = "";

    public ViewInbox(final Context ct, Room room, NotificationReadHelper NRHpr) {
        super(ct);

        this.ct = ct;
        NotiReadHpr=NRHpr;
        mRoom = room;
        mTA = (TiniroomApplication) (ct.getApplicationContext());
        RelativeLayout view = new RelativeLayout(ct);
        arrow = new ImageView(ct);
        // Ids come from the shared counter mTA.mSr.id, bumped on each use so sibling views get
        // distinct ids. main is placed BELOW this id.
        arrow.setId(mTA.mSr.id++);
        arrow.setImageResource(R.drawable.notification_arrow);
        view.addView(arrow, mTA.mSr.mUI.mLayout.relParam(22, 20, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT}, new int[]{0, 0, 42, 0}));

        main = new RelativeLayout(ct);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xffffffff);
        float rc = mTA.mSr.mResolK.szPDtoPC(20);
        gd.setCornerRadii(new float[]{rc, rc, rc, rc, rc, rc, rc, rc});
        main.setBackgroundDrawable(gd);
        view.addView(main, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.BELOW, arrow.getId()}, new int[]{0, -2, 0, 38}));

        listView = new ListView(ct);
        main.addView(listView, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_IN_PARENT}, new int[]{0, 0, 0, 0}));


        dataList = new ArrayList<Notification>();
        // The adapter holds dataList itself, so later clear/addAll plus notifyDataSetChanged is
        // enough to refresh the rows.
        inboxAdapter = new InboxNotificationListAdapter(dataList);
        listView.setAdapter(inboxAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Take the item before fetchInboxDataFromDB, whose reload replaces dataList's rows.
                // A later get(position) could read another item.
                final Notification noti = dataList.get(position);
                // Marks the row read first, so the reload that follows re-reads both the rows and
                // the unread count after the change.
                NotiReadHpr.setNotificationReaded(noti);
                fetchInboxDataFromDB();
                // Comment-type rows first ask the server whether the comment still exists. All
                // other types go straight to the post.
                if (noti.getType().equals("Comment") || noti.getType().equals("Report_comment")) {
                    PostHelper.getComment(ct, noti.getParentId(), new PostHelper.AnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // Reads response.comments[0].customFields.disabled as a string.
                                // Any value other than "false" means deleted. An empty array or
                                // missing key throws JSONException and shows the same dialog.
                                String isDeleted = response.getJSONObject("response").getJSONArray("comments").getJSONObject(0).getJSONObject("customFields").getString("disabled");
                                if (isDeleted.equals("false")) {
                                    // A row with no post id ends silently here, with no dialog.
                                    if (noti.getPostId() != null) {
                                        enterPostDetail(noti.getPostId());
                                    }
                                } else {
                                    mAd = new MyDialog(ct, mRoom.getColor(), "留言不存在 ", "此則留言已經被刪除", "好", null);
                                    mAd.show();
                                }
                            } catch (JSONException e) {
                                mAd = new MyDialog(ct, mRoom.getColor(), "留言不存在 ", "此則留言已經被刪除", "好", null);
                                mAd.show();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            // Network failure gets a separate no-connection dialog rather than the
                            // deleted-comment one.
                            mAd = new MyDialog(ct, mRoom.getColor(), "現在沒有網路", "可能是網路出了點問題，現在無法正常瀏覽頁面 ，請稍後再試一次", "好", null);
                            mAd.show();
                        }
                    });
                } else {
                    if (noti.getPostId() != null) {
                        enterPostDetail(noti.getPostId());
                    }
                }
            }
        });

        // Centred over the list; showLoadingView and showEmptyPage toggle it through
        // myShow/myHide.
        mLd = new LoadingView(ct,true,true);
        main.addView(mLd, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));

        emptyPage = new EmptyPage(ct);
        main.addView(emptyPage, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));

        // The arrow, panel and list container sit as one child pushed down by topOffset, so the
        // rest of this layout stays open to clicks.
        addView(view, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.ALIGN_PARENT_TOP}, new int[]{0, topOffset, 0, 0}));


        // Starts GONE; isShowning depends on this, so the first toggle() calls show().
        setVisibility(View.GONE);
        // Clicks that reach this outer layout itself close the inbox.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hide();
            }
        });
    }

    /**
     * Fetches the post. If its customFields.disabled is the string "false", it builds a Post from
     * the JSON and starts PostDetailActivity with the post's bundle and showSoftInput=false.
     * Otherwise, or on a JSON error, it shows the deleted-post dialog. Requires ct to be an
     * Activity because of the cast.
     */
    private void enterPostDetail(String postId) {
        PostHelper.getPost(ct, postId, new PostHelper.AnSocialCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jPosts = response.getJSONObject("response").getJSONArray("posts");
                    JSONObject jPost = jPosts.getJSONObject(0);
                    String isDeleted = jPost.getJSONObject("customFields").getString("disabled");
                    if (isDeleted.equals("false")) {
                        Post p = new Post(jPost);
                        Intent i = new Intent();
                        i.setClass(ct, PostDetailActivity.class);
                        Bundle b = p.toBundle();
                        i.putExtra("showSoftInput", false);
                        i.putExtras(b);
                        ((Activity) ct).startActivityForResult(i, 0);
                    } else {
                        mAd = new MyDialog(ct, mRoom.getColor(), "貼文不存在", "此篇貼文已經被刪除", "好", null);
                        mAd.show();
                    }
                } catch (JSONException e) {
                    mAd = new MyDialog(ct, mRoom.getColor(), "貼文不存在", "此篇貼文已經被刪除", "好", null);
                    mAd.show();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                mAd = new MyDialog(ct, mRoom.getColor(), "現在沒有網路", "可能是網路出了點問題，現在無法正常瀏覽頁面 ，請稍後再試一次", "好", null);
                mAd.show();
            }


        });
    }

    public void setOnFetchFinishListener(FetchDataListener lsr) {
        mFetchDataListener = lsr;
    }

    /**
     * True from show() until the hide animation ends, because hide() sets GONE only in
     * onAnimationEnd. A show() call during the fade-out is therefore ignored.
     */
    public boolean isShowning() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * Reloads local rows, then scales from 0 to 1 and fades in over 300 ms with deceleration. The
     * pivot is szPDtoPC(635) on X and szPDtoPC(topOffset) on Y. AnimationSet(true) makes both
     * animations share the set's interpolator.
     */
    public void show() {
        if (!isShowning()) {
            this.fetchInboxDataFromDB();
            this.setVisibility(VISIBLE);
            AnimationSet aSet = new AnimationSet(true);
            AlphaAnimation aA = new AlphaAnimation(0.0f, 1.0f);
            ScaleAnimation sA = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, mTA.mSr.mResolK.szPDtoPC(635), mTA.mSr.mResolK.szPDtoPC(topOffset));
            aSet.addAnimation(aA);
            aSet.addAnimation(sA);
            aSet.setDuration(300);
            aSet.setInterpolator(new DecelerateInterpolator());
            this.startAnimation(aSet);
        }
    }

    /**
     * Hides the spinner at once, then runs the reverse animation with acceleration. The view stays
     * VISIBLE until the scale ends.
     */
    public void hide() {
        if (isShowning()) {
            mLd.myHide();
            AnimationSet aSet = new AnimationSet(true);
            AlphaAnimation aA = new AlphaAnimation(1.0f, 0.0f);
            ScaleAnimation sA = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, mTA.mSr.mResolK.szPDtoPC(635), mTA.mSr.mResolK.szPDtoPC(topOffset));
            // Listening on the scale alone is enough, because the set gives both animations the
            // same 300 ms duration.
            sA.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    ViewInbox.this.setVisibility(GONE);
                }
            });
            aSet.addAnimation(aA);
            aSet.addAnimation(sA);
            aSet.setDuration(300);
            aSet.setInterpolator(new AccelerateInterpolator());
            this.startAnimation(aSet);
        }
    }

    public void toggle() {
        if (isShowning()) hide();
        else show();
    }

    /**
     * Reads the rows and the unread count on a new thread, then posts the list update to the UI
     * thread, because the adapter's list may only change there. ct must be an Activity for
     * runOnUiThread.
     */
    private void fetchInboxDataFromDB() {
        // The rows are replaced only on the UI thread after the background read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Notification> list =InboxHelper.fetchInboxDataFromDB(mRoom);
                final int unReadCount = InboxHelper.getUnreadedCount(mRoom);
                ((Activity) ct).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling the same list object keeps the adapter bound to
                        // it. notifyDataSetChanged must follow in the same runnable so the
                        // ListView never sees a changed list without being told.
                        dataList.clear();
                        dataList.addAll(list);
                        inboxAdapter.notifyDataSetChanged();
                        Log.e("fetchInboxDataFromDB", list.size() + "");
                        // An empty result shows the no-data page and does not call
                        // mFetchDataListener, so onFinish only fires when there is at least one
                        // row.
                        if (dataList.size() == 0) {
                            showEmptyPage(EmptyPage.NO_DATA);
                        } else {
                            // Rows replace an earlier NO_DATA page; a NO_INTERNET page stays.
                            if (emptyPage.noDataBox2.getVisibility() == VISIBLE) {
                                emptyPage.setVisibility(GONE);
                                listView.setVisibility(VISIBLE);
                            }
                            if(mFetchDataListener!=null){
                                mFetchDataListener.onFinish(unReadCount);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the spinner over the visible list, then runs the remote sync on a worker thread,
     * passing the ids already read. Success reloads the local rows; failure swaps the list for the
     * no-connection page.
     */
    public void fetchRemoteInboxData(final Set<String> readedNotiIds) {


       showLoadingView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each callback moves its view work onto the UI thread via runOnUiThread before
                // touching views.
                InboxHelper.fetchRemoteInboxData(ct,mRoom,readedNotiIds,new InboxHelper.AnSocialCallback(){
                    @Override
                    public void onSuccess(final JSONObject json) {
                        ((Activity) ct).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLd.myHide();
                                try {
                                    // A response without this key throws; the exception is only
                                    // printed, and the local reload below still runs.
                                    notification_read_id=json.getString("notification_read_id");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.e("fetchRemoteInboxData.notification_read_id", notification_read_id);
                                fetchInboxDataFromDB();
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        ((Activity) ct).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showEmptyPage also hides the spinner that showLoadingView
                                // started.
                                showEmptyPage(EmptyPage.NO_INTERNET);
                            }
                        });
                    }
                });
            }
        }).start();
    }


   /**
    * Empty-page state: spinner and list hidden. showLoadingView, or a local reload with rows after
    * NO_DATA, makes the list visible again.
    */
   private void showEmptyPage(int type) {
        mLd.myHide();
        emptyPage.setType(type);
        emptyPage.setVisibility(VISIBLE);
        listView.setVisibility(GONE);
    }

    /**
     * Puts the list back in view under the spinner and removes any empty page left by an earlier
     * failure or empty result.
     */
    private void showLoadingView() {
        mLd.myShow();
        emptyPage.setVisibility(GONE);
        listView.setVisibility(VISIBLE);
    }

    /**
     * Holds two boxes: noDataBox with a retry button for NO_INTERNET, and noDataBox2 for NO_DATA.
     * setType makes exactly one of them visible for those two values.
     */
    public class EmptyPage extends RelativeLayout {
        public static final int NO_INTERNET = 0;
        public static final int NO_DATA = 1;
        RelativeLayout noDataBox;
        RelativeLayout noDataBox2;

        public EmptyPage(Context ct) {
            super(ct);

            noDataBox = new RelativeLayout(ct);
            noDataBox.setBackgroundColor(0x00000000);

            ImageView imgNoData = new ImageView(ct);
            imgNoData.setId(mTA.mSr.id++);
            imgNoData.setImageResource(R.drawable.empty04);
            noDataBox.addView(imgNoData, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP}));

            TextView textNoData = mTA.mSr.mUI.mTv.textInit(ct, 30, 0xB3A3A3A3, StAsset.getInstance(ct).mFontDSF, mTA.mSr.id++, "可能是網路出了點問題，現在無法正常載入房間，請再試一次");
            textNoData.setGravity(Gravity.CENTER_HORIZONTAL);
            noDataBox.addView(textNoData, mTA.mSr.mUI.mLayout.relParam(490, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, imgNoData.getId()}, new int[]{0, 20, 0, 0}));

            addView(noDataBox, mTA.mSr.mUI.mLayout.relParam(490, LayoutParams.WRAP_CONTENT, new int[]{CENTER_IN_PARENT}, new int[]{0, 0, 0, 0}));


            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x00000000);
            gd.setStroke(2, 0xffA3A3A3);
            float rc = mTA.mSr.mResolK.szPDtoPC(43);
            gd.setCornerRadii(new float[]{rc, rc, rc, rc, rc, rc, rc, rc});
            TextView textRetry = mTA.mSr.mUI.mTv.textInit(ct, 32, 0xffA3A3A3, StAsset.getInstance(ct).mFontDSF, mTA.mSr.id++, "重試");
            textRetry.setGravity(Gravity.CENTER);
            textRetry.setBackgroundDrawable(gd);
            noDataBox.addView(textRetry, mTA.mSr.mUI.mLayout.relParam(234, 86, new int[]{RelativeLayout.BELOW, textNoData.getId(), RelativeLayout.CENTER_HORIZONTAL}, new int[]{0, 38, 0, 0}));
            textRetry.setOnTouchListener(new AlphaChanger(0.5f));
            // Retry casts ct to RoomActivity, so this page only works inside that activity; it
            // calls refreshInbox with null.
            textRetry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((RoomActivity) ct).refreshInbox(null);
                }
            });

            noDataBox2 = new RelativeLayout(ct);
            noDataBox2.setBackgroundColor(0x00000000);

            ImageView imgNoData2 = new ImageView(ct);
            imgNoData2.setId(mTA.mSr.id++);
            imgNoData2.setImageResource(R.drawable.empty05);
            noDataBox2.addView(imgNoData2, mTA.mSr.mUI.mLayout.relParam(110, 110, new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL}));

            TextView textNoData2 = mTA.mSr.mUI.mTv.textInit(ct, 30, 0xB3A3A3A3, StAsset.getInstance(ct).mFontDSF, mTA.mSr.id++, "您目前沒有任何通知");
            noDataBox2.addView(textNoData2, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.BELOW, imgNoData2.getId(), RelativeLayout.CENTER_HORIZONTAL}));

            addView(noDataBox2, mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{CENTER_IN_PARENT}, new int[]{0, 0, 0, 0}));
            // Defaults to the no-data box but stays hidden until showEmptyPage makes the page
            // visible.
            setType(NO_DATA);
            setVisibility(GONE);
        }

        /**
         * Hides both boxes before showing one, so switching types never leaves both visible. An
         * unknown type leaves both hidden.
         */
        public void setType(int type) {
            this.noDataBox.setVisibility(GONE);
            this.noDataBox2.setVisibility(GONE);
            if (type == NO_INTERNET) {
                this.noDataBox.setVisibility(VISIBLE);
            } else if (type == NO_DATA) {
                this.noDataBox2.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Receives the unread count read alongside the rows. It is called only after a local reload
     * that produced at least one row.
     */
    public interface FetchDataListener {
        public void onFinish(int unReadCount);
    }
}
