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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.PostDetailActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.AnPushHelper;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Post;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewInbox;

import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: a comment on another member's post reaches that member's device as a notification. */
public class PushTest extends UiCase {
	private static final String ROOM = "seed_circle_public_3";
	private Room mRoom;

	@Test
	public void commentOnOthersPostNotifiesItsOwnerInTheBackground() throws Exception {
		String[] owner = join(signUp());
		Post post = post(owner[0]);
		join(signUp());
		ActivityController<PostDetailActivity> detail = comment(post, "nick" + System.nanoTime(), "好看");
		detail.pause().stop();
		Notification n = awaitNotification(100);
		assertNotNull("no notification", n);
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.contains(mRoom.getName()) && text.contains(app().getString(R.string.push_comment_post)));

		// The owner, signed in on this device, taps the notification: the room opens with its inbox,
		// whose item opens the post.
		SpfHelper.saveUserInfo(owner[0], owner[1], owner[2]);
		Intent[] sent = shadowOf(n.contentIntent).getSavedIntents();
		Intent open = sent[sent.length - 1];
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		Activity room = next(start(open));
		assertTrue(room instanceof RoomActivity);
		ViewInbox inbox = all(root(room), ViewInbox.class).get(0);
		assertTrue("inbox not shown", inbox.isShowning());
		all(inbox, ListView.class).get(0).performItemClick(null, 0, 0);
		idle(500);
		Intent toPost = shadowOf(room).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), toPost.getComponent().getClassName());
		assertEquals(post.getId(), toPost.getStringExtra("post_id"));
	}

	@Test
	public void inTheForegroundThePushMarksTheRoomInsteadOfNotifying() throws Exception {
		String[] owner = join(signUp());
		Post post = post(owner[0]);
		join(signUp());
		comment(post, "nick" + System.nanoTime(), "好看");
		TiniroomApplication mTA = (TiniroomApplication) app();
		for (int t = 0; t < 100 && !mTA.markedRoom.contains(ROOM); t++) idle(50);
		assertTrue("room not marked", mTA.markedRoom.contains(ROOM));
		assertNull(awaitNotification(0));
	}

	@Test
	public void aCommentOnOnesOwnPostNotifiesNobody() throws Exception {
		String[] owner = join(signUp());
		comment(post(owner[0]), "nick" + System.nanoTime(), "謝謝").pause().stop();
		assertNull(awaitNotification(100));
	}

	/** Creates a user through the app's client, stores it as SignInView does, and registers this device as checkAnid does. */
	static String[] signUp() throws Exception {
		String email = "p" + System.nanoTime() + "@mail.example";
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("username", email);
		p.put("password", "secret_1");
		p.put("password_confirmation", "secret_1");
		p.put("enable_im", true);
		JSONObject user = call("users/create.json", AnSocialMethod.POST, p).getJSONObject("user");
		SpfHelper.saveUserInfo(user.getString("id"), email, user.getString("clientId"));
		final Context ct = app();
		AnPushHelper.register(ct, new AnPushHelper.AnSocialCallback() {
			public void OnSuccess() { AnPushHelper.updateAnid(ct, SpfHelper.getAnid(), null); }
			public void OnFailure() { }
		});
		return new String[] { user.getString("id"), email, user.getString("clientId") };
	}

	private static String[] join(String[] user) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("circle_id", ROOM);
		p.put("add_user_ids", user[0]);
		call("circles/update.json", AnSocialMethod.POST, p);
		return user;
	}

	/** A post by the given user in the seeded room that both users joined. */
	private Post post(String userId) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("circle_ids", ROOM);
		JSONObject circle = call("circles/get.json", AnSocialMethod.GET, p).getJSONArray("circles").getJSONObject(0);
		p.clear();
		p.put("wall_ids", circle.getString("name"));
		mRoom = new Room();
		mRoom.setCircleData(circle);
		mRoom.setWallData(call("walls/get.json", AnSocialMethod.GET, p).getJSONArray("walls").getJSONObject(0));
		p.clear();
		p.put("wall_id", mRoom.getWallId());
		p.put("title", "_EMPTY_");
		p.put("user_id", userId);
		p.put("content", "我的貼文");
		Map<String, Object> cf = new HashMap<String, Object>();
		cf.put("disabled", "false");
		p.put("custom_fields", cf);
		return new Post(call("posts/create.json", AnSocialMethod.POST, p).getJSONObject("post"));
	}

	/** The signed-in user opens the post and sends a comment. */
	private ActivityController<PostDetailActivity> comment(Post post, String nickname, String text) {
		SpfHelper.saveNickname(mRoom.getWallId(), nickname);
		RoomHelper.sRoom = mRoom;
		Intent i = new Intent(app(), PostDetailActivity.class).putExtras(post.toBundle()).putExtra("showSoftInput", false);
		ActivityController<PostDetailActivity> c = Robolectric.buildActivity(PostDetailActivity.class, i).setup();
		idle(300);
		all(root(c.get()), EditText.class).get(0).setText(text);
		image(root(c.get()), R.drawable.bu_comment_send).performClick();
		return c;
	}

	/** The image view that shows the given drawable. */
	static ImageView image(View root, int drawable) {
		for (ImageView v : all(root, ImageView.class)) {
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) return v;
		}
		return null;
	}

	/** Waits, in real time, for the push thread and the stand-in service to deliver. */
	private static Notification awaitNotification(int tries) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int t = 0; t <= tries; t++) {
			idle(50);
			List<Notification> all = shadowOf(nm).getAllNotifications();
			if (!all.isEmpty()) return all.get(0);
		}
		return null;
	}

	static JSONObject call(String path, AnSocialMethod m, Map<String, Object> p) throws Exception {
		final JSONObject[] out = new JSONObject[1];
		((TiniroomApplication) app()).ansocial.sendRequest(path, m, p, new IAnSocialCallback() {
			public void onSuccess(JSONObject json) { out[0] = json; }
			public void onFailure(JSONObject json) { out[0] = json; }
		});
		idle(0);
		return out[0].getJSONObject("response");
	}
}
