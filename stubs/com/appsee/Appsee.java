// Stand-in for the Appsee session-recording analytics SDK (com.appsee.Appsee): start(key) is accepted
// and nothing is recorded or sent.
package com.appsee;

public class Appsee {

	public static void start(String apiKey) {
	}
}
