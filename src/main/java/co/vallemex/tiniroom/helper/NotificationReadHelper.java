/*
 * Keeps a user's per-circle record of read notification ids in sync with a remote object store. A
 * remote query loads the newest record's id and read ids. Marking a notification read flips a
 * local database row and sets a dirty flag. A later status update gathers read ids from the local
 * database and the room broadcast on a background thread. It then creates the remote record if no
 * id is known yet, or updates the known one, and a failed create or update sets the dirty flag
 * again so the next update retries.
 */
package co.vallemex.tiniroom.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.object.Notification;
import co.vallemex.tiniroom.object.Room;

import com.activeandroid.util.SQLiteUtils;
import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReadHelper {

	/**
	 * Empty until a remote query finds a record or a save creates one; empty or null makes the next
	 * save create a new record.
	 */
	private String notification_read_id = "";
	/**
	 * Dirty flag: set when a notification is marked read or a remote write fails, and cleared once
	 * local read ids are gathered for a write.
	 */
	private boolean statusNeedUpdate = false;
	/**
	 * Turns true on the first successful query response, even when its body could not be parsed.
	 */
	private boolean hasReadedStatus = false;
	private Context ct;
	private TiniroomApplication mTA;

	public interface FetchNotiReadListener {
		void onSuccess(Set<String> readed_id);

		void onFailure(JSONObject error);
	}

	public NotificationReadHelper(Context ct) {
		this.ct = ct;
		// The application object must be a TiniroomApplication or this cast throws.
		this.mTA = (TiniroomApplication) ct.getApplicationContext();
	}

	/**
	 * Queries records for the current user and the circle of RoomHelper.sRoom, newest updated
	 * first, and reads ids from the first record only.
	 */
	public void getRemoteNotificationRead(final FetchNotiReadListener lsr) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", SpfHelper.getUserId());
		params.put("circle_id", RoomHelper.sRoom.getCircleId());
		params.put("sort", "-updated_at");

		Log.e("params", params.toString());

		try {
			mTA.ansocial.sendRequest(
					"objects/notification_read/query.json",
					AnSocialMethod.GET, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject error) {
							Log.e("getNotificationRead", error.toString());
							if (lsr != null)
								lsr.onFailure(error);
						}

						@Override
						public void onSuccess(JSONObject result) {
							hasReadedStatus = true;
							Log.e("getNotificationRead", result.toString());
							Set<String> readedNotiId = new HashSet<String>();

							// On a parse failure the listener still gets whatever ids were added
							// before it. For example, an empty notification_reads array makes
							// getJSONObject(0) throw, so onSuccess receives an empty set and
							// notification_read_id keeps its old value.
							try {
								JSONObject notification_read = result
										.getJSONObject("response")
										.getJSONArray("notification_reads")
										.getJSONObject(0);
								notification_read_id = notification_read
										.getString("id");

								JSONArray read_ids = notification_read
										.getJSONArray("read_ids");
								for (int i = 0; i < read_ids.length(); i++) {
									readedNotiId.add(read_ids.getString(i));
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (lsr != null)
								lsr.onSuccess(readedNotiId);

						}

					});
		} catch (ArrownockException e) {
			// A request that throws before sending is reported as a failure with an empty JSON
			// object.
			e.printStackTrace();
			if (lsr != null)
				lsr.onFailure(new JSONObject());
		}
	}

	/**
	 * Runs the local database read off the main thread and delivers the set on the UI thread, so
	 * ct must be an Activity.
	 */
	public void getLocalNotificationRead(final RoomActivity.Broadcast broadcast,
			final Room room, final FetchNotiReadListener lsr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Notification> readedNotification = InboxHelper
						.getReadedNotification(room);
				
				// A set, so a broadcast id that also appears among the local notifications is sent
				// once.
				final Set<String> readed_ids = new HashSet<String>();
				for (Notification n : readedNotification) {
					readed_ids.add(n.getNotificationId());
					Log.e("readedNotification", n.getMessage());
				}
				
				Log.e("broadcast.hasReaded()", broadcast.hasReaded()+"");
				
				if (broadcast.hasReaded()) {
					readed_ids.add(broadcast.getBroadcastId());
					Log.e("getBroadcastId", broadcast.getBroadcastId());
				}

				((Activity) ct).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (lsr != null)
							lsr.onSuccess(readed_ids);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns early when neither this helper nor the broadcast has pending changes. Otherwise the
	 * whole local set of read ids is written, not just the newly read ones.
	 */
	public void updateNotificationReadStatus(final Room room,
			final RoomActivity.Broadcast broadcast) {
		Log.e("updateNotificationReadStatus", room.getName());
		if (!statusNeedUpdate && !broadcast.statusNeedUpdate()) {
			Log.e("updateNotificationReadStatus", "noNeed" + statusNeedUpdate
					+ "," + broadcast.statusNeedUpdate());
			return;
		}
		getLocalNotificationRead(broadcast,room,new FetchNotiReadListener() {
				
			@Override
			public void onSuccess(Set<String> readedNotiId_local) {
				// Cleared before the write is sent; a failing write sets it back to true in its
				// callback.
				statusNeedUpdate = false;
				// Before any query or create the id is "", so the first write is a create; after
				// one is learned, writes become updates.
				if (notification_read_id == null
						|| notification_read_id.length() == 0)
					createNotificationRead(room, readedNotiId_local);
				else
					updateNotificationRead(room, readedNotiId_local);
				}

				@Override
				public void onFailure(JSONObject error) {

				}
			});
	}

	/**
	 * Posts a new record and, on success, stores the returned id so later writes update that
	 * record.
	 */
	private void createNotificationRead(Room room, Set<String> readed_ids) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", SpfHelper.getUserId());
		params.put("circle_id", room.getCircleId());

		JSONArray read_ids = new JSONArray();
		for (String readed_id : readed_ids) {
			Log.e("readed_id", readed_id);
			read_ids.put(readed_id);
		}
		params.put("read_ids", read_ids);

		Log.e("params", params.toString());

		try {
			mTA.ansocial.sendRequest("objects/notification_read/create.json",
					AnSocialMethod.POST, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject error) {
							Log.e("updateNotificationRead", error.toString());
							statusNeedUpdate = true;
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("updateNotificationRead", result.toString());
							try {
								// If this parse fails the id stays empty, and the next write
								// creates a record again.
								notification_read_id = result.getJSONObject("response")
										.getJSONObject("notification_read").getString("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			statusNeedUpdate = true;
		}
	}

	/**
	 * Sends the known object id together with the full read id list for this room's circle.
	 */
	private void updateNotificationRead(Room room, Set<String> readed_ids) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_id", notification_read_id);
		params.put("user_id", SpfHelper.getUserId());
		params.put("circle_id", room.getCircleId());

		JSONArray read_ids = new JSONArray();
		for (String readed_id : readed_ids) {
			Log.e("readed", readed_id);
			read_ids.put(readed_id);
		}
		params.put("read_ids", read_ids);

		Log.e("params", params.toString());

		try {
			mTA.ansocial.sendRequest("objects/notification_read/update.json",
					AnSocialMethod.POST, params, new IAnSocialCallback() {

						@Override
						public void onFailure(JSONObject error) {
							Log.e("updateNotificationRead", error.toString());
							statusNeedUpdate = true;
						}

						@Override
						public void onSuccess(JSONObject result) {
							Log.e("updateNotificationRead", result.toString());
						}

					});
		} catch (ArrownockException e) {
			e.printStackTrace();
			statusNeedUpdate = true;
		}
	}

	/**
	 * Sets the dirty flag first, then marks the newest local row matching this notification id and
	 * the current user as read. If no row matches, the database is unchanged but the flag stays
	 * set.
	 */
	public void setNotificationReaded(Notification notification) {
		this.statusNeedUpdate = true;

		List<Notification> list = SQLiteUtils.rawQuery(Notification.class,
				"SELECT * from Notification where notification_id = ? AND targetUser = ? ORDER BY timestamp DESC",
				new String[] { notification.getNotificationId(),
						SpfHelper.getUserId() });
		if (list.size() > 0) {
			Notification n = list.get(0);
			n.setReaded(true);
			n.save();
			Log.e("setNotificationReaded", n.getMessage());
		}
	}

	/**
	 * Whether a remote query has succeeded at least once.
	 */
	public boolean hasReadedStatus() {
		return hasReadedStatus;
	}
}
