// Stands in for the IM client library's AnIMTopicBinaryCallbackData: the app only names it in IAnIMCallback.
package com.arrownock.im.callback;

public class AnIMTopicBinaryCallbackData {
}
