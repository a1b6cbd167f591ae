/*
 * Scans room QR codes with the camera and, when one matches, looks up the room and opens it.
 * onCreate builds the whole layout in code: a full-screen frame for the preview, a mask image on
 * top, instruction text below it and a close button. onResume opens the camera and creates a zbar
 * scanner and a CameraPreview, whose frame callback passes each frame to the scanner and sends
 * decoded text to onDecoded. The decoding flag lets one result be handled at a time, and
 * previewing gates the autofocus loop. onPause releases the camera, so each resume builds a fresh
 * preview.
 */
package co.vallemex.tiniroom.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.listener.LsrImgAlphaTouch;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.TiniroomApplication;
import co.vallemex.tiniroom.helper.RoomHelper;
import co.vallemex.tiniroom.helper.SpfHelper;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.qrcapture.CameraPreview;
import co.vallemex.tiniroom.view.LoadingDialog;
import co.vallemex.tiniroom.view.MyDialog;
import co.vallemex.tiniroom.view.TipDialog;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanActivity extends BaseActivity {
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private boolean barcodeScanned = false;
	/**
	 * While false, doAutoFocus does nothing, which ends the autofocus loop once the camera is
	 * released or the preview is stopped.
	 */
	private boolean previewing = true;
	/**
	 * Stays true from the first accepted result until the room lookup answers or the two-second
	 * warning ends, so frames decoded in between are ignored.
	 */
	private boolean decoding = false;
	private TextView text1;
	private RelativeLayout main;
	private FrameLayout cameraView;
	private TiniroomApplication mTA;
	private MyDialog alert;
	private LoadingDialog mLd;
	static {
		// Runs once when the class loads, before any scanner is created in onResume.
		System.loadLibrary("iconv");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTA = (TiniroomApplication) getApplicationContext();
		main = new RelativeLayout(this);
		main.setBackgroundColor(0xff394451);
		cameraView = new FrameLayout(this);
		main.addView(cameraView, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				new int[] { RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP }, new int[4]));
		ImageView cameraMask = new ImageView(this);
		cameraMask.setScaleType(ImageView.ScaleType.FIT_XY);
		// Each view takes the next shared id; relative rules such as BELOW further down refer to
		// these ids.
		cameraMask.setId(mTA.mSr.id++);
		cameraMask.setImageResource(R.drawable.camera_mask);
		mLd = new LoadingDialog(this, mTA.mSr.mResolK.szPDtoPXaxis(389));
		ImageView btnback = new ImageView(this);
		btnback.setId(mTA.mSr.id++);
		btnback.setImageResource(R.drawable.bu_close);
		btnback.setOnTouchListener(new LsrImgAlphaTouch(128));
		btnback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		RelativeLayout textDescriptionContainer = new RelativeLayout(this);
		textDescriptionContainer.setBackgroundColor(0xff394451);
		// Added before the mask, so the mask, added later, draws over the container where the two
		// meet.
		main.addView(textDescriptionContainer, mTA.mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, new int[] { RelativeLayout.BELOW, cameraMask.getId() },
				new int[] { 0, -10, 0, 0 }));
		main.addView(
				cameraMask,
				mTA.mSr.mUI.mLayout.relParamX(LayoutParams.MATCH_PARENT, 826,
						new int[] { RelativeLayout.ALIGN_PARENT_TOP }, new int[4]));
		text1 = mTA.mSr.mUI.mTv
				.textInit(this, 30, 0xffffffff, StAsset.getInstance(this).mFontDSF,
						mTA.mSr.id++, "請把鏡頭對準房間 QR code");
		text1.setGravity(Gravity.CENTER);
		TextView text3 = mTA.mSr.mUI.mTv
				.textInit(this, 22, 0xb3ffffff, StAsset.getInstance(this).mFontDSF,
						mTA.mSr.id++, "可從每個房間裡的「分享房間」得到一份屬於該房間的 QR code，利用此畫面掃描可加入該房間");

		text3.setGravity(Gravity.CENTER);

		LinearLayout tgc = new LinearLayout(this);
		tgc.setGravity(Gravity.CENTER);
		tgc.setOrientation(LinearLayout.VERTICAL);

		tgc.addView(text1, mTA.mSr.mUI.mLayout.linParam(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tgc.addView(new View(this), mTA.mSr.mUI.mLayout
				.linParam(LayoutParams.MATCH_PARENT, 20));
		tgc.addView(text3, mTA.mSr.mUI.mLayout.linParam(
				490, LayoutParams.WRAP_CONTENT));

		textDescriptionContainer.addView(tgc,
				mTA.mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						new int[] { RelativeLayout.CENTER_IN_PARENT }, new int[4]));
		// Added last, so the close button draws above the mask.
		main.addView(
				btnback,
				mTA.mSr.mUI.mLayout
						.relParam(120, 106, new int[] {
								RelativeLayout.ALIGN_PARENT_LEFT,
								RelativeLayout.ALIGN_PARENT_TOP }));
		setContentView(main);
		// The tip counts as read only when the dialog is dismissed, not when it is shown.
		if (SpfHelper.needQRTip()){
			TipDialog d = new TipDialog(QRScanActivity.this, 1);
			d.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					SpfHelper.setQRTipReaded();
				}});
			d.show();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause so other apps can open it, and onResume reopens
		// it.
		super.onPause();
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = getCameraInstance();
		// Without a camera (in use or absent) no preview is shown; the next resume tries again.
		if (mCamera == null) {
			cameraView.removeAllViews();
			return;
		}
		// releaseCamera stopped the autofocus loop on pause; the new preview starts it again.
		previewing = true;

		autoFocusHandler = new Handler();
		// The scanner is rebuilt on each resume along with the preview.
		scanner = new ImageScanner();
		// zbar samples every third pixel line in each direction, which is faster but less thorough
		// than sampling every line.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		int h = mCamera.getParameters().getPreviewSize().height;
		int w = mCamera.getParameters().getPreviewSize().width;
		int scaleWidth = 720;
		// Keeps the preview's aspect ratio with its height mapped to the 720-wide view, as for a
		// frame turned to portrait: a 1280x720 preview gives 720*1280/720 = 1280, and a 640x480
		// one gives 720*640/480 = 960. The multiplication is done before the integer division.
		int h2 = scaleWidth * w / h;
		Log.e("previewSizeAfterFit",scaleWidth+","+h2);
		cameraView.removeAllViews();
		// cameraView is a FrameLayout, which centres by gravity and drops RelativeLayout rules.
		FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(mTA.mSr.mUI.mLayout.relParam(scaleWidth, h2,
				new int[] { RelativeLayout.CENTER_IN_PARENT }));
		previewParams.gravity = Gravity.CENTER;
		cameraView.addView(mPreview, previewParams);
	}

	/**
	 * Posted by autoFocusCB. The previewing check keeps it from calling autofocus after
	 * releaseCamera has set mCamera to null.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	ImageScanner scanner;

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 is zbar's 8-bit grey format, so the scanner reads the frame's first width times
			// height bytes as luminance.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			if (result != 0) {
				SymbolSet syms = scanner.getResults();
				// Each symbol found in the frame is passed on, but only the first one gets past
				// the decoding guard in onDecoded.
				for (Symbol sym : syms) {
					Log.e("barcode result ", sym.getData());
					onDecoded(sym.getData());
					barcodeScanned = true;
				}
			}
		}
	};

	/**
	 * Only text containing the qr_tip string is treated as a room code. The id is whatever follows
	 * the first qr_tip-length characters, so a 10-character prefix on a 16-character code leaves a
	 * 6-character id.
	 */
	public void onDecoded(String decodedData) {
		if (!decoding) {
			decoding = true;
			Log.e("QR.ONDecoded", decodedData);
			if (decodedData.contains(getString(R.string.qr_tip))) {
				String circleId = decodedData.substring(getString(
						R.string.qr_tip).length());

				RoomHelper.getRoom(this, circleId, true, new RoomHelper.GetRoomListener() {
					@Override
					public void onFailed(JSONObject json) {
						// Clearing the flag lets the next decoded frame try again while the error
						// dialog is open.
						decoding = false;
						mLd.myHide();
						String title = getString(R.string.join_error);
						String description = getString(R.string.join_error_description);
						try {
							// If meta, message or room_name is missing, the JSONException is
							// caught and the generic join error texts are kept.
							if(json.getJSONObject("meta").getString("message").equals("you have been bucketed")){
								title = getString(R.string.bucketed_enter);
								String circleName = json.getJSONObject("meta").getString("room_name");
								description = getString(R.string.bucketed_description)+" "+circleName+" "+getString(R.string.bucketed_description_remove);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						alert = new MyDialog(QRScanActivity.this, null, title,
								description, "好", null);
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
						alert.show();
					}

					@Override
					public void onSuccess(Room r) {
						decoding = false;
						// Stops the autofocus loop before the room screen opens and this activity
						// finishes.
						previewing = false;
						// The camera is already released if the screen was left during the lookup.
						if (mCamera != null) {
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
						}
						RoomHelper.sRoom = r;
						Intent i = new Intent();
						i.setClass(QRScanActivity.this, RoomActivity.class);
						startActivity(i);
						finish();
					}

				});
				// Shown after the request starts. onFailed hides it, and onSuccess leaves when it
				// finishes the activity.
				mLd.myShow();

			} else {
				// The warning stays for 2000 ms. Since decoding stays true until then, frames in
				// that time are ignored.
				text1.setText("這不是 Tiniroom !");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						text1.setText("請把鏡頭對準房間 QR code");
						decoding = false;
					}
				}, 2000);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus attempt, whether or not it succeeded, schedules the next one a
			// second later, so focusing repeats while previewing is true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * previewing is cleared first so that an autofocus run still pending does nothing. The frame
	 * callback is removed before release so no frame reaches the scanner afterwards, and mCamera
	 * is set to null so onResume and onSuccess can tell that the camera is gone.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
}
