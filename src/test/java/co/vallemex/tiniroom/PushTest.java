/*
 * Drives the comment notification from end to end. Two fresh users join a seeded room, the first
 * gets a post written on the backend, and the second opens that post's screen and sends a comment
 * with its real send button. What happens next depends on the commenter's screen. Paused and
 * stopped, the push must become a system notification. Resumed, the application must record the
 * room in markedRoom instead. A comment on one's own post must produce neither. The helpers share
 * mRoom, which post sets and comment reads, so post must run before comment.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Push;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewInbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: a comment on another member's post reaches that member's device as a notification. */
public class PushTest extends RoomCase {
	/**
	 * Circle id of the seeded room. join adds every user here to it through the backend, and
	 * markedRoom is checked for this same id.
	 */
	private static final String ROOM = "seed_circle_public_3";
	/**
	 * Set by post from the room as RoomHelper loads it, then read by comment and by the
	 * notification text check.
	 */
	private Room mRoom;

	@Test
	public void commentOnOthersPostNotifiesItsOwnerInTheBackground() throws Exception {
		// The owner signs up first, so after the second signUp the device is signed in as the
		// commenter, whose comment must reach the owner.
		String owner = join(signUp());
		Post post = post(owner);
		join(signUp());
		// The nanoTime suffix gives each run a nickname no other member holds, since a nickname
		// already used in the room is refused.
		ActivityController<PostDetailActivity> detail = comment(post, "nick" + System.nanoTime(), "好看");
		// Pausing and stopping the post screen puts the app in the background, the case where the
		// push is shown as a notification.
		detail.pause().stop();
		// With 100 tries, awaitNotification polls 101 times 50 ms apart, about five seconds in
		// all.
		Notification n = awaitNotification(100);
		assertNotNull("no notification", n);
		// The text must name the room and carry the push_comment_post string, so a push for
		// another room or of another kind fails here.
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(mRoom.getName()) && text.contains(app().getString(R.string.push_comment_post)));

		// The owner, signed in on this device, taps the notification: the room opens with its inbox,
		// whose item opens the post.
		signIn(owner);
		// The pending intent may hold a stack of intents; the last one is the activity on top, and
		// it must target MainActivity.
		Intent[] sent = shadowOf(n.contentIntent).getSavedIntents();
		Intent open = sent[sent.length - 1];
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The activity that MainActivity starts from the tapped intent, which must be the room
		// screen.
		Activity room = next(start(open));
		assertTrue(room instanceof RoomActivity);
		ViewInbox inbox = all(root(room), ViewInbox.class).get(0);
		assertTrue("inbox not shown", inbox.isShowning());
		// Clicks row 0 with no view and id 0, the only inbox item expected, which is the comment
		// on the owner's post.
		all(inbox, ListView.class).get(0).performItemClick(null, 0, 0);
		idle(500);
		Intent toPost = shadowOf(room).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), toPost.getComponent().getClassName());
		// The inbox item must pass the commented post's id in the post_id extra.
		assertEquals(post.getId(), toPost.getStringExtra("post_id"));
	}

	@Test
	public void inTheForegroundThePushMarksTheRoomInsteadOfNotifying() throws Exception {
		String owner = join(signUp());
		Post post = post(owner);
		join(signUp());
		comment(post, "nick" + System.nanoTime(), "好看");
		TiniroomApplication mTA = (TiniroomApplication) app();
		// The push arrives on another thread, so this polls up to 100 times, 50 ms apart, before
		// asserting.
		for (int t = 0; t < 100 && !mTA.markedRoom.contains(ROOM); t++) idle(50);
		assertTrue("room not marked", mTA.markedRoom.contains(ROOM));
		// With 0 tries there is a single poll after 50 ms; any notification would have been posted
		// with the mark.
		assertNull(awaitNotification(0));
	}

	@Test
	public void aCommentOnOnesOwnPostNotifiesNobody() throws Exception {
		String owner = join(signUp());
		// Only one user joined, so the signed-in commenter owns the post. The screen is stopped as
		// in the first test, so a notification would show if one were sent.
		comment(post(owner), "nick" + System.nanoTime(), "謝謝").pause().stop();
		assertNull(awaitNotification(100));
	}

	/** Signs a new user in and registers this device as SignInView's checkAnid does. */
	private static String signUp() throws Exception {
		String id = signIn(newUser());
		final Context ct = app();
		// Registration is asynchronous. On success, the anid saved by SpfHelper is sent to the
		// backend for the signed-in user. A failure is ignored and only shows up later as no
		// notification.
		AnPushHelper.register(ct, new AnPushHelper.AnSocialCallback() {
			public void OnSuccess() { AnPushHelper.updateAnid(ct, SpfHelper.getAnid(), null); }
			public void OnFailure() { }
		});
		return id;
	}

	private static String join(String user) throws Exception {
		// Adds the user to the room's circle directly on the backend, without the app's join
		// screen.
		call("circles/update.json", map("circle_id", ROOM, "add_user_ids", user));
		return user;
	}

	/** A post by the given user in the seeded room that both users joined. */
	private Post post(String userId) throws Exception {
		mRoom = room(ROOM);
		// The RoomCase post returns only the new id; reading it back gives the stored record that
		// Post parses.
		return new Post(read("post", post(mRoom, userId, "我的貼文")));
	}

	/** The signed-in user opens the post and sends a comment. */
	private ActivityController<PostDetailActivity> comment(Post post, String nickname, String text) throws Exception {
		// The nickname is stored for the room's wall id, which is where the post screen keeps a
		// member's nickname for that room.
		SpfHelper.saveNickname(mRoom.getWallId(), nickname);
		RoomHelper.sRoom = mRoom;
		// The post's own bundle becomes the extras, so the screen opens on that post without
		// loading it from a list.
		Intent i = new Intent(app(), PostDetailActivity.class).putExtras(post.toBundle()).putExtra("showSoftInput", false);
		ActivityController<PostDetailActivity> c = open(i);
		all(root(c.get()), EditText.class).get(0).setText(text);
		// The controller is returned so callers can pause and stop the screen after sending.
		image(root(c.get()), R.drawable.bu_comment_send).performClick();
		return c;
	}

	/** Waits, in real time, for the push thread and the stand-in service to deliver. */
	private static Notification awaitNotification(int tries) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the loop runs while t <= tries, even 0 tries still does one 50 ms idle and one
		// poll.
		for (int t = 0; t <= tries; t++) {
			idle(50);
			List<Notification> all = shadowOf(nm).getAllNotifications();
			// The first posted notification is returned; the tests expect at most one.
			if (!all.isEmpty()) return all.get(0);
		}
		return null;
	}

	/** A room broadcast, which keeps no notification record, tells its sender it went out. */
	@Test
	public void aBroadcastReportsSuccess() throws Exception {
		signIn(newUser());
		// A one-element array lets the anonymous callback set a flag that the test reads
		// afterwards.
		final boolean[] sent = new boolean[1];
		// The recipient is a fresh user never registered for push; the test checks only that the
		// callback reports success.
		AnPushHelper.sendPushNotification(app(), new Push("Broadcast", ROOM, "", "", "", "公告"), "公告",
				new HashSet<String>(Arrays.asList(newUser())), new AnPushHelper.AnSocialCallback() {
			public void OnSuccess() { sent[0] = true; }
			public void OnFailure() { }
		});
		// Waits 300 ms for the send to report back before reading the flag.
		idle(300);
		assertTrue(sent[0]);
	}
}
