// Stands in for the social client library's AnSocial: each request is answered by the in-memory
// SocialServer of this process at once, and the callback is posted to the main thread afterwards.
package com.arrownock.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arrownock.exception.ArrownockException;

import java.util.Map;

import org.json.JSONObject;

public class AnSocial {

	public AnSocial(Context context, String appKey) throws ArrownockException {
	}

	/** Requests never wait on a network here, so there is nothing to time out. */
	public void setTimeout(int millis) {
	}

	/**
	 * The method argument is ignored here, while the library sends it as the HTTP method of its
	 * request.
	 */
	public void sendRequest(String path, AnSocialMethod method, Map<String, Object> params,
			final IAnSocialCallback callback) throws ArrownockException {
		final JSONObject result = SocialServer.request(path, params);
		final boolean ok = "ok".equals(result.optJSONObject("meta").optString("status"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					callback.onSuccess(result);
				} else {
					callback.onFailure(result);
				}
			}
		});
	}
}
