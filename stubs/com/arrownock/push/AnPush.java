// Stands in for the push SDK's client AnPush: gives this device a stable anid (a UUID kept in its own
// preferences), answers register() on the main thread, and starts the local PushService.
package com.arrownock.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.arrownock.exception.ArrownockException;

import java.util.List;
import java.util.UUID;

public class AnPush {
	private static AnPush sInstance;
	private Context mContext;
	private String mAppKey;
	private AnPushCallbackAdapter mCallback;

	private AnPush() {
	}

	public static synchronized AnPush getInstance(Context context) throws ArrownockException {
		if (sInstance == null) {
			sInstance = new AnPush();
		}
		// A new Application (e.g. a new test) replaces the old context
		sInstance.mContext = context.getApplicationContext();
		PushService.start(sInstance.mContext);
		return sInstance;
	}

	public void setAppKey(String appKey) throws ArrownockException {
		mAppKey = appKey;
	}

	public void setCallback(AnPushCallbackAdapter callback) throws ArrownockException {
		mCallback = callback;
	}

	/**
	 * Here the channels are ignored and the callback always reports success with no exception,
	 * while the library's register subscribes the device to those channels and can report an
	 * error.
	 */
	public void register(List<String> channels) throws ArrownockException {
		final String anid = getAnid(mContext, true);
		PushService.addDevice(anid);
		final AnPushCallbackAdapter callback = mCallback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) callback.register(false, anid, null);
			}
		});
	}

	/**
	 * The persisted anid of this device; created and saved on first use when create is true.
	 */
	static String getAnid(Context context, boolean create) {
		SharedPreferences spf = context.getSharedPreferences("AnPush", Context.MODE_PRIVATE);
		String anid = spf.getString("anid", null);
		if (anid == null && create) {
			anid = UUID.randomUUID().toString().replace("-", "");
			spf.edit().putString("anid", anid).commit();
		}
		return anid;
	}
}
