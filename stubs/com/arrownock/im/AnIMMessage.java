// Stands in for the IM client library's AnIMMessage: one stored topic message, as history returns it.
package com.arrownock.im;

import java.util.Map;

public class AnIMMessage {
	private String mMsgId;
	private String mTopicId;
	private String mMessage;
	private Map<String, String> mCustomData;
	private String mFrom;
	private long mTimestamp;

	public AnIMMessage(String msgId, String topicId, String message, Map<String, String> customData, String from,
			long timestamp) {
		mMsgId = msgId;
		mTopicId = topicId;
		mMessage = message;
		mCustomData = customData;
		mFrom = from;
		mTimestamp = timestamp;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public String getTopicId() {
		return mTopicId;
	}

	public String getMessage() {
		return mMessage;
	}

	public Map<String, String> getCustomData() {
		return mCustomData;
	}

	public String getFrom() {
		return mFrom;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
