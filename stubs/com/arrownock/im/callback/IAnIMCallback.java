// Stands in for the IM client library's IAnIMCallback: the one listener of an AnIM for every IM event.
package com.arrownock.im.callback;

public interface IAnIMCallback {
	void addClientsToTopic(AnIMAddClientsCallbackData data);

	void bindAnPushService(AnIMBindAnPushServiceCallbackData data);

	void createTopic(AnIMCreateTopicCallbackData data);

	void getClientId(AnIMGetClientIdCallbackData data);

	void getClientsStatus(AnIMGetClientsStatusCallbackData data);

	void getSessionInfo(AnIMGetSessionInfoCallbackData data);

	void getTopicInfo(AnIMGetTopicInfoCallbackData data);

	void getTopicList(AnIMGetTopicListCallbackData data);

	void messageSent(AnIMMessageSentCallbackData data);

	void receivedBinary(AnIMBinaryCallbackData data);

	void receivedMessage(AnIMMessageCallbackData data);

	void receivedNotice(AnIMNoticeCallbackData data);

	void receivedReadACK(AnIMReadACKCallbackData data);

	void receivedReceiveACK(AnIMReceiveACKCallbackData data);

	void receivedTopicBinary(AnIMTopicBinaryCallbackData data);

	void receivedTopicMessage(AnIMTopicMessageCallbackData data);

	void removeClientsFromTopic(AnIMRemoveClientsCallbackData data);

	void removeTopic(AnIMRemoveTopicCallbackData data);

	void statusUpdate(AnIMStatusUpdateCallbackData data);

	void unbindAnPushService(AnIMUnbindAnPushServiceCallbackData data);

	void updateTopic(AnIMUpdateTopicCallbackData data);
}
