/*
 * Builds a full-screen overlay with a tinted translucent backdrop and a centred card, drawn in
 * code as a circular bitmap holding a QR code, the app name, a shortened room title and a URL,
 * with a bordered share button below it. Tapping the button writes that same bitmap to a
 * timestamped PNG file, adds it to the media store and opens the system share chooser for it.
 * show() and hide(Dialog) animate the backdrop fade and a pop-in or pop-out scale of the card, and
 * hide dismisses the given dialog only when the last shrink ends.
 */
package co.vallemex.tiniroom.view;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.R;
import co.vallemex.tiniroom.StAsset;
import co.vallemex.tiniroom.helper.ImageHelper;
import co.vallemex.tiniroom.helper.QRCodeEncoder;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ViewShareDialog extends RelativeLayout{
	
	private StResol mSr;
	public ViewShareDialog(final Context ct, Integer color, String QRcode, String roomTitle){
		super(ct);
		mSr = StResol.getInstance(ct);
		// Fallback grey used for the QR code, the text and the highlight tint when no colour is
		// given; the backdrop has its own default below.
		Integer colorTheme = color==null?0xFF575757:color;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// Match-parent params with a translucent pixel format, kept as this view's layout params
		// so the overlay takes the full size of its parent.
		WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				PixelFormat.TRANSLUCENT);
    	this.setLayoutParams(paramsF);
		
		dim = new RelativeLayout(ct);
		if(color == null){
			dim.setBackgroundColor(0xB3303949);
		} else {
			// Alpha 179 of 255 is about 70% opacity, keeping the hue of the given colour.
			dim.setBackgroundColor(Color.argb(179, Color.red(color), Color.green(color), Color.blue(color)));
		}
		addView(dim, mSr.mUI.mLayout.relParam(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));
		
		main = new RelativeLayout(ct);
		
		// The card is 586 px square, so 293 is its centre on both axes, and every coordinate drawn
		// below is measured from that centre.
		bmQRCard = Bitmap.createBitmap(586, 586, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmQRCard);
		canvas.drawColor(Color.TRANSPARENT);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		
		//边框
		canvas.drawCircle(293, 293, 293, paint);
		//高亮底色
		paint.setColor(Color.argb(51, Color.red(colorTheme), Color.green(colorTheme), Color.blue(colorTheme)));
		// Radius 280 inside the white 293 circle leaves a 13 px white ring, and alpha 51 gives a
		// tint of about 20% of the theme colour.
		canvas.drawCircle(293, 293, 280, paint);
		
		//QRCode
		try {
			// The result is scaled to exactly 260×260 whatever size the encoder returns, then
			// moved by 163 (293 − 130) so it sits centred; for example a 300 px code is scaled by
			// 260/300 ≈ 0.867.
			Bitmap bmQR = QRCodeEncoder.createQRCode(QRcode, 260 , 0, colorTheme);
			
			paint.setColor(colorTheme);
			float scaleWidth = ((float) 260) / bmQR.getWidth();
			float scaleHeight = ((float) 260) / bmQR.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			matrix.postTranslate(163, 163);
			canvas.drawBitmap(bmQR, matrix, paint);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		
		//app名
		paint.setColor(colorTheme);
		paint.setTextSize(26);
		// With centre alignment, x = 293 is the middle of each text line.
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(ct.getString(R.string.app_name), 293, 143, paint);
		
		//房间名稱
		int breakText = paint.breakText(roomTitle.toCharArray(), 0, roomTitle.toCharArray().length, 378F, null);
		boolean needEllipsize = breakText < roomTitle.toCharArray().length;
		canvas.drawText(roomTitle.substring(0, breakText)+(needEllipsize?"...":""), 293, 469, paint);
		
		//房间網址
		canvas.drawText(ct.getString(R.string.tiniroom_url), 293, 511, paint);

		ImageView imgCard = new ImageView(ct);
		imgCard.setImageBitmap(bmQRCard);
		
		// Ids come from a shared counter that is incremented on each use, so the BELOW rule for
		// the button can refer to this image.
		imgCard.setId(mSr.id++);
		main.addView(imgCard, mSr.mUI.mLayout.relParam(586, 586, new int[]{RelativeLayout.ALIGN_PARENT_TOP}));
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.TRANSPARENT);
		gd.setStroke(2, Color.WHITE);
		float corner = mSr.mResolK.szPDtoPC(43);
		// Eight values give each of the four corners the same x and y radius.
		gd.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		
		TextView textShare = mSr.mUI.mTv.textInit(ct, 32, 0xFFFFFFFF, StAsset.getInstance(ct).mFontDSF, mSr.id++, "分享");
		textShare.setGravity(Gravity.CENTER);
		textShare.setBackgroundDrawable(gd);
		main.addView(textShare,
				mSr.mUI.mLayout.relParam(234, 86, new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, imgCard.getId()}, new int[]{0,86,0,0}));
		textShare.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				//先创建文件
				Calendar c = Calendar.getInstance();
			    // The timestamp has one-second resolution, so two taps within the same second
			    // produce the same file name.
			    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			    String timestamp = format.format(c.getTime());
			    File f = ImageHelper.getFileTemp(ct, ct.getString(R.string.qr_file_name)+"_"+timestamp+".png");
			    
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bmQRCard.compress(Bitmap.CompressFormat.PNG, 100, bytes);
					// If creating or writing the file throws IOException, the handler returns
					// before the media insert and the share; exceptions from elsewhere in the
					// outer block are only logged, and sharing continues.
					try {	
						f.createNewFile();
						FileOutputStream fo = new FileOutputStream(f);
						try {
							fo.write(bytes.toByteArray());
						} finally {
							// The stream is closed even when the write throws.
							fo.close();
						}
					} catch(IOException e){
						e.printStackTrace();
						return;
					}
					
					bytes.close();
				} catch(Exception e){
					e.printStackTrace();
				}
				// A media-store row with the file's path, type and time lets the saved image be
				// listed with other images.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
				ct.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/png");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				ct.startActivity(Intent.createChooser(shareIntent, "透過下列 App 來分享"));
			}
		});
		
		// The card and button group wraps its content and is centred over the full-size backdrop.
		addView(main, mSr.mUI.mLayout.relParam(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT}));
	}
	
	/**
	 * Fades the backdrop in over 300 ms while the card grows from 0 to 1.06 about its centre in
	 * 150 ms, then settles to 1 over 250 ms, 400 ms in all.
	 */
	public void show(){
		AlphaAnimation aA = new AlphaAnimation(0, 1);
		aA.setDuration(300);
		dim.startAnimation(aA);
		
		ScaleAnimation sA1 = new ScaleAnimation(0,1.06F,0,1.06F,Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
		sA1.setDuration(150);
		sA1.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation a) {}
			@Override
			public void onAnimationRepeat(Animation a) {}
			@Override
			public void onAnimationEnd(Animation a) {
				ScaleAnimation sA2 = new ScaleAnimation(1.06F,1,1.06F,1,Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
				sA2.setDuration(250);
				main.startAnimation(sA2);
			}	
		});
		main.startAnimation(sA1);
	}
	
	/**
	 * The card grows to 1.06 in 250 ms and then shrinks to 0 in 150 ms; the backdrop starts fading
	 * 100 ms in and lasts 300 ms, and fillAfter keeps it transparent until the dialog closes.
	 */
	public void hide(final Dialog d){
		
		AlphaAnimation aA = new AlphaAnimation(1, 0);
		aA.setStartOffset(100);
		aA.setDuration(300);
		aA.setFillAfter(true);
		dim.startAnimation(aA);
		
		ScaleAnimation sA1 = new ScaleAnimation(1,1.06F,1,1.06F,Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
		sA1.setDuration(250);
		sA1.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation a) {}
			@Override
			public void onAnimationRepeat(Animation a) {}
			@Override
			public void onAnimationEnd(Animation a) {
				ScaleAnimation sA2 = new ScaleAnimation(1.06F,0,1.06F,0,Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
				sA2.setDuration(150);
				main.startAnimation(sA2);
				// The listener set right after starting still fires, because the animation runs on
				// later frames.
				sA2.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation a) {}
					@Override
					public void onAnimationRepeat(Animation a) {}
					@Override
					public void onAnimationEnd(Animation a) {
						d.dismiss();
					}	
				});
			}	
		});
		main.startAnimation(sA1);
	}
	
	/**
	 * Drawn once in the constructor and read again by the share handler.
	 */
	private Bitmap bmQRCard;
	RelativeLayout dim;
	private RelativeLayout main;
}
