// Stands in for the IM client library's AnIMRemoveTopicCallbackData: the app only names it in IAnIMCallback.
package com.arrownock.im.callback;

public class AnIMRemoveTopicCallbackData {
}
