/*
 * Provides static helpers for loading, joining and removing people from a room, each built on one
 * or more asynchronous calls to the social service through the application's `ansocial` client.
 * `getRoom` chains its calls: it fetches the circle, then its wall, then optionally joins. The
 * two-step removal first reads the circle's bucketed list and only then updates it. Results come
 * back through `GetRoomListener` or `PostHelper.OnSuccessListener` on the service's callback.
 * Joining also writes to `MainActivity`'s shared static room state, and removal and joining each
 * send a push notification.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.util.Log;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.utils.Constant;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for room membership calls; every request reports back through callbacks, and a
 * request that can't be sent fails as a refused one does.
 */
public class RoomHelper {
	public static Room sRoom;

	/**
	 * Callback for room loading and joining; `onFailed` receives either the service's error JSON,
	 * a locally built `meta` object, or an empty object when the request could not be sent.
	 */
	public interface GetRoomListener {
		void onSuccess(Room room);

		void onFailed(JSONObject result);
	}

	public static void removeUser(final Context ct, final Room room,
			final String userId, final PostHelper.OnSuccessListener lsr) {
		// Removal bans and removes in one path: it reads the current bucketed list, then posts the
		// updated list. `lsr` hears only success, and failures show a dialog instead.
		getRoomBucketedUsers(ct, room, userId, lsr);
	}

	private static void getRoomBucketedUsers(final Context ct,
			final Room room, final String userId, final PostHelper.OnSuccessListener lsr) {

		final TiniroomApplication mTA = ((TiniroomApplication) ct
				.getApplicationContext());
		// The loading dialog is hidden on every exit path: send failure, service failure or
		// success.
		final LoadingDialog mLd = new LoadingDialog(ct);
		mLd.myShow();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", room.getCircleId());
		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject result) {
							Log.e("getRoomBucketedMember", result.toString());
							mLd.myHide();
							MyDialog dialogAlert = new MyDialog(
									ct,
									room.getColor(),
									"無法移除此人 ",
									"可能是網路出了點問題，現在無法正常移除此人，請稍後再試一次",
									"好",
									null);
							dialogAlert.show();
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("getRoomBucketedMember", result.toString());
							mLd.myHide();
							JSONArray bucketedUsers = new JSONArray();
							boolean alreadyBucketed = false;
							try {
								// Reads `response.circles[0].customFields.bucketed_user`; if any
								// step is missing, the catch leaves `bucketedUsers` as the empty
								// array created above.
								bucketedUsers = result.getJSONObject("response")
										.getJSONArray("circles")
										.getJSONObject(0)
										.getJSONObject("customFields")
										.getJSONArray("bucketed_user");
								Log.e("bucketedUser", bucketedUsers.toString());
								for (int i = 0; i < bucketedUsers.length(); i++) {
									if (bucketedUsers.getString(i).equals(
											userId)) {
										Log.e("bucketedUser", "alreadyBucketed");
										alreadyBucketed = true;
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// For example, a list of `["a","b"]` with `userId` `"c"` posts
							// `["a","b","c"]`. With `"b"`, no update is sent and `lsr` gets this
							// circle-fetch result directly.
							if (!alreadyBucketed) {
								bucketedUsers.put(userId);
								updateRoomBucketedUsers(ct, room,
										bucketedUsers, userId, lsr);

							} else {
								lsr.onSuccess(result);
							}
						}
					});
		} catch (ArrownockException e) {
			// A request that cannot be sent shows the same dialog as a failure reported by the
			// service.
			e.printStackTrace();
			mLd.myHide();
			MyDialog dialogAlert = new MyDialog(ct, room.getColor(), "無法移除此人 ",
					"可能是網路出了點問題，現在無法正常移除此人，請稍後再試一次", "好", null);
			dialogAlert.show();
		}
	}

	private static void updateRoomBucketedUsers(final Context ct,
			final Room room, JSONArray bucketedUsers, final String userId,
			final PostHelper.OnSuccessListener lsr) {
		final TiniroomApplication mTA = ((TiniroomApplication) ct
				.getApplicationContext());
		final LoadingDialog mLd = new LoadingDialog(ct);
		mLd.myShow();
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> custom_fields = new HashMap<String, Object>();
		// The whole bucketed array is sent as the new custom field value, so it must already hold
		// every earlier entry plus this user.
		custom_fields.put("bucketed_user", bucketedUsers);
		params.put("custom_fields", custom_fields);
		// The same request also drops the user from the circle's members.
		params.put("del_user_ids", userId);
		params.put("circle_id", room.getCircleId());
		try {
			mTA.ansocial.sendRequest("circles/update.json", AnSocialMethod.POST,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject result) {
							Log.e("updateRoomBucketedUsers", result.toString());
							mLd.myHide();
							MyDialog dialogAlert = new MyDialog(
									ct,
									room.getColor(),
									"無法移除此人 ",
									"可能是網路出了點問題，現在無法正常移除此人，請稍後再試一次",
									"好", null);
							dialogAlert.show();
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("updateRoomBucketedUsers", result.toString());
							mLd.myHide();
							String content = ct
									.getString(R.string.you_have_been_removed1)
									+ " "
									+ room.getName()
									+ " "
									+ ct.getString(R.string.you_have_been_removed2);
							// The push is addressed only to the removed user, and its content is
							// the two localized strings joined around the room name.
							Push push = new Push("Remove_user",
									room.getCircleId(), "", "",
									room.getCircleId(), content);
							Set<String> userIds = new HashSet<String>();
							userIds.add(userId);
							AnPushHelper.sendPushNotification(ct, push,
									push.getContent(), userIds, null);
							// `lsr` is called once the push has been requested, and the update
							// result is passed through.
							lsr.onSuccess(result);
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			mLd.myHide();
			MyDialog dialogAlert = new MyDialog(ct, room.getColor(), "無法移除此人 ",
					"可能是網路出了點問題，現在無法正常移除此人，請稍後再試一次", "好", null);
			dialogAlert.show();
		}
	}

	public static void joinRoom(final Context ct, final Room room,
			final GetRoomListener lsr) {
		// A bucketed room fails locally without any request, returning a synthetic response whose
		// `meta` has status `fail`, the message and the room name.
		if (room.isBucketed()) {
			Log.e("joinRoom", "你被水桶啦！");
			JSONObject response = new JSONObject();
			JSONObject meta = new JSONObject();
			try {
				meta.put("message", "you have been bucketed");
				meta.put("status", "fail");
				meta.put("room_name", room.getName());
				response.put("meta", meta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (lsr != null) {
				lsr.onFailed(response);
			}
		} else {
			TiniroomApplication mTA = ((TiniroomApplication) ct
					.getApplicationContext());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("circle_id", room.getCircleId());
			// `getInstance` loads the preference store that `getUserId` reads, so it has to run
			// first.
			SpfHelper.getInstance(ct);
			params.put("add_user_ids", SpfHelper.getUserId());
			Log.e("params", params.toString());
			try {
				mTA.ansocial.sendRequest("circles/update.json",
						AnSocialMethod.POST, params, new IAnSocialCallback() {
							@Override
							public void onFailure(JSONObject result) {
								Log.e("joinRoom", result.toString());
								if (lsr != null) {
									lsr.onFailed(result);
								}
							}

							@Override
							public void onSuccess(JSONObject result) {
								Log.e("joinRoom", result.toString());
								// Flags the main screen to reload everything after a successful
								// join.
								MainActivity.needRefresh = Constant.RefreshType.ALL;

								boolean duplicate = false;
								// The room is put at the front of `pinnedRoomList` only if no
								// pinned room has the same circle id and it isn't the
								// getting-started room. This keeps repeated joins from adding
								// duplicates.
								for (int i = 0; i < MainActivity.pinnedRoomList
										.size(); i++) {
									if (MainActivity.pinnedRoomList.get(i)
											.getCircleId()
											.equals(room.getCircleId())) {
										duplicate = true;
										break;
									}
								}
								if (room.getCircleId().equals(
										MainActivity.gettingStartedRoom
												.getCircleId())) {
									duplicate = true;
								}
								if (!duplicate) {
									MainActivity.pinnedRoomList.add(0, room);
								}

								// Counts the users in `response.circle.users`; if that path is
								// missing the count stays 0 and the push still goes out.
								int memberCount = 0;
								try {
									memberCount = result
											.getJSONObject("response")
											.getJSONObject("circle")
											.getJSONArray("users").length();
									Log.e("circle.memberCount", memberCount
											+ "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Set<String> userIds = new HashSet<String>();
								// The owner alone is notified. The push content is the plain
								// `description`, while the notification text wraps the room name
								// in `<b>` tags.
								userIds.add(room.getOwnerId());
								String description = "有人加入了你的房間 "
										+ room.getName() + "，已經有 "
										+ memberCount + " 個成員！";
								String notificationMsg = "<b>" + room.getName()
										+ "</b> 已經有 " + memberCount + " 個成員！";
								Push push = new Push("New_member",
										room.getCircleId(), null, "",
										room.getCircleId(), description);
								AnPushHelper.sendPushNotification(ct, push,
										notificationMsg, userIds, null);

								if (lsr != null) {
									lsr.onSuccess(room);
								}
							}
						});
			} catch (ArrownockException e) {
				e.printStackTrace();
				if (lsr != null) {
					// An empty object is passed here, so callers can't count on a `meta` field.
					lsr.onFailed(new JSONObject());
				}
			}
		}
	}

	public static void getRoom(Context ct, String circleId, boolean joinRoom,
			GetRoomListener lsr) {
		// Runs the chain `getCircle` → `getWall` → optionally `joinRoom`; each step reports
		// failure to `lsr` and stops the chain.
		getCircle(ct, circleId, joinRoom, lsr);
	}

	private static void getCircle(final Context ct, String circleId,
			final boolean joinRoom, final GetRoomListener lsr) {
		TiniroomApplication mTA = ((TiniroomApplication) ct
				.getApplicationContext());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", circleId);
		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject result) {
							Log.e("queryCircle.onFailure", result.toString());
							if (lsr != null) {
								lsr.onFailed(result);
							}
						}

						@Override
						public void onSuccess(JSONObject result) {
							try {
								// Only the first circle in the response is used, even though the
								// parameter name allows several ids.
								JSONObject circle = result
										.getJSONObject("response")
										.getJSONArray("circles").getJSONObject(
												0);
								// The `Room` gets its circle data here and its wall data in
								// `getWall`, before anything reaches `lsr`.
								Room room = new Room();
								room.setCircleData(circle);
								getWall(ct, room, joinRoom, lsr);
							} catch (JSONException e) {
								e.printStackTrace();
								if (lsr != null) {
									lsr.onFailed(result);
								}
							}
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			if (lsr != null) {
				lsr.onFailed(new JSONObject());
			}
		}
	}

	private static void getWall(final Context ct, final Room room,
			final boolean joinRoom, final GetRoomListener lsr) {
		TiniroomApplication mTA = ((TiniroomApplication) ct
				.getApplicationContext());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wall_ids", room.getWallId());
		try {
			mTA.ansocial.sendRequest("walls/get.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject result) {
							Log.e("getWall.onFailure", result.toString());
							if (lsr != null) {
								lsr.onFailed(result);
							}
						}

						@Override
						public void onSuccess(JSONObject result) {
							try {
								JSONObject wall = result
										.getJSONObject("response")
										.getJSONArray("walls").getJSONObject(0);
								room.setWallData(wall);
								// Joining happens only when the caller asked for it and a user id
								// is stored; otherwise the loaded room is returned as is.
								if (joinRoom && SpfHelper.isLogin()) {
									joinRoom(ct, room, lsr);
								} else {
									if (lsr != null) {
										lsr.onSuccess(room);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (lsr != null) {
									lsr.onFailed(result);
								}
							}
							// This log runs after both the success path and the parse-failure
							// path.
							Log.e("getWall", room.toString());
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			if (lsr != null) {
				lsr.onFailed(new JSONObject());
			}
		}
	}

	/**
	 * Parses an ISO-style timestamp ending in a literal `Z`, read as GMT, into epoch milliseconds.
	 * An input that doesn't match returns 0.
	 */
	public static long convertStringToLong(String date) {
		long millisecond = 0;
		try {
			DateFormat dfm = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date dd = dfm.parse(date);
			millisecond = dd.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millisecond;
	}
}
