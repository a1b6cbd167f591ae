// Stands in for the social client library's AnSocialFile: a file to upload (photos/create), read at once.
package com.arrownock.social;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AnSocialFile {
	private byte[] mData = new byte[0];

	public AnSocialFile(String fileName, InputStream data) {
		try {
			mData = data.readAllBytes();
		} catch (IOException e) {
			Log.e("AnSocialFile", "cannot read " + fileName + ": " + e);
		}
	}

	byte[] getData() {
		return mData;
	}
}
