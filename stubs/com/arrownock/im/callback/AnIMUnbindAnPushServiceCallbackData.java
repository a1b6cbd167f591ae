// Stands in for the IM client library's AnIMUnbindAnPushServiceCallbackData: the app only names it in IAnIMCallback.
package com.arrownock.im.callback;

public class AnIMUnbindAnPushServiceCallbackData {
}
