// Stands in for the IM client library's AnIMGetTopicInfoCallbackData: the client ids in a topic.
package com.arrownock.im.callback;

import com.arrownock.exception.ArrownockException;

import java.util.Set;

public class AnIMGetTopicInfoCallbackData extends AnIMCallbackData {
	private Set<String> mParties;

	public AnIMGetTopicInfoCallbackData(Set<String> parties, ArrownockException exception) {
		super(exception);
		mParties = parties;
	}

	public Set<String> getParties() {
		return mParties;
	}
}
