// Stands in for the IM client library's AnIMGetClientsStatusCallbackData: client id -> online.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

import java.util.Map;

public class AnIMGetClientsStatusCallbackData extends AnIMCallbackData {
	private Map<String, Boolean> mClientsStatus;

	public AnIMGetClientsStatusCallbackData(Map<String, Boolean> clientsStatus, ArrownockException exception) {
		super(exception);
		mClientsStatus = clientsStatus;
	}

	public Map<String, Boolean> getClientsStatus() {
		return mClientsStatus;
	}
}
