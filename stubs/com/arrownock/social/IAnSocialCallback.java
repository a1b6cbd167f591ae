// Stands in for the social client library's IAnSocialCallback: one answer per request, on the main thread.
package com.arrownock.social;

import org.json.JSONObject;

public interface IAnSocialCallback {
	void onSuccess(JSONObject response);

	void onFailure(JSONObject response);
}
