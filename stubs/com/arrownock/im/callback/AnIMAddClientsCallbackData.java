// Stands in for the IM client library's AnIMAddClientsCallbackData: the result of a change of a topic's parties.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMAddClientsCallbackData extends AnIMCallbackData {
	public AnIMAddClientsCallbackData(ArrownockException exception) {
		super(exception);
	}
}
