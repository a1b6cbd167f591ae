// Stands in for ZBar's ImageScanner: finds a QR code in a grey frame with zxing core instead of the native
// zbar library.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {
	private final QRCodeReader mReader = new QRCodeReader();
	private SymbolSet mResults = new SymbolSet();

	/**
	 * zxing reads every pixel, so the scan densities (zbar's speed setting) are not used.
	 */
	public void setConfig(int symbol, int config, int value) {
	}

	/**
	 * Returns the number of codes found. zxing finds a QR code at any turn, so the portrait code in the
	 * landscape preview frame needs no rotating.
	 */
	public int scanImage(Image image) {
		mResults = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.mData, image.mWidth, image.mHeight,
				0, 0, image.mWidth, image.mHeight, false);
		try {
			// At most one QR code is found per frame, unlike ZBar, which reports every symbol of
			// each enabled type.
			Result r = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			mResults.mSymbols.add(new Symbol(r.getText()));
		} catch (ReaderException e) {
			// No code in this frame.
		}
		return mResults.mSymbols.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
