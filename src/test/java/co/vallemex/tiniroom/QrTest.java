/*
 * Exercises the QR scan screen with frames built from real bitmaps. A room's card is produced by
 * the room screen's share flow, decoded from the file it saves, and fed to the scan screen as a
 * camera preview frame. frame turns any bitmap into a grayscale NV21 buffer and passes it through
 * the shadow camera's preview callback, after telling the preview's surface callbacks the surface
 * exists. show adds a wait for the decode and what it triggers. Native graphics mode is needed so
 * bitmaps hold real pixels to encode and read back.
 */
package co.vallemex.tiniroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import co.vallemex.tiniroom.activity.MainActivity;
import co.vallemex.tiniroom.activity.QRScanActivity;
import co.vallemex.tiniroom.activity.RoomActivity;
import co.vallemex.tiniroom.helper.QRCodeEncoder;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.qrcapture.CameraPreview;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: a room's shared QR card, scanned by the scan screen, opens the room and joins the user to it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest extends RoomCase {
	/**
	 * Seeded public room that the share and scan tests use.
	 */
	private static final String ROOM = "seed_circle_public_4";

	@Test
	public void scanningASharedRoomCardJoinsTheRoom() throws Exception {
		String userId = signIn(newUser());
		RoomHelper.sRoom = room(ROOM);
		Activity room = start(new Intent(app(), RoomActivity.class));
		// Robolectric's media store refuses the _data column that a legacy app may still write.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
		// Opens the share action and confirms it in the dialog. The room screen then inserts the
		// card through the media store provider registered above and starts a chooser.
		tap(text(root(room), "分享房間"));
		tap(inDialog("分享"));
		Intent chooser = shadowOf(room).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream uri's path is read as a plain file, so the card is decoded from the same
		// image the share hands on.
		Bitmap card = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		Activity main = start(new Intent(app(), MainActivity.class));
		// Reaches the scan screen as a user does, through the home screen's invite button.
		tap(image(root(main), R.drawable.bu_invite));
		Activity scan = next(main);
		show(scan, card);
		Intent opened = shadowOf(scan).getNextStartedActivity();
		assertEquals(RoomActivity.class.getName(), opened.getComponent().getClassName());
		// A good scan starts the room, finishes the scan screen and sets the scanned room as
		// current. The backend's circle record must then list the signed-in user.
		assertTrue(scan.isFinishing());
		assertEquals(ROOM, RoomHelper.sRoom.getCircleId());
		assertTrue(read("circle", ROOM).getJSONArray("users").toString().contains(userId));
	}

	@Test
	public void otherCodesLeaveTheScanScreenWaiting() throws Exception {
		Activity scan = start(new Intent(app(), QRScanActivity.class));
		// A valid QR code whose text lacks the qr_tip prefix. The screen shows its rejection, the
		// aiming hint returns after the 2 s wait, nothing is started and the screen stays open.
		show(scan, QRCodeEncoder.createQRCode("https://example.com/room/" + ROOM, 300, 2, Color.BLACK));
		assertNotNull(text(root(scan), "這不是 Tiniroom !"));
		idle(2000);
		assertNotNull(text(root(scan), "請把鏡頭對準房間 QR code"));
		assertNull(shadowOf(scan).getNextStartedActivity());
		assertFalse(scan.isFinishing());
	}

	@Test
	public void aCodeOfAMissingRoomShowsTheJoinError() throws Exception {
		Activity scan = start(new Intent(app(), QRScanActivity.class));
		// The qr_tip string followed by a circle id is the form the screen accepts. Here the id
		// names no circle, so the join fails with the join_error dialog.
		show(scan, QRCodeEncoder.createQRCode(scan.getString(R.string.qr_tip) + "no_such_circle", 300, 2, Color.BLACK));
		assertNotNull(inDialog(scan.getString(R.string.join_error)));
		assertFalse(scan.isFinishing());
	}

	/**
	 * NoCamera replaces Camera.open for this test only and makes it throw.
	 */
	@Config(shadows = QrTest.NoCamera.class)
	@Test
	public void withoutACameraTheScanScreenStillOpens() throws Exception {
		Activity scan = start(new Intent(app(), QRScanActivity.class));
		assertNotNull(text(root(scan), "請把鏡頭對準房間 QR code"));
		// With no camera the screen still shows its hint but holds no CameraPreview.
		assertTrue(all(root(scan), CameraPreview.class).isEmpty());
	}

	@Test
	public void focusingGoesOnAfterLeavingAndComingBack() throws Exception {
		ActivityController<QRScanActivity> c = open(new Intent(app(), QRScanActivity.class));
		// The pause and resume come before any frame, so the autofocus checked below runs on the
		// screen's state after resuming.
		c.pause().resume();
		frame(c.get(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// mCamera is the screen's own camera field, read by reflection so its shadow can be
		// driven.
		Camera camera = ReflectionHelpers.getField(c.get(), "mCamera");
		// Reports a successful focus. After the 1.1 s wait, the shadow must record a focus
		// request.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		idle(1100);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void aRoomFoundAfterLeavingTheScanScreenStillOpens() throws Exception {
		signIn(newUser());
		ActivityController<QRScanActivity> c = open(new Intent(app(), QRScanActivity.class));
		// The code is delivered and the screen paused at once, so the room lookup completes while
		// the screen is paused; the room screen must still be started.
		frame(c.get(), QRCodeEncoder.createQRCode(c.get().getString(R.string.qr_tip) + ROOM, 300, 2, Color.BLACK));
		c.pause();
		idle(500);
		assertEquals(RoomActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A device whose camera is absent or held by another app. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Camera.open throws a RuntimeException with this message when the camera service
			// cannot be reached.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * Registered under the media store authority. Queries return null, and an insert answers the
	 * given uri with "1" appended, so the share code gets a content uri back instead of an error.
	 */
	static class LegacyMediaStore extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's surface appears, and the camera delivers one NV21 preview frame showing the picture on white. */
	private static void show(Activity scan, Bitmap b) {
		frame(scan, b);
		// 500 ms lets the decode and the work it starts run before the caller checks the screen.
		idle(500);
	}

	private static void frame(Activity scan, Bitmap b) {
		// The first CameraPreview on screen; if the camera never opened, get(0) throws
		// IndexOutOfBoundsException.
		CameraPreview preview = all(root(scan), CameraPreview.class).get(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback tells the preview its surface
		// exists, as the device would.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size s = camera.getParameters().getPreviewSize();
		// The picture fills a centred square with side min(w, h); for a 640x480 preview that gives
		// side 480, x0 80 and y0 0.
		int w = s.width, h = s.height, side = Math.min(w, h), x0 = (w - side) / 2, y0 = (h - side) / 2;
		// NV21 is a full luma plane followed by interleaved chroma at quarter resolution, w*h*3/2
		// bytes. Filling everything with 128 makes the chroma neutral, so only luma carries the
		// picture.
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels outside the square get colour 0, fully transparent. Inside, coordinates
				// scale to the bitmap: with a 300-wide bitmap and side 480, x - x0 = 240 maps to
				// 150.
				int c = x < x0 || x >= x0 + side || y < y0 || y >= y0 + side ? 0
						: b.getPixel((x - x0) * b.getWidth() / side, (y - y0) * b.getHeight() / side);
				// Luma from the 0.299, 0.587 and 0.114 weights in integer thousandths; pure red
				// gives 299*255/1000 = 76.
				int l = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
				// Blends luma over white by alpha: opaque keeps l, transparent gives 255, and
				// black at alpha 127 gives 255*128/255 = 128.
				f[y * w + x] = (byte) ((l * Color.alpha(c) + 255 * (255 - Color.alpha(c))) / 255);
			}
		}
		// The shadow hands the buffer to the screen's preview callback as one camera frame.
		shadowOf(camera).invokePreviewCallback(f);
	}

	/** The same, from a backend that lists a missing room as no circles instead of refusing. */
	@Test
	public void aMissingRoomListedEmptyShowsTheJoinError() throws Exception {
		// Only circles/get.json gets this ok reply with an empty circles list; every other path
		// still reaches the real client.
		swap("circles/get.json", new JSONObject("{\"meta\":{\"status\":\"ok\"},\"response\":{\"circles\":[]}}"));
		aCodeOfAMissingRoomShowsTheJoinError();
	}
}
