/*
 * Shared helpers for room tests, built on the screen and idle helpers of UiCase. Backend data is
 * made through call, which sends through the application's own client and idles until the reply,
 * so accounts, rooms and posts are created the same way the app creates them. swap replaces that
 * client for one path to produce failures. Screen helpers drive activities as a user does and then
 * idle. RoomHelper.sRoom must be set before a room screen opens, and the last signIn decides which
 * user the app acts for.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import co.vallemex.tiniroom.activity.CreateRoomActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewPost;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocial;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Accounts, rooms and posts made through the app's backend client and screens; room screens driven as a user does. */
public abstract class RoomCase extends UiCase {

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Keys and values alternate, and keys must be Strings. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later
		// value.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The "response" of a request sent through the app's client, with the method the app uses for the path. */
	static JSONObject call(String path, Map<String, Object> params) throws Exception {
		final JSONObject[] out = new JSONObject[1];
		// Paths ending in get, query or search .json go as GET and all others as POST;
		// circles/get.json is a GET, circles/update.json a POST.
		AnSocialMethod m = path.matches(".*/(get|query|search)\\.json") ? AnSocialMethod.GET : AnSocialMethod.POST;
		((TiniroomApplication) app()).ansocial.sendRequest(path, m, params, new IAnSocialCallback() {
			// Only onSuccess fills out. A failure leaves it null, so the assertion below fails and
			// names the path.
			public void onSuccess(JSONObject j) { out[0] = j.optJSONObject("response"); }
			public void onFailure(JSONObject j) { }
		});
		// Idles so the reply callback runs before out is checked.
		idle(0);
		assertNotNull(path + " failed", out[0]);
		return out[0];
	}

	/** Puts in a client whose requests to path are not sent (reply null), fail (reply empty) or get reply; the app's own client. */
	static AnSocial swap(final String path, final JSONObject reply) throws Exception {
		// The original client is kept so other paths pass through to it and callers can put it
		// back, as RoomPostsTest does.
		final AnSocial online = ((TiniroomApplication) app()).ansocial;
		((TiniroomApplication) app()).ansocial = new AnSocial(app(), "stub") {
			@Override
			public void sendRequest(String p, AnSocialMethod m, Map<String, Object> params, IAnSocialCallback cb) throws ArrownockException {
				// Paths are compared by exact string. A null reply throws before sending, an empty
				// object goes to onFailure, and any other reply goes to onSuccess.
				if (!p.equals(path)) online.sendRequest(p, m, params, cb);
				else if (reply == null) throw new ArrownockException("not sent", 0);
				else if (reply.length() == 0) cb.onFailure(reply);
				else cb.onSuccess(reply);
			}
		};
		return online;
	}

	/** A stored user, wall, circle or post. */
	static JSONObject read(String type, String id) throws Exception {
		// read("circle", id) calls circles/get.json with circle_ids and takes the first entry of
		// circles. An id that matches nothing throws JSONException at getJSONObject(0).
		return call(type + "s/get.json", map(type + "_ids", id)).getJSONArray(type + "s").getJSONObject(0);
	}

	/** A new account; its id. */
	static String newUser() throws Exception {
		// Each account takes a new address from newEmail; the password and its confirmation match.
		return call("users/create.json", map("username", newEmail(), "password", "secret_1", "password_confirmation", "secret_1"))
				.getJSONObject("user").getString("id");
	}

	/** Stores the account as SignInView does after a log-in; its id. */
	static String signIn(String id) throws Exception {
		// The username and clientId come from the backend record, so the saved sign-in matches the
		// stored account.
		JSONObject u = read("user", id);
		SpfHelper.saveUserInfo(id, u.getString("username"), u.getString("clientId"));
		return id;
	}

	/** The signed-in member's nickname in the room on screen, kept on the device and in the room beside another member's. */
	static void assertNicknames(String me, String mine, String other, String theirs) throws Exception {
		assertEquals(mine, SpfHelper.getNickname(RoomHelper.sRoom.getWallId()));
		// The circle keeps nicknames as a JSON string under customFields.nickname, mapping user id
		// to nickname, so it is parsed a second time.
		JSONObject names = new JSONObject(read("circle", RoomHelper.sRoom.getCircleId()).getJSONObject("customFields").getString("nickname"));
		assertEquals(theirs, names.getString(other));
		assertEquals(mine, names.getString(me));
	}

	/** Creates a room on the create-room screen; the room screen the app opens then. */
	static ActivityController<? extends Activity> createRoom(String name) throws Exception {
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		all(root(create), EditText.class).get(0).setText(name);
		tap(image(root(create), R.drawable.bu_send));
		// The room screen started after sending is opened through a controller, so callers can
		// drive its lifecycle.
		return open(shadowOf(create).getNextStartedActivity());
	}

	/** The colour swatches of a create or edit screen, five to a row. */
	static List<View> swatches(Activity a) {
		List<View> out = all(root(a), View.class);
		// Views are matched by simple class name, so a ColorView from any package counts.
		out.removeIf(v -> !v.getClass().getSimpleName().equals("ColorView"));
		return out;
	}

	static Room newRoom(String owner) throws Exception {
		return newRoom(owner, false);
	}

	/** A room (public ones are listed on every home screen) made as CreateRoomActivity makes one. */
	static Room newRoom(String owner, boolean open) throws Exception {
		// The nanoTime suffix gives each wall its own name. The custom fields carry the same
		// defaults a new room gets.
		String wall = call("walls/create.json", map("user_id", owner, "name", "房" + System.nanoTime(), "custom_fields",
				map("color", "336699", "age18_restricted", "false", "read_only", "false", "topic_id", "none")))
				.getJSONObject("wall").getString("id");
		// The circle is named by the wall id, which ties it to the wall, and has type _WALL_. The
		// owner is both creator and sole member, and open picks _PUBLIC_ or _PRIVATE_.
		return room(call("circles/create.json", map("name", wall, "user_id", owner, "user_ids", owner, "custom_fields",
				map("disabled", "false", "type", "_WALL_", "value", open ? "_PUBLIC_" : "_PRIVATE_"))).getJSONObject("circle").getString("id"));
	}

	/** The room loaded as a QR scan loads it. */
	static Room room(String circleId) {
		// The listener fills r, and 100 ms of idling lets it run; on failure or a slower load,
		// null is returned.
		final Room[] r = new Room[1];
		RoomHelper.getRoom(app(), circleId, false, new RoomHelper.GetRoomListener() {
			public void onSuccess(Room room) { r[0] = room; }
			public void onFailed(JSONObject result) { }
		});
		idle(100);
		return r[0];
	}

	/** A post written by user on the backend; its id. */
	static String post(Room r, String user, String text) throws Exception {
		// The nickname is "n" plus the user id, so user "u1" posts as "nu1".
		return call("posts/create.json", map("wall_id", r.getWallId(), "user_id", user, "title", "_EMPTY_", "content", text,
				"custom_fields", map("nickname", "n" + user, "disabled", "false"))).getJSONObject("post").getString("id");
	}

	static ActivityController<RoomActivity> enter(Room r) {
		RoomHelper.sRoom = r;
		// setup runs create, start and resume; the 500 ms idle lets the room's first load arrive.
		ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class).setup();
		idle(500);
		return c;
	}

	/** Writes a post with the room's + button, then comes back to the room. */
	static void write(ActivityController<RoomActivity> room, String nickname, String text) throws Exception {
		tap(image(root(room.get()), R.drawable.bu_add));
		idle(700);
		// The room is paused while the create screen is in front and resumed after sending, so it
		// shows the new post. A null nickname leaves the field as it is, for a user who already
		// has one saved for the room.
		room.pause();
		View create = root(next(room.get()));
		if (nickname != null) edit(create, "請輸入暱稱").setText(nickname);
		edit(create, app().getString(R.string.et_content_hint)).setText(text);
		tap(image(create, R.drawable.bu_send));
		room.resume();
		idle(500);
	}

	/** Opens the post by its text, comments (with a nickname if given) and goes back; the post screen. */
	static Activity comment(Activity room, String post, String nickname, String text) throws Exception {
		tap(text(root(room), post));
		// The room starts the post screen for a result; starting it from that same intent lets
		// result hand the outcome back.
		Activity detail = start(shadowOf(room).getNextStartedActivityForResult().intent);
		if (nickname != null) edit(root(detail), "請輸入暱稱").setText(nickname);
		edit(root(detail), "留言...").setText(text);
		tap(image(root(detail), R.drawable.bu_comment_send));
		tap(image(root(detail), R.drawable.bu_back));
		// The back button finishes the post screen, and its result is returned to the room so the
		// row's counts refresh.
		result(room, detail);
		return detail;
	}

	/** Hands the finished child's result back to the screen that started it. */
	static void result(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// receiveResult matches the child's start intent to the pending request, so the child's
		// own intent must be passed.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle(300);
	}

	/** A finger put on v at fromY, moved slowly to toY and lifted. */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Ten moves, 60 ms apart in event time; going from 1000 to 200 moves 80 px per step. The
		// events go straight to v at its horizontal centre.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, toY, 0));
		// A second of idling after the lift lets paging loads or the refresh run.
		idle(1000);
	}

	static EditText edit(View root, String hint) {
		for (EditText e : all(root, EditText.class)) {
			// The whole hint must match; if no field has it, null is returned.
			if (hint.contentEquals(e.getHint())) return e;
		}
		return null;
	}

	/** The post row showing content. */
	static ViewPost row(View root, String content) {
		View v = text(root, content);
		while (v != null && !(v instanceof ViewPost)) v = (View) v.getParent();
		assertNotNull("no post " + content, v);
		return (ViewPost) v;
	}
}
