/*
 * Tests the in-room notification inbox against the backend. Notifications are created directly
 * through the API or by another member's actions; the viewer then signs in, enters the room and
 * opens 通知. The tests check the listed items, the unread counts, and the read records InboxHelper
 * keeps in the local store and on the server. InboxHelper.clearInboxRefreshTime is called before
 * re-entering a room so the next entry fetches again. A test that swaps the application's AnSocial
 * restores it in a finally block, and mOpen lets the @After hook close a public room a test made.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.InboxHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewInbox;

import com.activeandroid.util.SQLiteUtils;
import com.arrownock.social.AnSocial;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The room inbox (通知): notifications kept in the local store, and their read state. */
public class InboxTest extends RoomCase {
	/**
	 * Set only by the test that creates a public room; close disables that room when the field is
	 * non-null.
	 */
	private Room mOpen;

	@Test
	public void aCommentAndALikeOnMyPostAreListedAndOpeningOneMarksItRead() throws Exception {
		String me = newUser();
		Room r = newRoom(newUser());
		post(r, me, "我的貼文");
		// Another member comments on the post and likes it.
		signIn(newUser());
		RoomActivity other = enter(r).get();
		comment(other, "我的貼文", "乙", "寫得好");
		// The view with id 5 in the post's row is tapped as the like.
		tap(row(root(other), "我的貼文").findViewById(5));

		// The other member logs out (as SettingsActivity does it) and the writer logs in.
		InboxHelper.clearInboxRefreshTime();
		((TiniroomApplication) app()).likeSet.clear();
		signIn(me);
		RoomActivity room = enter(r).get();
		ListView inbox = open(room);
		assertNotNull(text(inbox, "乙 回應了您的貼文。"));
		View like = text(inbox, "乙 對您的貼文按了讚。");
		// Both items start unread. Opening the like marks only that item read, leaving a count of
		// 1, and opens the post's detail screen for a result.
		assertEquals(2, InboxHelper.getUnreadedCount(r));
		tapItem(inbox, like);
		assertEquals(1, InboxHelper.getUnreadedCount(r));
		assertEquals("Like", InboxHelper.getReadedNotification(r).get(0).getType());
		assertEquals(PostDetailActivity.class.getName(),
				shadowOf(room).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Read ids are saved on the server when the room is left, and a device with an empty store gets them back. */
	@Test
	public void readStateComesBackFromTheServer() throws Exception {
		String me = signIn(newUser());
		Room r = newRoom(newUser());
		String id = like(r, me, "丙");
		ActivityController<RoomActivity> rc = enter(r);
		ListView inbox = open(rc.get());
		tapItem(inbox, text(inbox, "丙 對您的貼文按了讚。"));
		// The like names post id "gone", so opening it reports that the post was deleted, yet it
		// still counts as read.
		assertNotNull(inDialog("此篇貼文已經被刪除"));
		// Pausing leaves the room, which is when the read ids are saved to the server.
		rc.pause();
		idle(300);

		// Emptying the Notification table and the refresh time makes the store look like a new
		// device's. Entering again must restore the read id from the server.
		SQLiteUtils.execSql("DELETE FROM Notification", new Object[0]);
		InboxHelper.clearInboxRefreshTime();
		enter(r);
		assertEquals(id, InboxHelper.getReadedNotification(r).get(0).getNotificationId());
	}

	/** A member joining from the home screen gives the owner an item that is marked read and opens nothing. */
	@Test
	public void aNewMemberItemOpensNoPost() throws Exception {
		String owner = newUser();
		Room r = mOpen = newRoom(owner, true);
		signIn(newUser());
		JoinRoomTest.join(home().get(), r);

		InboxHelper.clearInboxRefreshTime();
		signIn(owner);
		RoomActivity room = enter(r).get();
		ListView inbox = open(room);
		// The owner plus the joiner make two members.
		tapItem(inbox, text(inbox, r.getName() + " 已經有 2 個成員！"));
		assertEquals(0, InboxHelper.getUnreadedCount(r));
		assertEquals("New_member", InboxHelper.getReadedNotification(r).get(0).getType());
		// Marking the item read starts no activity and shows no dialog, since a new-member item
		// has no post.
		assertNull(shadowOf(room).getNextStartedActivity());
		assertNull(dialog());
	}

	/** A sync that failed shows the no-network page; 重試 fetches the inbox again once the backend answers. */
	@Test
	public void retryAfterAFailedSyncListsTheNotifications() throws Exception {
		String me = signIn(newUser());
		Room r = newRoom(newUser());
		like(r, me, "丁");
		// Entering and destroying the room once syncs the first like before the second is created,
		// so each like arrives in a different sync.
		enter(r).pause().stop().destroy();
		like(r, me, "戊");
		InboxHelper.clearInboxRefreshTime();

		// Search is swapped only while the room opens. The first sync fails, and the no-network
		// page with 重試 shows.
		AnSocial online = swap("objects/notification/search.json", new JSONObject());
		RoomActivity room;
		try {
			room = enter(r).get();
		} finally {
			((TiniroomApplication) app()).ansocial = online;
		}
		ListView inbox = open(room);
		TextView retry = text(root(room), "重試");
		assertTrue(retry.isShown());
		tap(retry);
		idle(500);
		assertFalse(retry.isShown());
		assertNotNull(text(inbox, "戊 對您的貼文按了讚。"));
		assertNotNull(text(inbox, "丁 對您的貼文按了讚。"));
	}

	/** A like notification for me on a post that is gone; its id. */
	private static String like(Room r, String me, String who) throws Exception {
		// "gone" is no real post. The returned id is what the read records are later compared
		// against.
		return call("objects/notification/create.json", map("type", "Like", "circle_id", r.getCircleId(), "post_id", "gone",
				"message", "<b>" + who + "</b> 對您的貼文按了讚。", "target_users", new JSONArray().put(me))).getJSONObject("notification").getString("id");
	}

	/** Closes the public room, which would crowd other tests' home screens. */
	@After
	public void close() throws Exception {
		if (mOpen != null) JoinRoomTest.close(mOpen);
	}

	/** Taps 通知 and returns the inbox list. */
	static ListView open(RoomActivity room) {
		tap(text(root(room), "通知"));
		return all(all(root(room), ViewInbox.class).get(0), ListView.class).get(0);
	}

	static void tapItem(ListView list, View inRow) {
		while (inRow.getParent() != list) inRow = (View) inRow.getParent();
		list.performItemClick(inRow, list.getPositionForView(inRow), 0);
		idle(500);
	}

	/** A second tap that comes before the first tap's reload returns. */
	@Test
	public void aQuickSecondTapOnAnItem() throws Exception {
		Room r = newRoom(newUser());
		like(r, signIn(newUser()), "己");
		ListView inbox = open(enter(r).get());
		View row = text(inbox, "己 對您的貼文按了讚。");
		while (row.getParent() != inbox) row = (View) row.getParent();
		// The first click gets no idle, so the second tap arrives before the first tap's reload
		// returns; the unread count must still end at 0.
		inbox.performItemClick(row, inbox.getPositionForView(row), 0);
		tapItem(inbox, row);
		assertEquals(0, InboxHelper.getUnreadedCount(r));
	}

	/** Notifications synced after the inbox was found empty are listed when it opens. */
	@Test
	public void notificationsSyncedAfterAnEmptyInboxAreListed() throws Exception {
		String me = signIn(newUser());
		Room r = newRoom(newUser());
		RoomActivity room = enter(r).get();
		like(r, me, "庚");
		InboxHelper.clearInboxRefreshTime();
		// The fetch runs after the room screen already saw an empty inbox. The callbacks are empty
		// because only the local store matters to the check.
		InboxHelper.fetchRemoteInboxData(app(), r, null, new InboxHelper.AnSocialCallback() {
			public void onSuccess(JSONObject j) { }
			public void onFailure(JSONObject j) { }
		});
		idle(300);
		assertNotNull(text(open(room), "庚 對您的貼文按了讚。"));
	}

	/** Read state saved twice in a room with no saved record yet stays one record on the server. */
	@Test
	public void readStateSavedTwiceIsOneRecord() throws Exception {
		String me = signIn(newUser());
		Room r = newRoom(newUser());
		like(r, me, "己");
		like(r, me, "庚");
		ActivityController<RoomActivity> rc = enter(r);
		ListView inbox = open(rc.get());
		for (String who : new String[] { "己", "庚" }) {
			tapItem(inbox, text(inbox, who + " 對您的貼文按了讚。"));
			// Each pause saves read state. The second save must update the record the first made,
			// so the query finds exactly one.
			rc.pause().resume();
			idle(300);
		}
		assertEquals(1, call("objects/notification_read/query.json", map("user_id", me, "circle_id", r.getCircleId()))
				.getJSONArray("notification_reads").length());
	}
}
