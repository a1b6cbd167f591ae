/*
 * Drives room creation through the real activities under Robolectric. A guest taps the home
 * screen's +, signs up, names a room, picks a colour and sends it. The test then checks the room
 * screen, the current room in RoomHelper.sRoom, and the home strips after a pause and resume. A
 * second test covers two things on the create screen: the public switch, which is still off once
 * its hint is dismissed, and the prompt shown before leaving with a typed name.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ImageView;

import co.vallemex.tiniroom.activity.CreateRoomActivity;
import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.RoomMenu;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Creating a room from the home screen's + button. */
public class CreateRoomTest extends RoomCase {

	@Test
	public void aNewRoomOpensAndIsListedUnderMyRooms() throws Exception {
		ActivityController<MainActivity> controller = home();
		MainActivity home = controller.get();
		// A guest's + asks to sign up first, then opens the create screen.
		tap(button(home, 0));
		idle(1500);
		signIn(home, newEmail(), "secret_1");
		ok("註冊成功");
		idle(1500);
		// Finishing sign-up leads on to the create screen, so the next activity home started must
		// be CreateRoomActivity.
		Activity create = next(home);
		assertTrue(create instanceof CreateRoomActivity);

		String name = "房間" + System.nanoTime();
		ImageView send = button(create, 1);
		// Send stays disabled while the name field is empty and turns on once text is set, so
		// these two checks only hold in this order.
		assertFalse(send.isEnabled());
		all(root(create), EditText.class).get(0).setText(name);
		assertTrue(send.isEnabled());
		// Index 5 taps the sixth swatch, and the room that RoomHelper.sRoom holds afterwards must
		// carry the colour value asserted below.
		tap(swatches(create).get(5));
		tap(send);
		idle(500);

		Activity room = next(create);
		assertTrue(room instanceof RoomActivity);
		assertNotNull(text(root(room), name));
		assertEquals(Integer.valueOf(0xff528444), RoomHelper.sRoom.getColor());
		// The create screen finishes itself once the room screen opens.
		assertTrue(create.isFinishing());

		// Back on the home screen the room heads my rooms, and being private it is not public.
		controller.pause().resume();
		idle(1000);
		List<RoomMenu> strips = all(root(home), RoomMenu.class);
		assertTrue(HomeTest.tiles(strips.get(2)).contains(name));
		for (Room r : strips.get(1).dataList) assertFalse(name.equals(r.getName()));
	}

	@Test
	public void roomsMadeHereStayPrivateAndLeavingWithANameAsksFirst() throws Exception {
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		SwitchCompat publicSwitch = all(root(create), SwitchCompat.class).get(1);
		tap(publicSwitch);
		ok(app().getString(R.string.public_room_hint_description));
		// Dismissing the hint leaves the switch unchecked, so rooms made here cannot be turned
		// public.
		assertFalse(publicSwitch.isChecked());

		all(root(create), EditText.class).get(0).setText("半途");
		tap(button(create, 0));
		// With a name typed, back does not finish the screen at once; only the 確定 answer to the
		// prompt does.
		assertFalse(create.isFinishing());
		ok(app().getString(R.string.cancel_create_room_description), "確定");
		assertTrue(create.isFinishing());
	}
}
