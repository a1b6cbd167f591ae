/*
 * Encodes text as a UTF-8 QR code with zxing's QRCodeWriter and copies the resulting module matrix
 * into an ARGB bitmap.
 */
package co.vallemex.tiniroom.helper;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a QR code with zxing: dark modules in the given color, every other pixel transparent, so the
 * code can be laid over any background.
 */
public class QRCodeEncoder {

	/**
	 * The bitmap is size x size; margin is the quiet zone in modules.
	 */
	public static Bitmap createQRCode(String content, int size, int margin, int color) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, margin);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		// The bitmap takes the matrix's own size, which zxing can make larger than the requested
		// size when the code needs more room.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// A new int array is all zeros, which in ARGB is fully transparent, so only dark modules
		// are written; the row-major index y * w + x matches setPixels with stride w.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (matrix.get(x, y)) {
					pixels[y * w + x] = color;
				}
			}
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
		return bm;
	}
}
