/*
 * Keeps a local database copy of each room's inbox notifications for the logged-in user and
 * decides when to reload that copy from the server. A reload runs at most once a minute per
 * circle, unless that circle is flagged for a forced refresh. A successful search replaces the
 * circle's stored rows, marks them read from a given id set, and stamps the refresh time. The
 * database queries then supply the inbox list and the read and unread subsets.
 */
package co.vallemex.tiniroom.helper;

import android.content.Context;
import android.util.Log;

import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.object.Notification;
import co.vallemex.tiniroom.object.Room;

import com.activeandroid.util.SQLiteUtils;
import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxHelper {

	/**
	 * Time of the last successful refresh in milliseconds, keyed by circle id, held in static
	 * state shared by all callers.
	 */
	private static Map<String, Long> inboxLastRefreshTime = new HashMap<String, Long>();
	/**
	 * Circle ids whose next fetch must bypass the one-minute limit; an id is cleared when that
	 * circle's search succeeds.
	 */
	private static Set<String> forceRefreshInbox = new HashSet<String>();
	private static final Long REFRESH_RATE = 60000L;//60 * 1000 = 1 min

	public static void clearInboxRefreshTime() {
		InboxHelper.inboxLastRefreshTime.clear();
		InboxHelper.forceRefreshInbox.clear();
	}

	public static void setForceRefreshInbox(String circleId, boolean need) {
		if (need) {
			InboxHelper.forceRefreshInbox.add(circleId);
		} else {
			if (InboxHelper.forceRefreshInbox.contains(circleId)) {
				InboxHelper.forceRefreshInbox.remove(circleId);
			}
		}
	}

	/**
	 * A circle that has never been refreshed starts with delta equal to REFRESH_RATE, so it always
	 * refreshes. A last refresh 45,000 ms ago gives 45000 < 60000, so the result is false unless
	 * the circle is forced.
	 */
	public static boolean needRefresh(Room room) {
		Calendar c = Calendar.getInstance();
		Long delta = REFRESH_RATE;
		if (inboxLastRefreshTime.containsKey(room.getCircleId())) {
			delta = c.getTimeInMillis() - inboxLastRefreshTime.get(room.getCircleId());
		}
		Log.e(room.getName()+".delta", delta + "");
		return (delta >= REFRESH_RATE) || forceRefreshInbox.contains(room.getCircleId());
	}

	public static List<Notification> fetchInboxDataFromDB(final Room room) {
		// Returns an empty list when nobody is logged in; rows come newest first.
		List<Notification> inboxData = (SpfHelper.isLogin()) ? SQLiteUtils.rawQuery(
																					 Notification.class,
																					 "SELECT * from Notification where circleId = ? AND targetUser = ? ORDER BY timestamp DESC",
																					 new String[] { room.getCircleId(), SpfHelper.getUserId() }) : new ArrayList<Notification>();
		return inboxData;
	}

	public static List<Notification> getReadedNotification(final Room room) {
		List<Notification> results = (SpfHelper.isLogin()) ? SQLiteUtils.rawQuery(
																				   Notification.class,
																				   "SELECT * from Notification where circleId = ? AND targetUser = ? AND readed = ? ORDER BY timestamp DESC",
																				   new String[] { room.getCircleId(), SpfHelper.getUserId(), "1" }) : new ArrayList<Notification>();

		return results;
	}

	/**
	 * There is no login check here, unlike the other queries; the readed column is matched as the
	 * strings "0" and "1".
	 */
	public static int getUnreadedCount(final Room room) {
		List<Notification> results = SQLiteUtils.rawQuery(
														   Notification.class,
														   "SELECT * from Notification where circleId = ? AND targetUser = ? AND readed = ? ORDER BY timestamp DESC",
														   new String[] { room.getCircleId(), SpfHelper.getUserId(), "0" });
		return results.size();
	}

	/**
	 * lsr must not be null, because when no refresh is due or nobody is logged in it is called at
	 * once on the calling thread with a null result. Otherwise the search starts on a new thread.
	 */
	public static void fetchRemoteInboxData(final Context ct, final Room room, final Set<String> readedNotification, final AnSocialCallback lsr) {
		if (SpfHelper.isLogin() && needRefresh(room)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					searchNotification(ct, room, readedNotification, null, lsr);
				}
			}).start();
		} else {
			lsr.onSuccess(null);
		}
	}

	private static void searchNotification(final Context ct, final Room room, final Set<String> readedNotiId,
			final String notification_read_id, final AnSocialCallback lsr) {
		final TiniroomApplication mTA = (TiniroomApplication) ct.getApplicationContext();

		Map<String, Object> params = new HashMap<String, Object>();
		// Fetches at most the 100 newest notifications of this circle that are addressed to the
		// current user.
		params.put("sort", "-created_at");
		params.put("limit", 100);
		params.put("circle_id", room.getCircleId());
		params.put("target_users", SpfHelper.getUserId());
		Log.e("params", params.toString());
		if (readedNotiId != null)
			Log.e("readedNotiId", readedNotiId.toString());
		try {
			mTA.ansocial.sendRequest("objects/notification/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject json) {
					Log.e("searchNotification", json.toString());
					if (lsr != null)
						lsr.onFailure(json);
				}

				@Override
				public void onSuccess(JSONObject json) {

					// The refresh time is stamped and the force flag cleared before parsing, so
					// even a malformed response blocks another fetch for a minute.
					Calendar c = Calendar.getInstance();
					inboxLastRefreshTime.put(room.getCircleId(), c.getTimeInMillis());
					setForceRefreshInbox(room.getCircleId(), false);

					Log.e("searchNotification", json.toString());

					JSONObject notificationReadIdJSON = new JSONObject();
					try {
						JSONArray notifications = json.getJSONObject("response").getJSONArray("notifications");
						// The circle's stored rows are deleted first so that the server list
						// replaces the local inbox rather than extending it.
						SQLiteUtils.execSql("DELETE from Notification where circleId = ? AND targetUser = ? ", new String[] { room.getCircleId(),
								SpfHelper.getUserId() });
						for (int i = 0; i < notifications.length(); i++) {
							Notification noti = new Notification(notifications.getJSONObject(i));
							noti.setTargetUser(SpfHelper.getUserId());
							// A notification counts as read only if its id is in readedNotiId; a
							// null set marks every notification unread.
							noti.setReaded(readedNotiId != null && readedNotiId.contains(noti.getNotificationId()));
							noti.save();
						}
						if (notification_read_id != null) {
							notificationReadIdJSON.put("notification_read_id", notification_read_id);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (lsr != null)
						lsr.onSuccess(notificationReadIdJSON);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			if (lsr != null)
				lsr.onFailure(new JSONObject());
		}
	}

	/**
	 * Listener for inbox fetches, separate from AnPushHelper's callback; onSuccess may receive
	 * null when no fetch was made.
	 */
	public interface AnSocialCallback {

		void onSuccess(JSONObject result);

		void onFailure(JSONObject json);
	}
}
