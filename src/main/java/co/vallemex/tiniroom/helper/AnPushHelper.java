/*
 * Sends push notifications to app users through the AnSocial and AnPush SDKs, and registers this
 * device for push. A room send first looks up the circle's members and then joins the direct path.
 * On that path a notification record is created on the server (skipped for the "Broadcast" type),
 * the target user ids are resolved to anids, and a form POST with the push payload goes out on a
 * background thread. Each step runs in the previous step's success callback, so the chain is
 * asynchronous from start to end. register and updateAnid keep the device's anid in local
 * preferences and in the user's custom fields on the server.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.util.Log;

import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;

import com.arrownock.exception.ArrownockException;
import com.arrownock.push.AnPush;
import com.arrownock.push.AnPushCallbackAdapter;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnPushHelper {

	/**
	 * Completion listener for the push chain and for registration; it carries no result data, and
	 * every call site checks for null, so callers may pass null.
	 */
	public interface AnSocialCallback {
		void OnSuccess();
		void OnFailure();
	}

	/**
	 * An empty set sends nothing and calls neither listener method. The set is passed on and
	 * modified, because the current user's id is removed from it.
	 */
	public static void sendPushNotification(Context ct, Push push, String notificationMsg, Set<String> userIds, AnSocialCallback lsr) {
		if (userIds.size() > 0) {
			createNotification(ct, push, notificationMsg, userIds, lsr);
		}
	}
	/**
	 * Unlike sendPushNotification, there is no empty check here, so an empty member list still
	 * goes on to createNotification.
	 */
	public static void sendPushNotificationToRoomMembers(Context ct, Push push, String notificationMsg, Room room, AnSocialCallback lsr ) {
		getRoomMembersUserIds(ct, push, notificationMsg, room, lsr);
	}
	/**
	 * Removes the sender from targetUser so nobody is notified of their own action; this changes
	 * the caller's set.
	 */
	private static void createNotification(final Context ct, final Push push, final String notificationMsg, final Set<String> targetUser, final AnSocialCallback lsr ) {

		final TiniroomApplication mTA = (TiniroomApplication) ct.getApplicationContext();

		if (targetUser.contains(SpfHelper.getUserId())) {
			targetUser.remove(SpfHelper.getUserId());
		}
		// Non-broadcast pushes get a stored notification record first, so its id can travel in the
		// push's custom_data.
		if (!(push.getType().equals("Broadcast"))) {
			JSONArray targetUsers = new JSONArray();
			for (String userId : targetUser) {
				targetUsers.put(userId);
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", push.getType());
			params.put("circle_id", push.getCircleId());
			params.put("owner_id", SpfHelper.getUserId());
			params.put("parent_id", push.getParentId());
			params.put("post_id", push.getPostId());
			params.put("message", notificationMsg);
			params.put("target_users", targetUsers);

			try {
				mTA.ansocial.sendRequest("objects/notification/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
					@Override
					public void onFailure(JSONObject json) {
						Log.e("createNotification", json.toString());
						if (lsr != null) lsr.OnFailure();
					}

					@Override
					public void onSuccess(JSONObject json) {
						Log.e("createNotification", json.toString());
						// If the id cannot be read from the response, the push still goes out with
						// an empty notification id.
						String notificationId = "";
						try {
							notificationId = json.getJSONObject("response").getJSONObject("notification").getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Success is reported once the record exists, before anids are looked up;
						// a later failure in getUserAnid reports OnFailure to the same listener.
						if (lsr != null) lsr.OnSuccess();
						push.setNotificationId(notificationId);
						getUserAnid(ct, push, targetUser, lsr);
					}
				});
			} catch (ArrownockException e) {
				e.printStackTrace();
				if (lsr != null) lsr.OnFailure();
			}
		} else {
			// Broadcast skips the record, so the push keeps whatever notification id it already
			// held.
			if (lsr != null) lsr.OnSuccess();
			getUserAnid(ct, push, targetUser, lsr);
		}

	}

	/**
	 * Resolves user ids to push anids with one users/get.json request, then hands them to
	 * sendPush. Users with no anid custom field, or an empty one, are left out.
	 */
	private static void getUserAnid(final Context ct, final Push push, Set<String> userIds, final AnSocialCallback anSocialCallback) {
		final Set<String> anids = new HashSet<String>();
		final TiniroomApplication mTA = (TiniroomApplication) ct.getApplicationContext();
		// Builds a comma-separated id list: for ids a and b the loop gives "a,b,", and the
		// trailing comma is then cut to leave "a,b". HashSet iteration order is not fixed.
		String user_ids = "";
		for (String s : userIds) {
			user_ids = user_ids + s + ",";
		}
		// The guard keeps substring from getting a negative end index when the set is empty.
		if (userIds.size() > 0) {
			user_ids = user_ids.substring(0, user_ids.length() - 1);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_ids", user_ids);
		try {
			mTA.ansocial.sendRequest("users/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject json) {
					Log.e("getUserAnid", json.toString());
					if (anSocialCallback != null) anSocialCallback.OnFailure();
				}

				@Override
				public void onSuccess(JSONObject json) {
					Log.e("getUserAnid", json.toString());
					try {
						JSONArray users = json.getJSONObject("response").getJSONArray("users");
						for (int i = 0; i < users.length(); i++) {
							JSONObject user = users.getJSONObject(i);
							if (user.has("customFields")) {
								if (user.getJSONObject("customFields").has("anid")) {
									String anid = user.getJSONObject("customFields").getString("anid");
									if (anid != null && anid.length() > 0) {
										anids.add(anid);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// This runs after a parse error too, so a malformed response still sends to
					// the anids gathered before it; sendPush reports to no listener.
					Log.e("anids", anids.toString());
					sendPush(ct, push, anids);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			if (anSocialCallback != null) anSocialCallback.OnFailure();
		}
	}

	/**
	 * Reads the room's circle with user details and keeps the ids of members that have an anid
	 * custom field, then continues with createNotification.
	 */
	private static void getRoomMembersUserIds(final Context ct, final Push push, final String notificationMsg, Room room, final AnSocialCallback lsr) {
		final Set<String> userIds = new HashSet<String>();
		final TiniroomApplication mTA = (TiniroomApplication) ct.getApplicationContext();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("circle_ids", room.getCircleId());
		params.put("need_user_detail", true);
		try {
			mTA.ansocial.sendRequest("circles/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject json) {
					Log.e("getRoomMembersAnid", json.toString());
					if (lsr != null) lsr.OnFailure();
				}

				@Override
				public void onSuccess(JSONObject json) {
					Log.e("getRoomMembersAnid", json.toString());
					try {
						// Only the first circle in the response is read; a missing or empty
						// circles array throws JSONException and leads to a send with an empty
						// user set.
						JSONArray users = json.getJSONObject("response").getJSONArray("circles").getJSONObject(0).getJSONArray("users");
						for (int i = 0; i < users.length(); i++) {
							JSONObject user = users.getJSONObject(i);
							if (user.has("customFields")) {
								if (user.getJSONObject("customFields").has("anid")) {
									// The id is added even when the anid value is empty;
									// getUserAnid filters out empty anids later.
									String userId = user.getString("id");
									if (userId != null && userId.length() > 0) {
										userIds.add(userId);
									}

									String anid = user.getJSONObject("customFields").getString("anid");
									Log.e("user"+i, user.getString("username"));
									Log.e(userId, anid);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("anids", userIds.toString());
					createNotification(ct, push, notificationMsg, userIds, lsr);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			if (lsr != null) lsr.OnFailure();
		}
	}

	/**
	 * Runs the HTTP call on a new thread because the request blocks. Failures are only logged, and
	 * no listener hears of the result.
	 */
	private static void sendPush(final Context ct, final Push push, final Set<String> anids) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					String url = ct.getString((R.string.lightspeed_url));
					// The app key goes in the query string; the base URL comes from a string
					// resource.
					url += "?key=" + ct.getString(R.string.app_key);

					HttpPost httpPost = new HttpPost(url);
					HttpClient httpClient = new DefaultHttpClient();

					JSONObject payload = new JSONObject();
					JSONObject android = new JSONObject();
					android.put("alert", push.getContent());
					android.put("title", ct.getString(R.string.app_name));
					android.put("sound", "default");
					android.put("vibrate", true);
					payload.put("android", android);

					JSONObject ios = new JSONObject();
					ios.put("alert", push.getContent());
					ios.put("badge", 0);
					ios.put("sound", "default");
					payload.put("ios", ios);

					JSONObject custom_data = new JSONObject();
					custom_data.put("type", push.getType());
					custom_data.put("circle_id", push.getCircleId());
					custom_data.put("post_id", push.getPostId());
					custom_data.put("notification_id", push.getNotificationId());
					payload.put("custom_data", custom_data);

					// Unlike getUserAnid, this joined list keeps its trailing comma, for example
					// "x,y,"; an empty set sends an empty anids field.
					String anid = "";
					for (String s : anids) {
						anid += s + ",";
					}

					List<NameValuePair> pair = new ArrayList<NameValuePair>(1);
					pair.add(new BasicNameValuePair("payload", payload.toString()));
					pair.add(new BasicNameValuePair("anids", anid));

					Log.e("Push.form", pair.toString());
					// The JSON payload travels as a single form field, URL-encoded as UTF-8.
					httpPost.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));

					HttpResponse response = httpClient.execute(httpPost);

					String result = EntityUtils.toString(response.getEntity());

					Log.e("sendPushNotification", result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Registers with AnPush on the fixed default channel only when SpfHelper says it is needed;
	 * otherwise it reports success at once and uses the stored anid.
	 */
	public static void register(final Context ct, final AnSocialCallback anSocialCallback) {
		if (SpfHelper.needRegisterAnPush()) {
			try {
				Log.e("initAnPush","do register");
				List<String> channels = new ArrayList<String>();
				channels.add("_tiniroom_default_");

				// The app key and the callback are set before register(channels) so that the
				// result reaches the callback, which saves the new anid.
				AnPush.getInstance(ct.getApplicationContext()).setAppKey(ct.getString(R.string.app_key));

				AnPush.getInstance(ct.getApplicationContext()).setCallback(new AnPushCallbackAdapter() {
					@Override
					public void register(boolean error, String anid, final ArrownockException exception) {
						if (!error) {

							Log.d("register", "anid = " + anid);
							SpfHelper.saveAnid(anid);
							if (anSocialCallback != null) anSocialCallback.OnSuccess();
						} else {
							Log.e("register", exception.getMessage());
							if (anSocialCallback != null) anSocialCallback.OnFailure();
						}
					}
				});

				AnPush.getInstance(ct.getApplicationContext()).register(channels);

			} catch (ArrownockException e1) {
				e1.printStackTrace();
				if (anSocialCallback != null) anSocialCallback.OnFailure();
			}
		} else {
			Log.e("initAnPush","不需要喔");
			Log.e("SpfHelper.getAnid()",SpfHelper.getAnid());
			if (anSocialCallback != null) anSocialCallback.OnSuccess();
		}
	}
	/**
	 * Stores anid in the current user's custom_fields through users/update.json, which is where
	 * getUserAnid and getRoomMembersUserIds read it from.
	 */
	public static void updateAnid(final Context ct, String anid, final AnSocialCallback anSocialCallback) {
		Log.e("updateAnid",anid);
		final TiniroomApplication mTA = (TiniroomApplication) ct.getApplicationContext();
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> custom_fields = new HashMap<String, Object>();
		custom_fields.put("anid", anid);
		params.put("custom_fields", custom_fields);
		params.put("user_id", SpfHelper.getUserId());

		try {
			mTA.ansocial.sendRequest("users/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject json) {
					Log.e("updateAnid", json.toString());
					if (anSocialCallback != null) anSocialCallback.OnFailure();
				}

				@Override
				public void onSuccess(JSONObject json) {
					Log.e("updateAnid", json.toString());
					if (anSocialCallback != null) anSocialCallback.OnSuccess();
				}
			});
		} catch (ArrownockException e2) {
			e2.printStackTrace();
			if (anSocialCallback != null) anSocialCallback.OnFailure();
		}
	}
}
