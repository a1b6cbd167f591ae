// Stands in for the IM client library's AnIMStatusUpdateCallbackData: the connection's new status.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMStatusUpdateCallbackData extends AnIMCallbackData {
	public enum Status {
		ONLINE, OFFLINE
	}

	private Status mStatus;

	public AnIMStatusUpdateCallbackData(Status status, ArrownockException exception) {
		super(exception);
		mStatus = status;
	}

	public Status getStatus() {
		return mStatus;
	}
}
