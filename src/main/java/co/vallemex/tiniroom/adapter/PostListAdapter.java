/*
 * Binds a list of Post objects to ViewPost rows on a room screen and wires each row's buttons to
 * user actions. getView fills a row and attaches listeners whose taps lead to PostDetailActivity
 * through toDetail, to an ActionDialog whose buttons getActionBtnList builds, or to a like request
 * through likePost. The delete, remove-user and report flows chain MyDialog confirmations before
 * calling PostHelper, RoomHelper or AnPushHelper. Their success callbacks edit the same data list
 * the caller passed in and then call notifyDataSetChanged. Several listeners cast the Context to
 * RoomActivity, so the adapter expects to be hosted by one.
 */
package co.vallemex.tiniroom.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.PostHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.ActionDialogButton;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.utils.ImageLoader;
import co.vallemex.tiniroom.view.ActionDialog;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.SignInView;
import co.vallemex.tiniroom.view.ViewPost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PostListAdapter extends BaseAdapter {
    /**
     * The caller's list is held by reference, so removals and re-inserts made here also change the
     * activity's list, and the activity's changes show up on the next notify.
     */
    private ArrayList<Post> data;
    private Context ct;
    /**
     * The ActionDialog most recently opened from a row's more button; the button handlers built in
     * getActionBtnList and sendReport reach the dialog through this field, so they act on
     * whichever one was shown last.
     */
    private ActionDialog mAd;
    /**
     * Supplies the row color and the owner id used for permissions; listeners read this field when
     * clicked, so they see a room swapped in by refreshRoom.
     */
    private Room room;
    /**
     * Holds the current confirmation or result dialog; each flow overwrites it, and nested
     * listeners dismiss through it, so they act on whatever dialog was assigned last.
     */
    private MyDialog dialogAlert;
    private StResol mSr;
    private LoadingDialog mLd;
    /**
     * Lets anonymous callbacks reach this adapter's notifyDataSetChanged.
     */
    private PostListAdapter adap;

    private ImageLoader imageLoader;

    /**
     * Its likeSet of post ids decides which style the like button gets in getView.
     */
    private TiniroomApplication mTA;

    /**
     * Selectors for getActionBtnList: REPORT yields the four report-reason buttons, and DELETE
     * yields the delete-post and remove-user pair.
     */
    private static final int REPORT = 0;
    private static final int DELETE = 1;

    public PostListAdapter(Context cx, ArrayList<Post> data, Room room) {
        // The application context is cast, so cx must belong to a TiniroomApplication; one
        // ImageLoader is then shared by every row.
        mTA = (TiniroomApplication) cx.getApplicationContext();
        mLd = new LoadingDialog(cx);
        this.data = data;
        this.ct = cx;
        this.room = room;
        this.adap = this;
        imageLoader = new ImageLoader(cx); // Imageloader

        mSr = StResol.getInstance(cx);
    }

    /**
     * Only swaps the reference and does not redraw; also, a recycled ViewPost keeps the color it
     * was built with, because getView passes the color only when it creates a new row.
     */
    public void refreshRoom(Room room){
        this.room = room;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Post getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    /**
     * Listeners are attached again on every call and capture pos, so a click acts on whatever post
     * sits at that index when the click happens, not necessarily the post that was drawn.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewPost view;
        if (convertView == null) {
            // The room color is given only at construction; a reused convertView must already be a
            // ViewPost.
            view = new ViewPost(parent.getContext(),room.getColor());
        } else {
            view = (ViewPost) convertView;
        }
        // Owner name
        view.owener.setText(data.get(pos).getOwnerName());
        // Like count
        view.btnLike.setText(data.get(pos).getLikeCount() + " 個讚");
        // A liked post gets a filled white pill with room-colored text; otherwise the pill is
        // transparent with a white outline and white text. Both use a stroke of 2 and corner
        // radius of 32, converted by szPDtoPC.
        if (mTA.likeSet.contains(data.get(pos).getId())){
            GradientDrawable gdBtn = new GradientDrawable();
            gdBtn.setColor(0xffffffff);
            gdBtn.setStroke(mSr.mResolK.szPDtoPC(2), 0xffffffff);
            float cornerBtn = mSr.mResolK.szPDtoPC(32);
            // Eight values cover four corners, each with an x and a y radius.
            gdBtn.setCornerRadii(new float[] { cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn });
            view.btnLike.setBackgroundDrawable(gdBtn);
            view.btnLike.setTextColor(room.getColor());
        } else {
            GradientDrawable gdBtn = new GradientDrawable();
            gdBtn.setColor(0x00000000);
            gdBtn.setStroke(mSr.mResolK.szPDtoPC(2), 0xffffffff);
            float cornerBtn = mSr.mResolK.szPDtoPC(32);
            gdBtn.setCornerRadii(new float[] { cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn, cornerBtn });
            view.btnLike.setBackgroundDrawable(gdBtn);
            view.btnLike.setTextColor(0xffffffff);
        }
        // Comment count
        int commentCount = data.get(pos).getCommentCount()
                - data.get(pos).getDisabledCommentCount();
        // Disabled comments are left out of the count, e.g. 10 comments with 3 disabled shows 7.
        view.btnComment.setText(commentCount + " 個留言");
        // Content
        if (data.get(pos).getContent() != null &&
                data.get(pos).getContent().length() > 0) {
            view.content.setVisibility(View.VISIBLE);
            view.content.setText(data.get(pos).getContent());
        } else {
            // GONE rather than INVISIBLE, so an empty post takes no space in the row.
            view.content.setVisibility(View.GONE);
        }

        // Picture or Links
        if (data.get(pos).getPhotoUrl() != null &&
                data.get(pos).getPhotoUrl().length() > 0 &&
                data.get(pos).getPhotoUrl().contains("http")) {

            // An image is shown only for a non-empty photo URL containing "http"; the drawable
            // passed alongside it goes to the loader with the URL.
            view.img.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(data.get(pos).getPhotoUrl(),
                    view.img, R.drawable.empty03);
        } else {
            // A recycled row may still carry an earlier post's image, so it is hidden explicitly
            // when this post has none.
            view.img.setVisibility(View.GONE);
        }

        // More Button
        view.imgMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The post owner gets a direct delete confirmation, the room owner gets the delete
                // and remove-user dialog for other people's posts, and everyone else gets report
                // reasons. The branch order matters: a room owner tapping their own post takes the
                // first branch.
                if (SpfHelper.getUserId().equals(
                        data.get(pos).getOwnerId())) {
                    // Can delete post
                    showDeleteConfirmation(data.get(pos), true);
                } else if (SpfHelper.getUserId().equals(
                        room.getOwnerId())) {
                    // Can remove user and delete post
                    mAd = new ActionDialog(ct, data.get(pos).getOwnerId(), room,
                            getActionBtnList(DELETE, pos), true);
                    mAd.show();
                } else {
                    // Report post
                    mAd = new ActionDialog(ct, data.get(pos).getOwnerId(), room,
                            getActionBtnList(REPORT, pos), false);
                    mAd.show();
                }
            }
        });

        // Button comment
        view.btnComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logged-out user sees the sign-up view first, and the detail screen opens only
                // from its success callback; true asks the detail screen to show the soft
                // keyboard.
                if (SpfHelper.isLogin()) {
                    toDetail(data.get(pos), true);
                } else {
                    // This cast assumes the adapter is hosted by a RoomActivity.
                    final RoomActivity rAct = ((RoomActivity) ct);
                    rAct.mSignInView.show(Constant.UserAction.SIGN_UP, room, new SignInView.OnActionSuccessListener() {
                        @Override
                        public void OnActionSuccess() {
                            toDetail(data.get(pos), true);
                        }
                    });
                }
            }
        });
        // Content
        view.content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SpfHelper.isLogin()) {
                    toDetail(data.get(pos), false);
                } else {
                    final RoomActivity rAct = ((RoomActivity) ct);
                    rAct.mSignInView.show(Constant.UserAction.SIGN_UP, room, new SignInView.OnActionSuccessListener() {
                        @Override
                        public void OnActionSuccess() {
                            toDetail(data.get(pos), false);
                        }
                    });
                }
            }
        });
        // Picture
        view.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Post mPost = data.get(pos);
                // A webpage link wins over a YouTube link, and only a post with neither opens the
                // detail screen; when no app can handle the link, the exception is only logged.
                if (mPost.getWebpageLink() != null &&
                        mPost.getWebpageLink().length() > 0) {
                    // Open link
                    try {
                        ct.startActivity(new Intent( Intent.ACTION_VIEW ,
                                                        Uri.parse( mPost.getWebpageLink()) ));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (mPost.getYoutubeLink() != null &&
                        mPost.getYoutubeLink().length() > 0){
                    // Open youtube
                    try {
                        ct.startActivity(new Intent( Intent.ACTION_VIEW ,
                                Uri.parse( mPost.getYoutubeLink()) ));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (SpfHelper.isLogin()) {
                        toDetail(data.get(pos), false);
                    } else {
                        final RoomActivity rAct = ((RoomActivity) ct);
                        rAct.mSignInView.show(Constant.UserAction.SIGN_UP, room, new SignInView.OnActionSuccessListener() {
                            @Override
                            public void OnActionSuccess() {
                                toDetail(data.get(pos), false);
                            }
                        });
                    }
                }
            }
        });
        // Like
        view.btnLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (SpfHelper.isLogin()) {
                    // Disabling the button blocks repeat taps while the request runs; the view is
                    // also handed on to PostHelper.likePost.
                    v.setEnabled(false);
                    PostListAdapter.this.likePost(v, pos);
                } else {
                    final RoomActivity rAct = ((RoomActivity) ct);
                    rAct.mSignInView.show(Constant.UserAction.SIGN_UP, room, new SignInView.OnActionSuccessListener() {
                        @Override
                        public void OnActionSuccess() {
                            v.setEnabled(false);
                            PostListAdapter.this.likePost(v, pos);
                            // After a fresh sign-in the room data is also reloaded with
                            // refreshData(true).
                            rAct.refreshData(true);
                        }
                    });
                }
            }
        });


        return view;
    }

    /**
     * All six buttons are built every time and then the action picks a subset; any value other
     * than DELETE or REPORT returns an empty list. Each handler captures the post at pos now, at
     * build time, rather than reading data again later.
     */
    private ArrayList<ActionDialogButton> getActionBtnList(int action,
            final int pos) {
        ArrayList<ActionDialogButton> btnList = new ArrayList<ActionDialogButton>();
        final Post post = data.get(pos);
        ActionDialogButton btnDeltetPost = new ActionDialogButton(
                ct.getString(R.string.delete_post), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.e(ct.getString(R.string.delete_post), "onClick()");
                        // The delete confirmation is opened from the dismiss listener, so it
                        // appears only after the action dialog has closed.
                        mAd.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Show alert dialog
                                showDeleteConfirmation(post, false);
                            }
                        });
                        mAd.Mydismiss();
                    }
                });
        ActionDialogButton btnRemoveUser = new ActionDialogButton(
                ct.getString(R.string.remove_user), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.e(ct.getString(R.string.remove_user), "onClick()");
                        // Dismisses only when still visible, before the removal confirmation
                        // replaces dialogAlert.
                        if (mAd.isShowing()) {
                            mAd.Mydismiss();
                        }

                        // Only the go button of this confirmation starts RoomHelper.removeUser;
                        // the cancel button starts nothing.
                        dialogAlert = new MyDialog(ct, room.getColor(), "移除此人",
                                "此人將永遠無法再次加入這個房間，您確定要移除此人嗎？", "不要", "移除");
                        dialogAlert.setOnGoBtnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // On success the user is offered deletion of the same post, the
                                // one captured when the action dialog was built.
                                RoomHelper.removeUser(ct, room, post
                                        .getOwnerId(), new PostHelper.OnSuccessListener() {
                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        // dialogAlert is reassigned to the follow-up dialog here,
                                        // before its go listener can run.
                                        dialogAlert = new MyDialog(ct,
                                                room.getColor(), "刪除貼文", "此人已被移除，您想要同時刪除這篇貼文嗎？",
                                                "不要", "刪除");
                                        dialogAlert
                                                .setOnGoBtnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            View arg0) {
                                                        // Because of the reassignment above, this closes the
                                                        // follow-up dialog, not the removal confirmation,
                                                        // and then the delete request starts.
                                                        dialogAlert.Mydismiss();
                                                        PostHelper
                                                                .deletePost(
                                                                        ct,
                                                                        room,
                                                                        post,
                                                                        new PostHelper.OnSuccessListener() {

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    JSONObject json) {
                                                                                Log.e("deletePost",
                                                                                        json.toString());
                                                                                removePostFromList(post);
                                                                            }

                                                                        });
                                                    }
                                                });
                                        dialogAlert.show();
                                    }
                                });
                                // The removal confirmation closes as soon as the request is sent,
                                // not when it finishes; the follow-up dialog comes only from the
                                // success callback.
                                dialogAlert.Mydismiss();
                            }
                        });
                        dialogAlert.show();
                    }
                });
        // The four report buttons differ only in their string resource, and the same label text is
        // sent as the report reason.
        ActionDialogButton btnReport1 = new ActionDialogButton(
                ct.getString(R.string.report_description1),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String reason = ct
                                .getString(R.string.report_description1);
                        Log.e(reason, "onClick()");
                        sendReport(reason, post);
                    }
                });
        ActionDialogButton btnReport2 = new ActionDialogButton(
                ct.getString(R.string.report_description2),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String reason = ct
                                .getString(R.string.report_description2);
                        Log.e(reason, "onClick()");
                        sendReport(reason, post);
                    }
                });
        ActionDialogButton btnReport3 = new ActionDialogButton(
                ct.getString(R.string.report_description3),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String reason = ct
                                .getString(R.string.report_description3);
                        Log.e(reason, "onClick()");
                        sendReport(reason, post);
                    }
                });
        ActionDialogButton btnReport4 = new ActionDialogButton(
                ct.getString(R.string.report_description4),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String reason = ct
                                .getString(R.string.report_description4);
                        Log.e(reason, "onClick()");
                        sendReport(reason, post);
                    }
                });

        // The list order sets the order of the buttons in the dialog.
        if (action == DELETE) {
            btnList.add(btnDeltetPost);
            btnList.add(btnRemoveUser);
        } else if (action == REPORT) {
            btnList.add(btnReport1);
            btnList.add(btnReport2);
            btnList.add(btnReport3);
            btnList.add(btnReport4);
        }

        return btnList;
    }

    /**
     * isPostOwner only adds one word to the prompt; the delete call is the same either way.
     */
    private void showDeleteConfirmation(final Post post, boolean isPostOwner) {
        String description = "您確定要刪除";
        if (isPostOwner) {
            description += "您的";
        }
        description += "貼文嗎？";
        dialogAlert = new MyDialog(ct, room.getColor(), "刪除貼文",
                description, "不要", "刪除");
        dialogAlert.setOnGoBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dismiss listener is set only when the go button is pressed, so closing the
                // dialog any other way does not delete; the request starts once the dialog has
                // finished dismissing.
                dialogAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PostHelper.deletePost(ct, room, post,
                                new PostHelper.OnSuccessListener() {

                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        Log.e("deletePost", json.toString());
                                        removePostFromList(post);
                                    }
                                });
                    }
                });
                dialogAlert.Mydismiss();
            }
        });
        dialogAlert.show();
    }

    /**
     * The server decides whether a tap likes or unlikes the post, and the reply's meta.methodName
     * picks which local update runs.
     */
    private void likePost(View v, final int pos) {
        // The post is taken now, since a reload may refill data before the request returns.
        final Post post = data.get(pos);
        PostHelper.OnSuccessListener lsr = new PostHelper.OnSuccessListener() {

            @Override
            public void onSuccess(JSONObject json) {
                Log.e("likePost.onsucces", json.toString());
                // Defaults to empty, so a reply without meta.methodName falls through to the
                // unknown-method log.
                String methodName = "";
                try {
                    methodName = json.getJSONObject("meta").getString(
                            "methodName");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // createLike adds one to the count and stores the new like id, while deleteLike
                // subtracts one and clears it; e.g. a count of 4 becomes 5 on create and 3 on
                // delete.
                if (methodName.equals("createLike")) {
                    try {
                        Post p = post;
                        p.setLikeCount(p.getLikeCount() + 1);
                        p.setLikeId(json.getJSONObject("response")
                                .getJSONObject("like").getString("id"));

                        // Puts the same object back at its position, if it is still listed, so
                        // the list size and order stay unchanged.
                        int i = data.indexOf(p);
                        if (i >= 0) {
                            data.remove(i);
                            data.add(i, p);
                        }
                        // Runs even if the post has left the list meanwhile; redrawing rows reads
                        // likeSet again to choose the button style.
                        adap.notifyDataSetChanged();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else if (methodName.equals("deleteLike")) {
                    Post p = post;
                    p.setLikeCount(p.getLikeCount() - 1);
                    // An empty string, not null, marks a post that has no like id.
                    p.setLikeId("");

                    int i = data.indexOf(p);
                    if (i >= 0) {
                        data.remove(i);
                        data.add(i, p);
                    }

                    adap.notifyDataSetChanged();
                } else {
                    Log.e("like", "unknow method: " + methodName);
                }
            }
        };
        PostHelper.likePost(ct, v, room, post, lsr);
    }

    /**
     * Sends the report as a push addressed to the room owner's id. If that id is null or empty,
     * nothing is sent and no result dialog appears.
     */
    private void sendReport(String reason, Post post) {
        Log.e("senReport", reason + "," + room.getOwnerId());
        // mAd is the report dialog opened from the more button; it closes before the push is sent.
        if (mAd.isShowing()) {
            mAd.Mydismiss();
        }
        String userId = room.getOwnerId();
        if (userId != null && userId.length() != 0) {
            /**
             * Push note information
             */
            String description = "";
            String notificationMsg = "";
            String nickname = SpfHelper.getNickname(room.getWallId());
            // A user without a nickname for this wall is named with a generic word instead.
            if (nickname.length() == 0) {
                nickname = "有人";
            }
            description += nickname + " 在" + room.getName() + " 中檢舉了一篇貼文。";
            // The notification message wraps the nickname in HTML bold tags and includes the
            // reason, while the description names the room but not the reason.
            notificationMsg += "<b>" + nickname
                    + "</b> 檢舉了一篇貼文。理由是" + reason + "。";

            // A one-element set targets just the room owner.
            Set<String> anids = new HashSet<String>();
            anids.add(userId);
            // The post id fills two argument slots, and the circle id ties the push to this room.
            AnPushHelper.sendPushNotification(ct,
                    new Push("Report_post", room.getCircleId(), post.getId(), "",
                            post.getId(), description), notificationMsg, anids,
                    new AnPushHelper.AnSocialCallback() {

                        @Override
                        public void OnSuccess() {
                            // The success dialog takes its color from RoomHelper.sRoom, while the
                            // failure dialog uses this adapter's room.
                            dialogAlert = new MyDialog(ct,
                                    RoomHelper.sRoom.getColor(), "檢舉成功", "您已經成功送出檢舉！", "好", null);
                            dialogAlert.show();
                        }

                        @Override
                        public void OnFailure() {
                            dialogAlert = new MyDialog(ct,
                                    room.getColor(), ct
                                    .getString(R.string.report_post_error_title),
                                    ct.getString(R.string.report_post_error_description),
                                    "好",
                                    null);
                            dialogAlert.show();
                        }
                    });
        }
    }

    /**
     * Only the first post whose id matches is removed, so a reloaded copy that is a different
     * object is still found. The notify and the empty-view call run even when nothing matched.
     */
    private void removePostFromList(Post post) {
        // Removes the post with this id from the shared list, so the activity's data shrinks too.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId().equals(post.getId())) {
                data.remove(i);
                break;
            }
        }
        adap.notifyDataSetChanged();

        // Lets the activity decide whether its now shorter list needs the empty view.
        RoomActivity mAct = (RoomActivity) ct;
        mAct.showEmptyView();
    }

    /**
     * The post travels as a Bundle merged into the intent's extras; with request code 0, the
     * result returns to the hosting activity's onActivityResult.
     */
    private void toDetail(Post p, boolean showSoftInput) {
        Log.e("postlistAdp", "startActivityForResult()");
        Intent i = new Intent();
        i.setClass(ct, PostDetailActivity.class);
        Bundle b = p.toBundle();

        // This flag is set before the bundle is merged, so a bundle entry under the same key would
        // replace it.
        i.putExtra("showSoftInput", showSoftInput);
        i.putExtras(b);
        ((Activity) ct).startActivityForResult(i, 0);
    }

}
