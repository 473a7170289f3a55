/*
 * Callback through which GetServer delivers the test server it found.
 */
package com.quavinix.speedtestlibrary.async;

/**
 * Told the server found by GetServer: result[0] is the host for all tests, result[1] its city.
 * Both are null when no server was found.
 */
public interface ServerResponse {
	void serverInformation(String[] result);
}
