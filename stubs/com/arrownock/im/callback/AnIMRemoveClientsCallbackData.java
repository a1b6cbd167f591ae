// Stands in for the IM client library's AnIMRemoveClientsCallbackData: the result of a change of a topic's parties.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMRemoveClientsCallbackData extends AnIMCallbackData {
	public AnIMRemoveClientsCallbackData(ArrownockException exception) {
		super(exception);
	}
}
