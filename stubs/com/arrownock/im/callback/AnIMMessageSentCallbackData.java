// Stands in for the IM client library's AnIMMessageSentCallbackData: which message was sent, or failed.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMMessageSentCallbackData extends AnIMCallbackData {
	private String mMsgId;

	public AnIMMessageSentCallbackData(String msgId, ArrownockException exception) {
		super(exception);
		mMsgId = msgId;
	}

	public String getMsgId() {
		return mMsgId;
	}
}
