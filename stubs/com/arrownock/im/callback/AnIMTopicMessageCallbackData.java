// Stands in for the IM client library's AnIMTopicMessageCallbackData: a message another client sent to a topic.
package com.arrownock.im.callback;

import com.arrownock.im.AnIMMessage;

import java.util.Map;

public class AnIMTopicMessageCallbackData {
	private AnIMMessage mMessage;

	public AnIMTopicMessageCallbackData(AnIMMessage message) {
		mMessage = message;
	}

	public String getMsgId() {
		return mMessage.getMsgId();
	}

	public String getTopic() {
		return mMessage.getTopicId();
	}

	public String getMessage() {
		return mMessage.getMessage();
	}

	public Map<String, String> getCustomData() {
		return mMessage.getCustomData();
	}

	public String getFrom() {
		return mMessage.getFrom();
	}

	public long getTimestamp() {
		return mMessage.getTimestamp();
	}
}
