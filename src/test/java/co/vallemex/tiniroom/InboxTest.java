package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.InboxHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewInbox;

import com.activeandroid.util.SQLiteUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The room inbox (通知): notifications kept in the local store, and their read state. */
public class InboxTest extends RoomCase {

	@Test
	public void aCommentAndALikeOnMyPostAreListedAndOpeningOneMarksItRead() throws Exception {
		String me = newUser();
		Room r = newRoom(newUser());
		post(r, me, "我的貼文");
		// Another member comments on the post and likes it.
		signIn(newUser());
		RoomActivity other = enter(r).get();
		comment(other, "我的貼文", "乙", "寫得好");
		tap(row(root(other), "我的貼文").findViewById(5));

		// The other member logs out (as SettingsActivity does it) and the writer logs in.
		InboxHelper.clearInboxRefreshTime();
		((TiniroomApplication) app()).likeSet.clear();
		signIn(me);
		RoomActivity room = enter(r).get();
		ListView inbox = open(room);
		assertNotNull(text(inbox, "乙 回應了您的貼文。"));
		View like = text(inbox, "乙 對您的貼文按了讚。");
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
		String id = call("objects/notification/create.json", map("type", "Like", "circle_id", r.getCircleId(), "post_id", "gone",
				"message", "<b>丙</b> 對您的貼文按了讚。", "target_users", new JSONArray().put(me))).getJSONObject("notification").getString("id");
		ActivityController<RoomActivity> rc = enter(r);
		ListView inbox = open(rc.get());
		tapItem(inbox, text(inbox, "丙 對您的貼文按了讚。"));
		assertNotNull(inDialog("此篇貼文已經被刪除"));
		rc.pause();
		idle(300);

		SQLiteUtils.execSql("DELETE FROM Notification", new Object[0]);
		InboxHelper.clearInboxRefreshTime();
		enter(r);
		assertEquals(id, InboxHelper.getReadedNotification(r).get(0).getNotificationId());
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
}
