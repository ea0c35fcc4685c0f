/*
 * Stand-in for the Facebook SDK's HttpMethod (Graph requests, see Request).
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
