package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the manifest's launcher activity as Android would and drives it
 * as a user, saving a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		// First launch: the logo animation, then a tap on the start button.
		Activity splash = launch();
		idle(3000);
		save(splash, "1-splash");
		TextView start = findText(splash.getWindow().getDecorView(), R.string.start_right_now);
		assertNotNull(start);
		start.performClick();
		Activity main = next(splash);
		idle(1000);
		save(main, "2-main");

		// A later launch moves on by itself after 2 seconds.
		Activity again = launch();
		save(again, "3-splash-again");
		idle(2100);
		Activity main2 = next(again);
		idle(1000);
		save(main2, "4-main-again");
	}

	/** Starts the launcher activity that the manifest names. */
	static Activity launch() throws Exception {
		android.content.Context ct = RuntimeEnvironment.getApplication();
		Intent launch = ct.getPackageManager().getLaunchIntentForPackage(ct.getPackageName());
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, launch).setup().get();
	}

	/** Creates the activity that the given one started last. */
	static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static TextView findText(View v, int resId) {
		String s = v.getContext().getString(resId);
		if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), resId);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		SCREENS.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
