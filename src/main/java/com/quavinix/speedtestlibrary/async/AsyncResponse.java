/*
 * Callback through which RunPing and QuitTest report back, told apart by the source number.
 */
package com.quavinix.speedtestlibrary.async;

/**
 * Told when a test step ends. Source 1 is the finished ping, so the tests can start; any other
 * source is a finished quit.
 */
public interface AsyncResponse {
	/**
	 * output is the filled Result from RunPing and null from QuitTest.
	 */
	void processFinish(Object output, int source);
}
