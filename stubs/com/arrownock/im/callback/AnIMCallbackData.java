// Stands in for what the IM client library's callback data have in common: whether the request
// failed, and the exception saying why.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMCallbackData {
	private ArrownockException mException;

	public AnIMCallbackData(ArrownockException exception) {
		mException = exception;
	}

	public boolean isError() {
		return mException != null;
	}

	public ArrownockException getException() {
		return mException;
	}
}
