/*
 * Joins a public room by tapping its tile on the home screen, then leaves it with a long press on
 * its tile under my rooms. Membership is checked through the circle's user list read back from the
 * backend. A second test first puts the user in the circle's bucketed_user field and expects entry
 * to be refused. The static helpers are shared with InboxTest, and close disables each room a test
 * made public so it stops showing on later home screens.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.RoomMenu;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Joining a room from the home screen, and leaving it. */
public class JoinRoomTest extends RoomCase {
	private Room mRoom;

	/** Closes the public room, which would crowd other tests' home screens. */
	@After
	public void close() throws Exception {
		close(mRoom);
	}

	static void close(Room r) throws Exception {
		// Rooms are closed by setting the disabled custom field to "true".
		call("circles/update.json", map("circle_id", r.getCircleId(), "custom_fields", map("disabled", "true")));
	}

	@Test
	public void joinAPublicRoomFromHomeThenLeaveIt() throws Exception {
		String me = signIn(newUser());
		Room r = mRoom = newRoom(newUser(), true);
		ActivityController<MainActivity> mc = home();
		MainActivity main = mc.get();
		join(main, r);
		assertTrue(members(r).contains(me));
		// Resuming reloads the strips, so the joined room shows under my rooms.
		mc.pause().resume();
		idle(1000);
		assertNotNull(text(main.privateRoomMenu, r.getName()));

		// An 800 ms hold counts as a long press and brings up the 離開 choice.
		press(main.privateRoomMenu, r.getName(), 800);
		answer("離開");
		assertFalse(members(r).contains(me));
		idle(1000);
		assertNull(text(main.privateRoomMenu, r.getName()));
	}

	/** Someone the owner removed is told so, and is not let in again. */
	@Test
	public void aRemovedUserCannotJoinAgain() throws Exception {
		String me = signIn(newUser());
		Room r = mRoom = newRoom(newUser(), true);
		// The user is listed in bucketed_user before home loads, so the tile is refused on the
		// first tap.
		call("circles/update.json", map("circle_id", r.getCircleId(), "custom_fields", map("bucketed_user", new JSONArray().put(me))));
		MainActivity main = home().get();
		press(main.publicRoomMenu, r.getName(), 0);
		assertNotNull(inDialog(app().getString(R.string.bucketed_enter)));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(members(r).contains(me));
	}

	static String members(Room r) throws Exception {
		// The users array is returned as text, so a contains check finds a user id.
		return read("circle", r.getCircleId()).getJSONArray("users").toString();
	}

	/** A tap on the public room's tile on the home screen, which opens the room. */
	static void join(MainActivity main, Room r) {
		press(main.publicRoomMenu, r.getName(), 0);
		// Joining shows as the room screen being the next activity home started.
		assertEquals(RoomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** A finger on the room's tile in the menu, held for ms. */
	static void press(RoomMenu menu, String name, long ms) {
		HomeTest.press(menu, HomeTest.swipeTo(menu, name), ms);
	}
}
