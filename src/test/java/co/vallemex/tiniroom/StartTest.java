/*
 * Launches the app through the manifest's launcher intent twice in one process and saves a PNG at
 * each step. The first launch plays the splash animation and checks that it ended fully visible.
 * It then waits for a tap on the start button to reach the home screen. The second launch is
 * expected to move on by itself after two seconds. It then swipes the public strip and opens a
 * room from it.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.view.RoomMenu;
import co.vallemex.tiniroom.view.ViewRoom;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (and the test of the start): starts the manifest's launcher activity as Android would and drives it
 * as a user, saving a PNG of each screen it reaches under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends UiCase {

	@Test
	public void start() throws Exception {
		// First launch: the logo animation, then a tap on the start button.
		Activity splash = launch();
		// Time is allowed for the whole logo animation before the alpha checks below.
		idle(2600);
		save(splash, "1-splash");
		// The animation has revealed both logo parts, the launch picture and the welcome text.
		for (ImageView v : all(root(splash), ImageView.class)) {
			// Visible alpha combines the view's alpha with the drawable's 0 to 255 alpha. For
			// example, a view alpha of 1 and a drawable alpha of 255 give 1, while 0.5 and 255
			// give 0.5.
			assertEquals(1f, v.getAlpha() * v.getDrawable().getAlpha() / 255f, 0.01f);
		}
		assertEquals(1f, text(splash, R.string.welcome).getAlpha(), 0.01f);
		tap(text(splash, R.string.start_right_now));
		Activity main = next(splash);
		idle(1500);
		save(main, "2-main");
		assertTrue(main instanceof MainActivity);

		// A later launch moves on by itself after 2 seconds.
		Activity again = launch();
		save(again, "3-splash-again");
		// These 2000 ms match the automatic move-on, after which next() must find the started home
		// screen.
		idle(2000);
		Activity main2 = next(again);
		idle(1500);
		save(main2, "4-main-again");

		// The public strip swiped sideways to its further rooms, and a tap on a tile opens its room.
		RoomMenu pub = all(root(main2), RoomMenu.class).get(1);
		ViewRoom tile = HomeTest.swipeTo(pub, "旅行日記");
		save(main2, "5-main-swiped");
		HomeTest.tapTile(pub, tile);
		Activity room = next(main2);
		idle(1500);
		save(room, "6-room");
		assertTrue(room instanceof RoomActivity);
	}
}
