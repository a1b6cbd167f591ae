// Stands in for the push SDK's callback adapter: the app overrides register() to get its anid.
package com.arrownock.push;

import com.arrownock.exception.ArrownockException;

public class AnPushCallbackAdapter {
	public void register(boolean error, String anid, ArrownockException e) {
	}
}
