/*
 * Drives the room settings screen the way a user would, then reads back the stored wall and circle
 * records to check what each action saved. Each test signs in a new user and creates a room whose
 * name ends in System.nanoTime(), so the tests do not share a room name. Settings is opened from
 * the room's more button. Results are looked up through the wall and circle ids held in
 * RoomHelper.sRoom. The nickname test depends on its order: the second user opens the first user's
 * room settings and must not see the owner's switches.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import co.vallemex.tiniroom.activity.CreateRoomActivity;
import co.vallemex.tiniroom.activity.RoomSettingsActivity;
import co.vallemex.tiniroom.helper.RoomHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Room settings: the 18+ and public switches, the nickname, editing the room, a broadcast, a report. */
public class RoomSettingsTest extends RoomCase {

	@Test
	public void bothScreensShowTheSwitchesAndLeavingSettingsSavesThem() throws Exception {
		signIn(newUser());
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		// The create screen has two switches: index 0 is the 18+ switch and index 1 is the public
		// switch. Both screens are checked for this order.
		List<SwitchCompat> sw = all(root(create), SwitchCompat.class);
		assertEquals(2, sw.size());
		// Tapping the public switch on the create screen only shows the public_room_hint dialog,
		// and the switch stays off.
		tap(sw.get(1));
		assertNotNull(inDialog(create.getString(R.string.public_room_hint)));
		assertFalse(sw.get(1).isChecked());

		Activity settings = settings(createRoom("adult" + System.nanoTime()).get());
		sw = all(root(settings), SwitchCompat.class);
		assertEquals(2, sw.size());
		// On the settings screen the public switch also stays off after a tap, and a 貼心提醒 dialog
		// must be closed with 好 before the next tap can reach the screen.
		tap(sw.get(1));
		assertFalse(sw.get(1).isChecked());
		ok("貼心提醒");
		tap(sw.get(0));
		// Nothing is saved until the back button is tapped. The checks below therefore come after
		// it: 18+ is on, and the circle is still _PRIVATE_ because the public switch never turned
		// on.
		tap(image(root(settings), R.drawable.bu_back));
		assertTrue(settings.isFinishing());
		assertEquals("true", fields("wall", RoomHelper.sRoom.getWallId()).getString("age18_restricted"));
		assertEquals("_PRIVATE_", fields("circle", RoomHelper.sRoom.getCircleId()).getString("value"));
	}

	@Test
	public void aMemberTakesAFreeNicknameButNotATakenOne() throws Exception {
		String ann = newUser(), bob = newUser();
		signIn(ann);
		Activity settings = settings(createRoom("nick" + System.nanoTime()).get());
		leaveWithNickname(settings, "Zed");

		signIn(bob);
		// Bob starts settings without creating a room, so RoomHelper.sRoom still points at Ann's
		// room. As a non-owner he sees no switches.
		settings = start(new Intent(app(), RoomSettingsActivity.class));
		assertTrue(all(root(settings), SwitchCompat.class).isEmpty());
		leaveWithNickname(settings, "Zed");
		// A taken nickname keeps the screen open and shows the 暱稱重複 dialog. This dialog has to be
		// closed before the second try.
		assertFalse(settings.isFinishing());
		ok("暱稱重複");
		// The saved name is "Kit Cat", so leading and trailing spaces are trimmed and the run of
		// inner spaces becomes one.
		leaveWithNickname(settings, "  Kit   Cat ");
		assertTrue(settings.isFinishing());
		assertNicknames(bob, "Kit Cat", ann, "Zed");
	}

	@Test
	public void theOwnerRenamesAndRecoloursTheRoom() throws Exception {
		signIn(newUser());
		Activity room = createRoom("old" + System.nanoTime()).get();
		Activity settings = settings(room);
		tap(text(root(settings), "編輯房間名稱及背景"));
		Activity edit = next(settings);
		String name = "new" + System.nanoTime();
		all(root(edit), EditText.class).get(0).setText(name);
		// The twelfth swatch is the one saved as colour 307b87, as checked below.
		tap(swatches(edit).get(11));
		tap(image(root(edit), R.drawable.bu_back));

		JSONObject wall = read("wall", RoomHelper.sRoom.getWallId());
		assertEquals(name, wall.getString("name"));
		assertEquals("307b87", wall.getJSONObject("customFields").getString("color"));
		// Results are handed back in stack order, edit to settings and then settings to room,
		// before the room can show the new name.
		result(settings, edit);
		tap(image(root(settings), R.drawable.bu_back));
		result(room, settings);
		assertNotNull(text(root(room), name));
	}

	@Test
	public void theOwnerSendsABroadcastAndTheRoomShowsIt() throws Exception {
		signIn(newUser());
		ActivityController<? extends Activity> room = createRoom("cast" + System.nanoTime());
		Activity settings = settings(room.get());
		// The room is paused while the compose screen is in front. The broadcast must appear once
		// the room resumes.
		room.pause();
		tap(text(root(settings), "發佈房間公告"));
		Activity compose = next(settings);
		String msg = "meet at " + System.nanoTime();
		all(root(compose), EditText.class).get(0).setText(msg);
		tap(image(root(compose), R.drawable.bu_send));
		result(settings, compose);
		idle(300);
		assertTrue(settings.isFinishing());
		room.resume();
		idle(500);
		assertNotNull(text(root(room.get()), msg));
	}

	@Test
	public void eachReportCountsOnTheRoom() throws Exception {
		signIn(newUser());
		Activity settings = settings(createRoom("bad" + System.nanoTime()).get());
		// Two reports by the same user give a count of 2, so repeated reports are not merged.
		for (int i = 0; i < 2; i++) {
			tap(text(root(settings), "檢舉此房間"));
			answer("確定");
		}
		assertEquals("2", fields("wall", RoomHelper.sRoom.getWallId()).getString("reported_count"));
	}

	/**
	 * The room screen's more button opens its settings. This is not UiCase.settings(home, row),
	 * which goes through the home screen.
	 */
	private static Activity settings(Activity room) throws Exception {
		tap(image(root(room), R.drawable.bu_more));
		return next(room);
	}

	private static void leaveWithNickname(Activity settings, String nickname) {
		all(root(settings), EditText.class).get(0).setText(nickname);
		tap(image(root(settings), R.drawable.bu_back));
	}

	private static JSONObject fields(String type, String id) throws Exception {
		return read(type, id).getJSONObject("customFields");
	}
}
