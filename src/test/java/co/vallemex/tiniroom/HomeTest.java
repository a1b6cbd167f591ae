/*
 * Exercises the home screen's three RoomMenu strips by sending synthetic touch events to each
 * strip's list. A tile is identified by its label, a strip is dragged left until a label shows,
 * and a tile is tapped or held at its centre. The tests check the seeded rooms in each strip,
 * paging with the load-more tile, joining a public room, a failed my-rooms request, a back press
 * over a loading dialog, a reused tile, and cover URL handling. swipeTo and press both aim at the
 * vertical midpoint of the strip's list, so every gesture lands inside the row of tiles.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.RoomMenu;
import co.vallemex.tiniroom.view.ViewRoom;

import com.arrownock.exception.ArrownockException;
import com.arrownock.social.AnSocial;
import com.arrownock.social.AnSocialMethod;
import com.arrownock.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The home screen: three strips of room tiles (default, public, my rooms). */
public class HomeTest extends UiCase {

	/** A tile's label: its room's name, or the load-more text. */
	static String label(ViewRoom t) {
		// A tile shows either its name view or its text view. Whichever is visible gives the
		// label, which is how the load-more tile is found by its text.
		return (t.name.getVisibility() == View.VISIBLE ? t.name : t.text).getText().toString();
	}

	/** The labels of the tiles a strip shows now. */
	static List<String> tiles(RoomMenu strip) {
		List<String> out = new ArrayList<String>();
		// Only tiles currently laid out in the list are read, so a room scrolled out of view is
		// absent from the result.
		for (ViewRoom t : all(strip.listView, ViewRoom.class)) out.add(label(t));
		return out;
	}

	/** Swipes the strip to the left, a finger's drag at a time, until a tile with the label shows. */
	static ViewRoom swipeTo(RoomMenu strip, String label) {
		// At most 12 drags are tried. If the label never shows, the loop ends and null is
		// returned, which press then turns into a failed "no such tile" assertion.
		for (int n = 0; n < 12 && !tiles(strip).contains(label); n++) {
			long t = SystemClock.uptimeMillis();
			float y = strip.listView.getHeight() / 2f;
			touch(strip, t, MotionEvent.ACTION_DOWN, 600, y);
			// Each drag goes down at x 600, moves left in five 100-pixel steps 100 ms apart, and
			// lifts at x 100 at t + 600. The list therefore sees one leftward drag of 500 pixels.
			for (int i = 1; i <= 5; i++) touch(strip, t + 100 * i, MotionEvent.ACTION_MOVE, 600 - 100 * i, y);
			touch(strip, t + 600, MotionEvent.ACTION_UP, 100, y);
			// The pause lets the scroll settle before the labels are read again.
			idle(500);
		}
		for (ViewRoom t : all(strip.listView, ViewRoom.class)) {
			if (label(t).equals(label)) return t;
		}
		return null;
	}

	/** A finger's tap on the tile. */
	static void tapTile(RoomMenu strip, View tile) {
		press(strip, tile, 0);
	}

	/** A finger on the tile, held for ms. */
	static void press(RoomMenu strip, View tile, long ms) {
		assertNotNull("no such tile", tile);
		long t = SystemClock.uptimeMillis();
		// The left edge is clamped at 0 so a tile partly scrolled off the left is still hit on
		// screen. For a tile spanning -50 to 150, x is (0 + 150) / 2 = 75.
		float x = (Math.max(tile.getLeft(), 0) + tile.getRight()) / 2f, y = strip.listView.getHeight() / 2f;
		touch(strip, t, MotionEvent.ACTION_DOWN, x, y);
		// Holding between down and up for ms lets a long press register; 0 gives a plain tap.
		idle(ms);
		touch(strip, t + ms, MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	private static void touch(RoomMenu strip, long t, int action, float x, float y) {
		// Down, move and up share the same down time t, so they form one gesture. The event is
		// recycled once the list has handled it.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		strip.listView.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void stripsShowSeededRoomsAndATappedTileOpensItsRoom() throws Exception {
		Activity home = home().get();
		List<RoomMenu> strips = all(root(home), RoomMenu.class);
		assertEquals(3, strips.size());
		assertTrue(tiles(strips.get(0)).containsAll(Arrays.asList("閒聊大廳", "美食討論", "電影同好")));
		assertTrue(tiles(strips.get(1)).contains("深夜談心"));
		assertEquals(Arrays.asList("新手上路"), tiles(strips.get(2)));

		RoomMenu pub = strips.get(1);
		assertFalse(tiles(pub).contains("旅行日記"));
		ViewRoom tile = swipeTo(pub, "旅行日記");
		// After the swipe, the first public tile has scrolled out of view.
		assertFalse(tiles(pub).contains("深夜談心"));
		tapTile(pub, tile);
		// The tap sets RoomHelper.sRoom to the tapped room before the room screen is checked.
		assertEquals("seed_circle_public_1", RoomHelper.sRoom.getCircleId());
		Activity room = next(home);
		assertTrue(room instanceof RoomActivity);
		assertNotNull(text(root(room), "旅行日記"));
	}

	@Test
	public void loadMoreTileAtAStripsEndFetchesTheNextPage() throws Exception {
		Activity home = home().get();
		RoomMenu pub = all(root(home), RoomMenu.class).get(1);
		for (Room r : pub.dataList) assertFalse("讀書會".equals(r.getName()));
		tapTile(pub, swipeTo(pub, "載入更多..."));
		// Tapping load more moves the strip to page 2. Once that page is in, the room from it
		// shows and no load-more tile remains.
		assertEquals(2, pub.getCurrentPage());
		assertNotNull(swipeTo(pub, "讀書會"));
		assertFalse(tiles(pub).contains("載入更多..."));
	}

	@Test
	public void aSignedInTapJoinsAPublicRoomWhichThenHeadsMyRooms() throws Exception {
		ActivityController<MainActivity> controller = home();
		MainActivity home = controller.get();
		signIn(settings(home, "註冊"), newEmail(), "secret_1");
		ok("註冊成功");
		controller.pause().resume();
		idle(1000);
		RoomMenu pub = all(root(home), RoomMenu.class).get(1);

		// An adult-only room asks first, and 不要 stays at home.
		tapTile(pub, swipeTo(pub, "深夜談心"));
		// Declining the adult-only prompt with 不要 starts no activity.
		ok(app().getString(R.string.enter_room_description), "不要");
		assertNull(shadowOf(home).getNextStartedActivity());

		tapTile(pub, swipeTo(pub, "攝影交流"));
		assertEquals(RoomActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		idle(1000);
		// Once joined, the room leaves the public strip's data and heads the my-rooms strip.
		for (Room r : pub.dataList) assertFalse("攝影交流".equals(r.getName()));
		assertEquals("攝影交流", tiles(all(root(home), RoomMenu.class).get(2)).get(0));
	}

	/** My rooms' request that can't be sent shows the no-rooms page and the getting-started room alone. */
	@Test
	public void myRoomsThatCannotBeAskedForShowTheFailure() throws Exception {
		RoomCase.signIn(RoomCase.newUser());
		TiniroomApplication ta = (TiniroomApplication) app();
		final AnSocial online = ta.ansocial;
		ta.ansocial = new AnSocial(app(), "offline") {
			@Override
			public void sendRequest(String path, AnSocialMethod m, Map<String, Object> params, IAnSocialCallback cb)
					throws ArrownockException {
				// Only requests carrying user_ids fail, which is the my-rooms query. Every other
				// request goes to the original instance, so the other strips still load.
				if (params.containsKey("user_ids")) throw new ArrownockException("offline", 0);
				online.sendRequest(path, m, params, cb);
			}
		};
		MainActivity home;
		try {
			home = home().get();
		} finally {
			// The original AnSocial is put back even if starting home throws, so later tests reach
			// the working backend.
			ta.ansocial = online;
		}
		assertTrue(text(root(home), "可能是網路出了點問題，現在無法正常載入房間，請再試一次").isShown());
		assertEquals(Arrays.asList("新手上路"), tiles(home.privateRoomMenu));
	}

	/** One back press over a loading dialog counts once: home asks for a second press. */
	@Test
	public void oneBackOverALoadingDialogStaysHome() throws Exception {
		Activity home = home().get();
		LoadingDialog d = new LoadingDialog(home);
		d.myShow();
		// Both halves of one back press go to the dialog, and home must not count that same press
		// toward finishing.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertFalse(home.isFinishing());
	}

	/** A strip's tile that showed the empty filler shows the room it is bound to next. */
	@Test
	public void aTileAfterTheFillerShowsItsRoom() throws Exception {
		ViewRoom tile = new ViewRoom(app());
		// A Room built from an int is bound first, so the tile shows the filler. The real room
		// bound after it must make the room view visible again.
		tile.setData(new Room(2));
		tile.setData(RoomCase.room("seed_circle_public_1"));
		assertEquals(View.VISIBLE, tile.room.getVisibility());
	}

	@Test
	public void anHttpsCoverUrlIsKeptAsItIs() {
		Room r = new Room();
		r.setCoverPhotoUrl("https://example.com/c.png");
		assertEquals("https://example.com/c.png", r.getCoverPhotoUrl());
	}
}
