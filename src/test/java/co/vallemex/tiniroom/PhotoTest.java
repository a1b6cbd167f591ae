/*
 * Runs the picture flow with native graphics so real bitmaps are decoded and drawn. Before each
 * test, a 1000 x 900 JPEG is written and Pictures is registered as MediaStore. pick taps the photo
 * button, inserts the file as a gallery row, hands the row's URI back to the activity, then runs
 * the crop screen the app starts. The tests wait for the uploaded photo to show and compare its
 * aspect ratio with the frame: 720 x 1280 for room covers and square for post photos. After each
 * test the picked file must be byte-for-byte unchanged.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import co.vallemex.tiniroom.activity.CreatePostActivity;
import co.vallemex.tiniroom.activity.CreateRoomActivity;
import co.vallemex.tiniroom.activity.EditRoomActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.view.ViewPost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** A picked picture, cropped to the screen's frame, becomes a room's cover or a post's photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends RoomCase {
	/**
	 * The file picked in every test; mOriginal holds its bytes as written, for the check after the
	 * test.
	 */
	private File mPicture;
	private byte[] mOriginal;

	@Before
	public void takePicture() throws Exception {
		// Registering under MediaStore.AUTHORITY sends the app's gallery inserts and queries to
		// Pictures.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		// The picture's ratio, 1000 / 900, matches neither frame, so each assertFrame can only
		// pass if the picture was cropped.
		Bitmap b = Bitmap.createBitmap(1000, 900, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.rgb(40, 120, 200));
		mPicture = new File(app().getExternalFilesDir("Pictures"), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(mPicture)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		mOriginal = Files.readAllBytes(mPicture.toPath());
	}

	@After
	public void thePickedFileIsUnchanged() throws Exception {
		assertArrayEquals(mOriginal, Files.readAllBytes(mPicture.toPath()));
	}

	@Test
	public void aRoomsCoverPickedOnCreateOrEditIsThePictureInThePortraitFrame() throws Exception {
		signIn(newUser());
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		pick(create, image(root(create), R.drawable.camera), mPicture);
		all(root(create), EditText.class).get(0).setText("cover" + System.nanoTime());
		tap(image(root(create), R.drawable.bu_send));
		// The room screen's background shows the cover, whose ratio must be 720 / 1280 = 0.5625
		// within 0.01.
		assertFrame(shown(background(next(create))), 720, 1280);
		String first = RoomHelper.sRoom.getCoverPhotoUrl();

		Activity edit = start(new Intent(app(), EditRoomActivity.class));
		// the photo button now shows the room's cover
		pick(edit, all(root(edit), ImageView.class).get(1), mPicture);
		tap(image(root(edit), R.drawable.bu_back));
		// Leaving edit with back saves a newly uploaded cover, so the room's URL changes.
		assertNotEquals(first, RoomHelper.sRoom.getCoverPhotoUrl());
		assertFrame(shown(background(start(new Intent(app(), RoomActivity.class)))), 720, 1280);
	}

	@Test
	public void aPostsPhotoIsThePictureInASquare() throws Exception {
		signIn(newUser());
		ActivityController<? extends Activity> room = createRoom("post" + System.nanoTime());
		SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), "Ann");
		Activity post = start(new Intent(app(), CreatePostActivity.class));
		pick(post, image(root(post), R.drawable.camera), mPicture);
		tap(image(root(post), R.drawable.bu_send));
		assertTrue(post.isFinishing());
		room.pause().resume();
		idle(500);
		// A post photo is square, so its ratio must be 1 within 0.01.
		assertFrame(shown(all(root(room.get()), ViewPost.class).get(0).img), 1, 1);
	}

	@Test
	public void aFileThatIsNoPictureGivesNoPhoto() throws Exception {
		signIn(newUser());
		createRoom("none" + System.nanoTime());
		SpfHelper.saveNickname(RoomHelper.sRoom.getWallId(), "Ann");
		Activity post = start(new Intent(app(), CreatePostActivity.class));
		// Nine zero bytes do not decode as an image, so the camera button is still shown and send
		// stays disabled.
		pick(post, image(root(post), R.drawable.camera), Files.write(new File(app().getFilesDir(), "a.jpg").toPath(), new byte[9]).toFile());
		assertNotNull(image(root(post), R.drawable.camera));
		assertFalse(image(root(post), R.drawable.bu_send).isEnabled());
	}

	/** A picked picture the gallery holds no row for opens no crop screen. */
	@Test
	public void aPickedPictureWithNoRowOpensNoCrop() throws Exception {
		// The picked URI below uses the authority "gone", registered here to
		// QrTest.LegacyMediaStore; neither screen may start a crop for it.
		Robolectric.setupContentProvider(QrTest.LegacyMediaStore.class, "gone");
		RoomHelper.sRoom = newRoom(signIn(newUser()));
		for (Class<?> c : new Class<?>[] { CreateRoomActivity.class, EditRoomActivity.class }) {
			Activity a = start(new Intent(app(), c));
			// Edit room's photo button has no camera drawable to match, so it is taken as the
			// second ImageView.
			tap(c == CreateRoomActivity.class ? image(root(a), R.drawable.camera) : all(root(a), ImageView.class).get(1));
			// Hands the activity a picked URI as if the gallery had answered its chooser.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void aPhotoUploadThatCannotBeSentShowsTheCreateError() throws Exception {
		signIn(newUser());
		Activity create = start(new Intent(app(), CreateRoomActivity.class));
		pick(create, image(root(create), R.drawable.camera), mPicture);
		all(root(create), EditText.class).get(0).setText("offline" + System.nanoTime());
		// With photos/create.json failing, the cover upload cannot be sent; the create error shows
		// and the screen stays open.
		swap("photos/create.json", null);
		tap(image(root(create), R.drawable.bu_send));
		ok(app().getString(R.string.create_room_error_description));
		assertFalse(create.isFinishing());
	}

	/** The photo button, the gallery's answer for the file, then the crop screen the app starts, really run. */
	private static void pick(Activity a, ImageView button, File f) throws Exception {
		tap(button);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, f.getPath());
		Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		// Runs the crop activity the app started and passes its result back to a.
		result(a, next(a));
	}

	private static ImageView background(Activity a) {
		// The background is taken as the first child of the content root's first view, so it
		// depends on that layout order.
		ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (ImageView) main.getChildAt(0);
	}

	/** The bitmap the view shows once the photo has come from the backend's photo server. */
	private static Bitmap shown(ImageView v) {
		// Polls up to 300 times, 100 ms apart, for a BitmapDrawable not created from a resource,
		// so a drawable the app set from a resource is skipped.
		for (int i = 0; i < 300; i++) {
			if (v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0) {
				return ((BitmapDrawable) v.getDrawable()).getBitmap();
			}
			idle(100);
		}
		fail("no photo shown");
		return null;
	}

	private static void assertFrame(Bitmap b, int x, int y) {
		// Ratios are compared rather than sizes, within 0.01. For 720 x 1280, the shown width over
		// height must lie near 0.5625.
		assertEquals((double) x / y, (double) b.getWidth() / b.getHeight(), 0.01);
	}

	/** The device's picture store: MediaStore image rows pointing at files. */
	public static class Pictures extends ContentProvider {
		/**
		 * Paths in insertion order; a row's id is its 1-based position in the list.
		 */
		private final List<String> mPaths = new ArrayList<String>();

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }

		public Uri insert(Uri uri, ContentValues v) {
			mPaths.add(v.getAsString(MediaStore.Images.Media.DATA));
			// The first insert returns id 1, so query subtracts one to index the list.
			return ContentUris.withAppendedId(uri, mPaths.size());
		}

		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Only the stored path is put in the row, whatever the projection, selection or order
			// ask for.
			c.addRow(new Object[] { mPaths.get((int) ContentUris.parseId(uri) - 1) });
			return c;
		}
	}
}
