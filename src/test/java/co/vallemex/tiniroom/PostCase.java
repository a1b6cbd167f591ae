package co.vallemex.tiniroom;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewPost;

import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Accounts, rooms and posts made through the app's backend client; room screens driven as a user does. */
abstract class PostCase extends UiCase {

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The "response" of a backend request. */
	static JSONObject call(String path, Map<String, Object> params) throws Exception {
		final JSONObject[] out = new JSONObject[1];
		((TiniroomApplication) app()).ansocial.sendRequest(path, AnSocialMethod.POST, params, new IAnSocialCallback() {
			public void onSuccess(JSONObject j) { out[0] = j.optJSONObject("response"); }
			public void onFailure(JSONObject j) { }
		});
		idle(50);
		assertNotNull(path + " failed", out[0]);
		return out[0];
	}

	static String newUser() throws Exception {
		return call("users/create.json", map("username", "u" + System.nanoTime() + "@test.tw", "password", "pass_1",
				"password_confirmation", "pass_1")).getJSONObject("user").getString("id");
	}

	/** Stores the account as SignInView does after a log-in. */
	static String signIn(String id) throws Exception {
		JSONObject u = call("users/get.json", map("user_ids", id)).getJSONArray("users").getJSONObject(0);
		SpfHelper.saveUserInfo(id, u.getString("username"), u.getString("clientId"));
		return id;
	}

	static Room newRoom(String owner) throws Exception {
		return newRoom(owner, false);
	}

	/** A room (public ones are listed on every home screen) made as CreateRoomActivity makes one, loaded as a QR scan loads it. */
	static Room newRoom(String owner, boolean open) throws Exception {
		String wall = call("walls/create.json", map("user_id", owner, "name", "房" + System.nanoTime(), "custom_fields",
				map("color", "336699", "age18_restricted", "false", "read_only", "false", "topic_id", "none")))
				.getJSONObject("wall").getString("id");
		String circle = call("circles/create.json", map("name", wall, "user_id", owner, "user_ids", owner, "custom_fields",
				map("disabled", "false", "type", "_WALL_", "value", open ? "_PUBLIC_" : "_PRIVATE_"))).getJSONObject("circle").getString("id");
		final Room[] r = new Room[1];
		RoomHelper.getRoom(app(), circle, false, new RoomHelper.GetRoomListener() {
			public void onSuccess(Room room) { r[0] = room; }
			public void onFailed(JSONObject result) { }
		});
		idle(100);
		return r[0];
	}

	/** A post written by user on the backend; its id. */
	static String post(Room r, String user, String text) throws Exception {
		return call("posts/create.json", map("wall_id", r.getWallId(), "user_id", user, "title", "_EMPTY_", "content", text,
				"custom_fields", map("nickname", "n" + user, "disabled", "false"))).getJSONObject("post").getString("id");
	}

	static ActivityController<RoomActivity> enter(Room r) {
		RoomHelper.sRoom = r;
		ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class).setup();
		idle(500);
		return c;
	}

	/** Writes a post with the room's + button, then comes back to the room. */
	static void write(ActivityController<RoomActivity> room, String nickname, String text) throws Exception {
		tap(image(root(room.get()), R.drawable.bu_add));
		idle(700);
		Intent i = shadowOf(room.get()).getNextStartedActivity();
		room.pause();
		View create = root(start(i));
		if (nickname != null) edit(create, "請輸入暱稱").setText(nickname);
		edit(create, app().getString(R.string.et_content_hint)).setText(text);
		tap(image(create, R.drawable.bu_send));
		room.resume();
		idle(500);
	}

	/** Opens the post by its text, comments (with a nickname if given) and goes back; the post screen. */
	static Activity comment(Activity room, String post, String nickname, String text) throws Exception {
		tap(text(root(room), post));
		Intent open = shadowOf(room).getNextStartedActivityForResult().intent;
		Activity detail = start(open);
		if (nickname != null) edit(root(detail), "請輸入暱稱").setText(nickname);
		edit(root(detail), "留言...").setText(text);
		tap(image(root(detail), R.drawable.bu_comment_send));
		tap(image(root(detail), R.drawable.bu_back));
		shadowOf(room).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle(300);
		return detail;
	}

	/** Taps a dialog's button; its closing animation moves 15 ms a frame here, so give it time. */
	static void answer(String button) {
		tap(inDialog(button));
		idle(1500);
	}

	/** The text s in the newest open dialog that shows it. */
	static View inDialog(String s) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = text(shown.get(i).getWindow().getDecorView(), s);
			if (v != null && shown.get(i).isShowing()) return v;
		}
		return null;
	}

	/** A finger put on v at fromY, moved slowly to toY and lifted. */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, toY, 0));
		idle(1000);
	}

	static ImageView image(View root, int drawable) {
		for (ImageView v : all(root, ImageView.class)) {
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) return v;
		}
		return null;
	}

	static EditText edit(View root, String hint) {
		for (EditText e : all(root, EditText.class)) {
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
