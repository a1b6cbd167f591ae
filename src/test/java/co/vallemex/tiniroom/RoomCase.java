package co.vallemex.tiniroom;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.vallemex.tiniroom.activity.CreateRoomActivity;
import co.vallemex.tiniroom.helper.SpfHelper;

import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Members and their rooms, made through the app's backend client and screens. */
public abstract class RoomCase extends UiCase {

	/** A new account: {userId, email, clientId}. */
	protected static String[] newUser() throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("username", "u" + System.nanoTime() + "@example.com");
		p.put("password", "secret1");
		p.put("password_confirmation", "secret1");
		JSONObject u = call("users/create.json", AnSocialMethod.POST, p).getJSONObject("user");
		return new String[] { u.getString("id"), u.getString("username"), u.getString("clientId") };
	}

	/** Stores the account as SignInView does. */
	protected static void signIn(String[] user) {
		SpfHelper.saveUserInfo(user[0], user[1], user[2]);
	}

	/** The "response" of a request sent through the app's client. */
	protected static JSONObject call(String path, AnSocialMethod m, Map<String, Object> p) throws Exception {
		final JSONObject[] out = new JSONObject[1];
		((TiniroomApplication) app()).ansocial.sendRequest(path, m, p, new IAnSocialCallback() {
			public void onSuccess(JSONObject r) { out[0] = r; }
			public void onFailure(JSONObject r) { out[0] = r; }
		});
		idle(0);
		return out[0].getJSONObject("response");
	}

	/** A stored wall or circle. */
	protected static JSONObject read(String type, String id) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(type + "_ids", id);
		return call(type + "s/get.json", AnSocialMethod.GET, p).getJSONArray(type + "s").getJSONObject(0);
	}

	protected static ActivityController<? extends Activity> open(Intent i) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
		idle(300);
		return c;
	}

	/** Creates a room on the create-room screen; the room screen the app opens then. */
	protected static ActivityController<? extends Activity> createRoom(String name) throws Exception {
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		all(root(create), EditText.class).get(0).setText(name);
		tap(image(root(create), R.drawable.bu_send));
		return open(shadowOf(create).getNextStartedActivity());
	}

	/** The ImageView showing the drawable resource. */
	protected static ImageView image(View root, int res) {
		for (ImageView v : all(root, ImageView.class)) {
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == res) return v;
		}
		return null;
	}

	/** The text s in the dialog showing, or null. */
	protected static TextView inDialog(String s) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? text(d.getWindow().getDecorView(), s) : null;
	}

	protected static void tapInDialog(String s) {
		TextView t = inDialog(s);
		assertNotNull("no dialog button " + s, t);
		Dialog d = ShadowDialog.getLatestDialog();
		tap(t);
		// It closes when its exit animation ends; view animations run only as the window is drawn,
		// which this host does not do by itself.
		View decor = d.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 20 && d.isShowing(); k++) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(c);
			idle(50);
		}
	}
}
