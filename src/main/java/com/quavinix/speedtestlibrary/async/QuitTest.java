/*
 * Background task that ends a running test thread and then reports back: doInBackground raises the
 * quit flag, interrupts the thread and blocks in join off the main thread, and onPostExecute calls
 * the static delegate on the main thread.
 */
package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.quavinix.speedtestlibrary.Constants;

/**
 * Stops a running test: asks the test thread to quit, waits for it to end, then tells the
 * delegate. The quit request is cleared once the thread has ended, so the next test can run.
 */
public class QuitTest extends AsyncTask<Void, Void, Void> {
	public static AsyncResponse delegate = null;

	/** Any source but 1 tells the delegate that the quit is done. */
	public static final int SOURCE_QUIT = 2;

	private final Thread test;

	public QuitTest(Activity activity, Context context, Thread test) {
		this.test = test;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The flag is raised before the interrupt, so a test that checks Constants.wantsToQuit
		// between blocking calls sees it even if the interrupt is cleared.
		Constants.setQuit(true);
		test.interrupt();
		try {
			// Blocks until the test thread's run returns, which is why this work runs in the
			// background.
			test.join();
		} catch (InterruptedException e) {
			// Marks this thread as interrupted again so the interruption is not lost.
			Thread.currentThread().interrupt();
		}
		Constants.setQuit(false);
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
		delegate.processFinish(null, SOURCE_QUIT);
	}
}
