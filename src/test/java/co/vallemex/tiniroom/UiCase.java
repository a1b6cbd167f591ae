/*
 * Gives Robolectric tests helpers that act like a user. They start activities from intents and
 * follow the intent each screen starts next. They find views by class, text or drawable, tap them,
 * answer dialogs and save screenshots. Every action ends with idle, which moves the main looper
 * clock forward in 50 ms steps and sleeps briefly so that other threads can post their answers.
 * The frame clock is paused before each test, so animation frames only run as idle moves the
 * clock.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.view.SignInView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests and the start command: drives the app's own screens as a user does, on a 720 x 1280
 * portrait screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class UiCase {

	@Before
	public void pauseFrames() {
		// The app's spinners rotate forever: frames run only as the clock moves.
		ShadowChoreographer.setPaused(true);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity that the manifest names. */
	protected static Activity launch() throws Exception {
		// This relies on the manifest declaring a launcher activity for the package. Without one
		// the intent is null and start fails.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launch);
	}

	protected static Activity start(Intent i) throws Exception {
		return open(i).get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> open(Intent i) throws Exception {
		// The intent needs an explicit component. One without a component makes getComponent()
		// null and throws here.
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume to visible. The idle that
		// follows lets its first posted work run.
		ActivityController<T> a = (ActivityController<T>) Robolectric.buildActivity(c, i).setup();
		idle(300);
		return a;
	}

	/** The home screen, its rooms loaded. */
	protected static ActivityController<MainActivity> home() throws Exception {
		ActivityController<MainActivity> c = open(new Intent(app(), MainActivity.class));
		// The extra second is there so the room lists have time to load.
		idle(1000);
		return c;
	}

	/** Creates the activity that the given one started last. */
	protected static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns. A second call on the same screen
		// therefore gets the start after it, or null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", i);
		return start(i);
	}

	/** Lets the clock run, and background threads answer, for about ms milliseconds of app time. */
	protected static void idle(long ms) {
		// The clock moves in whole 50 ms steps, rounded up. For example, ms 300 gives six steps
		// and ms 75 gives two steps, which is 100 ms. With ms 0 there are no steps, only the final
		// idle.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The short real sleep gives background threads time to finish and post to the main
			// looper. An interruption is ignored.
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// This runs whatever is due now without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Every view under v of the given class. */
	protected static <T extends View> List<T> all(View v, Class<T> c) {
		List<T> out = new ArrayList<T>();
		// The search is depth-first with the parent before its children, so get(0) is the first
		// match in layout order.
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
		}
		return out;
	}

	protected static TextView text(View root, String s) {
		for (TextView t : all(root, TextView.class)) {
			// contentEquals compares characters, so styled text matches too. The first match wins,
			// and the result is null when nothing matches.
			if (s.contentEquals(t.getText())) return t;
		}
		return null;
	}

	/** The ImageView showing the drawable resource. */
	protected static ImageView image(View root, int drawable) {
		for (ImageView v : all(root, ImageView.class)) {
			// Views without a drawable are skipped. The match is on the resource id Robolectric
			// recorded when the drawable was created.
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) return v;
		}
		return null;
	}

	protected static TextView text(Activity a, int resId) {
		return text(root(a), a.getString(resId));
	}

	/** Taps the view and lets the app answer. */
	protected static void tap(View v) {
		assertNotNull("nothing to tap", v);
		v.performClick();
		idle(500);
	}

	protected static void save(Activity a, String name) throws Exception {
		View root = root(a);
		// A view that has not been laid out has width or height 0, and createBitmap throws for
		// that, so at least 1 x 1 is used.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, and mkdirs leaves an existing folder as
		// it is.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The window of the dialog shown last, or null when it is not showing. */
	protected static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
	}

	/** The newest showing dialog that shows the text s, or null. */
	protected static Dialog dialogWith(String s) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The loop runs newest first, so when two showing dialogs contain s, the later one is
		// returned.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && text(shown.get(i).getWindow().getDecorView(), s) != null) return shown.get(i);
		}
		return null;
	}

	/** The text s in a showing dialog, or null. */
	protected static TextView inDialog(String s) {
		Dialog d = dialogWith(s);
		return d == null ? null : text(d.getWindow().getDecorView(), s);
	}

	/** Taps a showing dialog's button and lets the dialog close and the app answer. */
	protected static void answer(String button) {
		Dialog d = dialogWith(button);
		assertNotNull("no dialog button " + button, d);
		View decor = d.getWindow().getDecorView();
		tap(text(decor, button));
		// It closes when its exit animation ends; view animations run only as the window is drawn,
		// which this host does not do by itself.
		Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 20 && d.isShowing(); k++) {
			// Setting mDrawingTime to the current uptime lets each draw move the exit animation
			// forward. It stops after 20 frames or as soon as the dialog closes.
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(c);
			idle(50);
		}
		idle(1000);
	}

	/** Asserts a dialog on screen says the message, then closes it with its 好 button. */
	protected static void ok(String message) {
		ok(message, "好");
	}

	protected static void ok(String message, String button) {
		assertNotNull("no dialog saying " + message, inDialog(message));
		answer(button);
	}

	protected static String newEmail() {
		return "u" + System.nanoTime() + "@example.com";
	}

	/**
	 * The i-th image button on a screen's own layout, in the order the screen adds them: on the home
	 * screen + (0), scan (1) and settings (2).
	 */
	protected static ImageView button(Activity a, int i) {
		// The first child of the content view is the screen's own layout. Only its direct
		// ImageView children are counted, so a nested image button is not found, and an index past
		// the end throws.
		ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		List<ImageView> b = new ArrayList<ImageView>();
		for (int j = 0; j < main.getChildCount(); j++) {
			if (main.getChildAt(j) instanceof ImageView) b.add((ImageView) main.getChildAt(j));
		}
		return b.get(i);
	}

	/** Opens Settings from the home screen and taps one of its rows (註冊, 登入, 變更密碼, 登出). */
	protected static Activity settings(Activity home, String row) throws Exception {
		// Index 2 is the settings button on the home screen.
		tap(button(home, 2));
		Activity s = next(home);
		tap(text(root(s), row));
		idle(1000);
		return s;
	}

	/** Types into the two fields of the sign-in view on screen and presses GO on the keyboard. */
	protected static void signIn(Activity a, String first, String second) {
		// The fields are taken from the first SignInView on screen, in layout order, so the view
		// must hold at least two EditText fields.
		List<EditText> f = all(all(root(a), SignInView.class).get(0), EditText.class);
		f.get(0).setText(first);
		f.get(1).setText(second);
		// Sending IME_ACTION_GO runs the field's editor action listener, as the keyboard's GO key
		// would.
		f.get(1).onEditorAction(EditorInfo.IME_ACTION_GO);
		idle(1000);
	}
}
