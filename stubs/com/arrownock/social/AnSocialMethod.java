// Stands in for the social client library's AnSocialMethod: the HTTP method of a request.
package com.arrownock.social;

public enum AnSocialMethod {
	GET, POST
}
