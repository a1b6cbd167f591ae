// Stands in for ZBar's Image: a camera frame of the given size whose first width*height bytes are 8-bit grey
// ("Y800"; an NV21 preview frame starts with that Y plane).
package net.sourceforge.zbar;

public class Image {
	final int mWidth;
	final int mHeight;
	byte[] mData;

	/**
	 * The format argument is ignored here, unlike ZBar, which records it.
	 */
	public Image(int width, int height, String format) {
		mWidth = width;
		mHeight = height;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
