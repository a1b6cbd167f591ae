// Stands in for the IM client library's AnIMCreateTopicCallbackData: the id of the new topic.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

public class AnIMCreateTopicCallbackData extends AnIMCallbackData {
	private String mTopic;

	public AnIMCreateTopicCallbackData(String topic, ArrownockException exception) {
		super(exception);
		mTopic = topic;
	}

	public String getTopic() {
		return mTopic;
	}
}
