// Stands in for the client libraries' checked exception: a message (never null) and an error code.
package com.arrownock.exception;

public class ArrownockException extends Exception {
	private int mErrorCode;

	public ArrownockException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
