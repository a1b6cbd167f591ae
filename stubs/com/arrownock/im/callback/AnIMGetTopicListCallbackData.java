// Stands in for the IM client library's AnIMGetTopicListCallbackData: the topics ({"id","name"}) of a client.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

import java.util.List;

import org.json.JSONObject;

public class AnIMGetTopicListCallbackData extends AnIMCallbackData {
	private List<JSONObject> mTopicList;

	public AnIMGetTopicListCallbackData(List<JSONObject> topicList, ArrownockException exception) {
		super(exception);
		mTopicList = topicList;
	}

	public List<JSONObject> getTopicList() {
		return mTopicList;
	}
}
