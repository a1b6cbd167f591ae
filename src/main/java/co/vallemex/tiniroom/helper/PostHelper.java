/*
 * Wraps the app's social-service requests for posts, comments and likes. Each static method sends
 * one request through the application's ansocial client, and its reply either goes to the caller's
 * listener or starts the next request in a chain. Commenting runs createComment, then
 * getPostCommentedUser, then updatePostCommentedUser when the current user is not yet in the
 * post's user_ids custom field, sending push notifications along the way. Liking runs queryLike,
 * then createLike or deleteLike, and keeps the application's likeSet in step. Deleting only marks
 * items disabled; when the item belongs to someone else, getUserRecord and updateUserRecord raise
 * that owner's per-room deletion counts.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.util.Log;
import android.view.View;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.Comment;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostHelper {
	
	/**
	 * Selectors passed to getUserRecord as deleteObj, choosing whether the Post or the Comment
	 * count in the owner's deleteRecord is raised.
	 */
	private static final int POST = 0;
	private static final int COMMENT = 1;
	
	/**
	 * Fetches one post by id while a loading dialog is shown, hiding it before the reply reaches
	 * lsr; lsr may be null, in which case the reply is only logged.
	 */
	public static void getPost(final Context ct, String postId, final AnSocialCallback lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct, true);
		
		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("post_ids", postId);
		
		try {
			mTA.ansocial.sendRequest("posts/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("getPost.onFailure", jsonObject.toString());
					mLd.myHide();
					if(lsr != null)
						lsr.onFailure(jsonObject);
					
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("getPost.onSuccess", jsonObject.toString());
					mLd.myHide();
					if(lsr != null)
						lsr.onSuccess(jsonObject);
				}

			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same flow as getPost, but sends a comment id to comments/get.json.
	 */
	public static void getComment(final Context ct, String commentId, final AnSocialCallback lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct, true);
		
		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("comment_ids", commentId);
		
		try {
			mTA.ansocial.sendRequest("comments/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("getComment.onFailure", jsonObject.toString());
					mLd.myHide();
					if(lsr != null)
						lsr.onFailure(jsonObject);
					
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("getComment.onSuccess", jsonObject.toString());
					mLd.myHide();
					if(lsr != null)
						lsr.onSuccess(jsonObject);
				}

			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Creates a comment on the post as the current user and, on success, hands the new comment id
	 * to getPostCommentedUser, which finishes the chain and calls lsr. lsr must be non-null for
	 * this chain, because every callback in it calls lsr without a check.
	 */
	public static void createComment(final Context ct, final Room room, final Post post, String content, final AnSocialCallback lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		Log.e("nickname", SpfHelper.getNickname(RoomHelper.sRoom.getWallId()));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_type", "Post");
		params.put("object_id", post.getId());
		params.put("content", content);
		// The returned instance is discarded; only the call's effect on SpfHelper is used before
		// the static getUserId read below.
		SpfHelper.getInstance(ct);
		params.put("user_id", SpfHelper.getUserId());

		// The commenter's nickname for the room's wall goes with the comment, and disabled starts
		// as "false"; deleteComment later sets it to "true" instead of removing the comment.
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("nickname", SpfHelper.getNickname(RoomHelper.sRoom.getWallId()));
		custom_fields.put("disabled", "false");
		params.put("custom_fields", custom_fields);

		Log.e("params", params.toString());
		
		try {
			mTA.ansocial.sendRequest("comments/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("helper.createComment", jsonObject.toString());
					lsr.onFailure(jsonObject);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("helper.createComment", jsonObject.toString());
					
					// If the reply lacks response.comment.id, the exception is printed and the
					// chain continues with an empty comment id, which then goes into both push
					// payloads.
					String commentId = "";
					
					try {
						commentId = jsonObject.getJSONObject("response").getJSONObject("comment").getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					getPostCommentedUser(ct, room, post, commentId, lsr);
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Re-reads the post to get the user_ids list from its customFields, notifies earlier
	 * commenters and the post owner, then records the current user in that list if absent.
	 */
	public static void getPostCommentedUser(final Context ct, final Room room, final Post post, final String commentId, final AnSocialCallback lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		
		final int disabledCommentCount = post.getDisabledCommentCount() + 1;
		Log.e("disabledCommentCount", disabledCommentCount + "");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("post_ids", post.getId());
		
		try {
			mTA.ansocial.sendRequest("posts/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("getPostCommentedUser", jsonObject.toString());
					lsr.onFailure(jsonObject);
					
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("getPostCommentedUser", jsonObject.toString());
					JSONArray commentedUserArray = new JSONArray();
					Set<String> commentedUsers = new HashSet<String>();
					// Set when the current user's id already appears in user_ids.
					final boolean[] alreadyCommented = {false};
					
					try {
						// Only the first post in the reply is read. A missing field on this path
						// is caught below, leaving commentedUserArray and commentedUsers empty and
						// alreadyCommented false.
						commentedUserArray = jsonObject.getJSONObject("response").getJSONArray("posts").getJSONObject(0).getJSONObject("customFields").getJSONArray("user_ids");
						
						// For example, with owner u1, current user u3 and user_ids [u1, u2, u3],
						// commentedUsers becomes {u2, u3} and alreadyCommented is true, so no
						// update is sent.
						for (int j = 0; j < commentedUserArray.length(); j++) {
							String userId = commentedUserArray.getString(j);
							if (!userId.equals(post.getOwnerId()))
								commentedUsers.add(userId);
							if (userId.equals(SpfHelper.getUserId()))
								alreadyCommented[0] = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					/* Send push notification */
					Log.e("commentedUsers", commentedUsers.toString());
					// Two pushes go out: one built from push_comment_comment to everyone in
					// commentedUsers, and one from push_comment_post to the owner alone. Because
					// the loop leaves the owner out of commentedUsers, the owner receives only the
					// second push.
					String description = SpfHelper.getNickname(room.getWallId()) + " 在 " + room.getName() + " 中" + ct.getString(R.string.push_comment_comment);
					String notificationMsg = "<b>" + SpfHelper.getNickname(room.getWallId()) + "</b> " + ct.getString(R.string.push_comment_comment);
					Push push = new Push("Comment", room.getCircleId(), post.getId(), "", commentId, description);
					AnPushHelper.sendPushNotification(ct, push, notificationMsg, commentedUsers, null);
					
					String descriptionToOwner = SpfHelper.getNickname(room.getWallId()) + " 在 " + room.getName() + " 中" + ct.getString(R.string.push_comment_post);
					String notificationMsgToOwner = "<b>" + SpfHelper.getNickname(room.getWallId()) + "</b> " + ct.getString(R.string.push_comment_post);
					Push pushToOwner = new Push("Comment", room.getCircleId(), post.getId(), "", commentId, descriptionToOwner);
					Set<String> userIds = new HashSet<String>();
					userIds.add(post.getOwnerId());
					AnPushHelper.sendPushNotification(ct, pushToOwner, notificationMsgToOwner, userIds, null);
					/* Send push notification end */
					
					if(!alreadyCommented[0]) // not in array
						updatePostCommentedUser(ct, post, commentedUserArray, lsr);
					else
						lsr.onSuccess(jsonObject);
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Appends the current user to commentedUser, changing the passed array in place, and sends the
	 * whole array as the post's user_ids custom field before reporting to lsr.
	 */
	public static void updatePostCommentedUser(final Context ct, final Post post, JSONArray commentedUser, final AnSocialCallback lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();

		// The post owner is never appended, matching the exclusion in getPostCommentedUser; when
		// the owner comments, the array is sent back unchanged.
		if (!post.getOwnerId().equals(SpfHelper.getUserId()))
			commentedUser.put(SpfHelper.getUserId());
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> custom_fields = new HashMap<String, Object>();
		custom_fields.put("user_ids", commentedUser);
		params.put("custom_fields", custom_fields);
		params.put("post_id", post.getId());
		
		try {
			mTA.ansocial.sendRequest("posts/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("updatePostCommentedUser", jsonObject.toString());
					lsr.onFailure(jsonObject);

				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("updatePostCommentedUser", jsonObject.toString());
					lsr.onSuccess(jsonObject);
				}
				
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The view is expected to be disabled by the caller. It is re-enabled when the query fails or
	 * the create or delete request returns.
	 */
	public static void likePost(Context ct, View v, Room room, Post post, OnSuccessListener lsr) {

		// Delegates straight to queryLike, which chooses between creating and deleting the like.
		queryLike(ct, v, room, post, lsr);
		
	}
	
	/**
	 * Looks up likes on the post by the current user. A non-empty list means the post is already
	 * liked, so the toggle deletes the like; an empty list creates one.
	 */
	private static void queryLike(final Context ct, final View v, final Room room, final Post post, final OnSuccessListener lsr) {

		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_type", "Post");
		params.put("object_id", post.getId());
		params.put("user_id", SpfHelper.getUserId());
		
		Log.e("params", params.toString());
		
		try {
			mTA.ansocial.sendRequest("likes/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("queryLike", jsonObject.toString());
					v.setEnabled(true);
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("queryLike, userId=" + SpfHelper.getUserId()+","+ post.getOwnerId(), jsonObject.toString());
					try {
						JSONArray likeList = jsonObject.getJSONObject("response").getJSONArray("likes");
						
						if(likeList.length() > 0) {
							Log.e("getLike! :" + post.getContent(), "setLikeId");
							deleteLike(ct, v, post, lsr);
						} else {
							createLike(ct, v, room, post, lsr);
						}
						
					} catch (JSONException e) {
						// A malformed reply ends the toggle here: the view is re-enabled and lsr
						// is not called.
						e.printStackTrace();
						v.setEnabled(true);
					}
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			v.setEnabled(true);
		}
	
	}
	
	/**
	 * Creates the like, records the post id in likeSet, re-enables the view and calls lsr, and
	 * only then sends the owner a push.
	 */
	private static void createLike(final Context ct, final View v, final Room room, final Post post, final OnSuccessListener lsr) {

		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_type", "Post");
		params.put("object_id", post.getId());
		params.put("like", "true");
		params.put("user_id", SpfHelper.getUserId());

		try {
			mTA.ansocial.sendRequest("likes/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {

				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("createLike", jsonObject.toString());
					v.setEnabled(true);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("createLike", jsonObject.toString());
					// If the reply has no like id, the push still goes out with an empty id.
					String likeId = "";
					try {
						likeId = jsonObject.getJSONObject("response").getJSONObject("like").getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					v.setEnabled(true);
					// likeSet is updated before lsr runs, so the listener already sees the post as
					// liked.
					mTA.likeSet.add(post.getId());
					lsr.onSuccess(jsonObject);

					/* Send push notification */
					String nickname = SpfHelper.getNickname(room.getWallId());
					// A missing or empty nickname is replaced by a fixed fallback name, so the
					// messages never start blank.
					if (nickname == null || nickname.length() == 0) {
						nickname = "有人";
					}
					String description = nickname + " 在 " + room.getName() + " 中" + ct.getString(R.string.push_like_post);
					String notificationMsg = "<b>" + nickname + "</b> " + ct.getString(R.string.push_like_post);
					Push push = new Push("Like", room.getCircleId(), post.getId(), "", likeId, description);
					Set<String> userIds = new HashSet<String>();
					userIds.add(post.getOwnerId());
					AnPushHelper.sendPushNotification(ct, push, notificationMsg, userIds, null);
				}

			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			v.setEnabled(true);
		}

	}
	
	/**
	 * Sends post.getLikeId() as like_id, so the Post must already hold its like id. On success it
	 * removes the post id from likeSet before lsr runs, and no push is sent.
	 */
	private static void deleteLike(final Context ct, final View v, final Post post, final OnSuccessListener lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("like_id", post.getLikeId());
		
		try {
			mTA.ansocial.sendRequest("likes/delete.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deleteLike", jsonObject.toString());
					v.setEnabled(true);
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("deleteLike", jsonObject.toString());
					mTA.likeSet.remove(post.getId());
					v.setEnabled(true);
					lsr.onSuccess(jsonObject);
				}

			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			v.setEnabled(true);
		}
	}
	
	/**
	 * Success-only listener for the like and delete flows, which handle their own failures by
	 * re-enabling the view or showing an alert.
	 */
	public interface OnSuccessListener {
		public void onSuccess(JSONObject jsonObject);
	}

	/**
	 * Two-way listener for the get and comment flows, which pass failures on to the caller.
	 */
	public interface AnSocialCallback {

		public void onSuccess(JSONObject jsonObject);

		public void onFailure(JSONObject jsonObject);

	}
	
	
	/**
	 * Soft-deletes a post by setting its disabled custom field to "true". A failure shows an alert
	 * in the room's colour, and lsr is not called.
	 */
	public static void deletePost(final Context ct, final Room room, final Post post, final OnSuccessListener lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct);
		// True when the current user is not the post owner; the owner's deleteRecord Post count is
		// then raised before lsr is reached.
		final boolean updateUserRecord = (post.getOwnerId().equals(SpfHelper.getUserId())) ? false : true;
		
		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("disabled", "true");
		
		params.put("custom_fields", custom_fields);
		params.put("post_id", post.getId());
		
		try {
			mTA.ansocial.sendRequest("posts/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deletePost", jsonObject.toString());
					mLd.myHide();
					final MyDialog dialogAlert = new MyDialog(ct, room.getColor(), "無法刪除貼文", "可能是網路出了點問題，現在無法正常刪除貼文，請稍候再試一次", "好", null);
					dialogAlert.show();
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					mLd.myHide();
					
					if(updateUserRecord) {
						getUserRecord(ct, post.getOwnerId(), room, POST, room.getColor(), lsr);
					} else if(lsr != null) {
						lsr.onSuccess(jsonObject);
					}
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Soft-deletes a comment the same way, sending its current content with the update. It then
	 * raises the post's disabled comment count through updatePostdisabledCommentCount, which also
	 * handles the owner's record and lsr.
	 */
	public static void deleteComment(final Context ct, final Room room, final Post post, final Comment comment, final OnSuccessListener lsr) {

		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct);
		// Compared with the comment owner, not the post owner, so removing another user's comment
		// from one's own post still counts against the commenter.
		final boolean updateUserRecord = (comment.getOwnerId().equals(SpfHelper.getUserId())) ? false : true;

		mLd.myShow();

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> custom_fields = new HashMap<String, String>();
		custom_fields.put("disabled", "true");

		params.put("custom_fields", custom_fields);
		params.put("comment_id", comment.getId());
		params.put("content", comment.getContent());

		try {
			mTA.ansocial.sendRequest("comments/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {

				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					final MyDialog dialogAlert = new MyDialog(ct, room.getColor(), "無法刪除留言", "可能是網路出了點問題，現在無法正常刪除，請稍候再試一次", "好", null);
					dialogAlert.show();
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					updatePostdisabledCommentCount(ct, post, room, comment, updateUserRecord, lsr);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores post.getDisabledCommentCount() + 1 as disabled_comment_count. Only after the server
	 * accepts it does the local Post take the same value; for example, a count of 2 becomes 3 on
	 * both sides.
	 */
	public static void updatePostdisabledCommentCount(final Context ct, final Post post, final Room room, final Comment comment, final boolean updateUserRecord, final OnSuccessListener lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct);
		
		final int disabledCommentCount = post.getDisabledCommentCount() + 1;
		Log.e("disabledCommentCount", disabledCommentCount + "");
		
		// Each step of the delete chain shows and hides its own loading dialog, so a full comment
		// deletion shows four dialogs in turn.
		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> custom_fields = new HashMap<String, Object>();
		custom_fields.put("disabled_comment_count", disabledCommentCount);
		
		params.put("custom_fields", custom_fields);
		params.put("post_id", post.getId());
		
		try {
			mTA.ansocial.sendRequest("posts/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					final MyDialog dialogAlert = new MyDialog(ct, room.getColor(), "無法刪除留言", "可能是網路出了點問題，現在無法正常刪除，請稍候再試一次", "好", null);
					dialogAlert.show();
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("updatePost", jsonObject.toString());
					mLd.myHide();
					post.setDisabledCommentCount(disabledCommentCount);
					// When updateUserRecord is true, the comment owner's Comment count is raised
					// next; otherwise lsr gets the posts/update reply.
					if(updateUserRecord) {
						getUserRecord(ct, comment.getOwnerId(), room, COMMENT, room.getColor(), lsr);
					} else if(lsr != null) {
						lsr.onSuccess(jsonObject);
					}
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the user's deleteRecord custom field, a map from circle id to Post and Comment counts.
	 * It raises this room's count chosen by deleteObj by one and passes the whole map to
	 * updateUserRecord. A deleteObj other than POST or COMMENT leaves both counts as read.
	 */
	public static void getUserRecord(final Context ct, final String userId, final Room room, final int deleteObj, final Integer color, final OnSuccessListener lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct);
		
		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_ids", userId);
		
		try {
			mTA.ansocial.sendRequest("users/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				
				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					final MyDialog dialogAlert = new MyDialog(ct, color, "無法刪除留言", "可能是網路出了點問題，現在無法正常刪除，請稍候再試一次", "好", null);
					dialogAlert.show();
				}
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("getUserRecord", jsonObject.toString());
					mLd.myHide();
					JSONObject deleteRecord = new JSONObject();
					JSONObject deleteRecordThisRoom = new JSONObject();
					int reportedPost = 0;
					int reportedComment = 0;
					
					try {
						// A reply without users[0].customFields is caught below, leaving both
						// counts at 0 and the record empty, so the update then holds only this
						// room's entry.
						JSONObject customFields = jsonObject.getJSONObject("response").getJSONArray("users").getJSONObject(0).getJSONObject("customFields");
						// When the stored deleteRecord has no entry for this room, this room's
						// counts start at 0 and the other rooms' entries are kept in the update.
						// For example, stored {"c1":{"Post":"2","Comment":"5"}} and deleting a
						// post in c1 sends {"c1":{"Post":3,"Comment":5}}.
						if(customFields.has("deleteRecord"))
							deleteRecord = customFields.getJSONObject("deleteRecord");
						if(deleteRecord.has(room.getCircleId())) {
							deleteRecordThisRoom = deleteRecord.getJSONObject(room.getCircleId());
							reportedPost = Integer.parseInt(deleteRecordThisRoom.getString("Post"));
							reportedComment = Integer.parseInt(deleteRecordThisRoom.getString("Comment"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (deleteObj == POST) {
						reportedPost++;
					} else if (deleteObj == COMMENT) {
						reportedComment++;
					}
					
					try {
						deleteRecordThisRoom.put("Post", reportedPost);
						deleteRecordThisRoom.put("Comment", reportedComment);
						deleteRecord.put(room.getCircleId(), deleteRecordThisRoom);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Log.e("deleteRecord", deleteRecord.toString());
					// The whole map is sent, including the other rooms' entries, so each write
					// carries every room the user has counts for.
					updateUserRecord(ct, userId, deleteRecord, color, lsr);
					
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends deleteRecord as the user's deleteRecord custom field and calls lsr only if it is
	 * non-null. On failure it shows an alert in the given colour.
	 */
	public static void updateUserRecord(final Context ct, String userId, JSONObject deleteRecord, final Integer color, final OnSuccessListener lsr) {
		
		final TiniroomApplication mTA = (TiniroomApplication)ct.getApplicationContext();
		final LoadingDialog mLd = new LoadingDialog(ct);

		mLd.myShow();
		
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> custom_fields = new HashMap<String, Object>();
		custom_fields.put("deleteRecord", deleteRecord);
		params.put("custom_fields", custom_fields);
		params.put("user_id", userId);
		
		try {
			mTA.ansocial.sendRequest("users/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {

				@Override
				public void onFailure(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					final MyDialog dialogAlert = new MyDialog(ct, color, "無法刪除留言", "可能是網路出了點問題，現在無法正常刪除，請稍候再試一次", "好", null);
					dialogAlert.show();
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					Log.e("deleteComment", jsonObject.toString());
					mLd.myHide();
					if(lsr != null) {
						lsr.onSuccess(jsonObject);
					}
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		
	}

}
