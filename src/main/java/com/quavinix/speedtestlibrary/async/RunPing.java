/*
 * Measures latency: doInBackground runs up to COUNT one-packet pings through ShellPool, parses
 * each reply time and streams it to the UI with publishProgress, and onPostExecute stores the
 * average in the Result and hands that Result to the delegate. A quit request stops further pings,
 * and a failed command ends the loop with the replies collected so far.
 */
package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.freetrace.ShellPool;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings the host a few times, showing each time live, and stores the average in the result (-1
 * when no ping was answered). Then tells the delegate with source 1, so the tests start.
 */
public class RunPing extends AsyncTask<Void, Double, Double> {
	/**
	 * Must be set before the task finishes, because onPostExecute calls it directly.
	 */
	public static AsyncResponse delegate = null;

	public static final int SOURCE_PING = 1;
	private static final int COUNT = 5;
	/**
	 * Matches "time=23.4 ms" and also "time<1 ms"; group 1 is the number.
	 */
	private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+) ms");

	private final Context context;
	private final String host;
	private final TextView speed, bytes, dec;
	private final Result result;

	public RunPing(Activity activity, Context context, String host, TextView speed, TextView bytes,
			TextView dec, Constants constants, Result result) {
		this.context = context;
		this.host = host;
		this.speed = speed;
		this.bytes = bytes;
		this.dec = dec;
		this.result = result;
	}

	@Override
	protected Double doInBackground(Void... params) {
		double total = 0;
		int replies = 0;
		// Checked before each ping, so a quit lets at most the current ping finish.
		for (int i = 0; i < COUNT && !Constants.wantsToQuit(); i++) {
			try {
				// -c 1 sends one packet, -n skips name lookup and -W 1 waits up to 1 s; get()
				// blocks this background thread until the command ends.
				List<String> lines = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null,
						"ping -c 1 -n -W 1 " + host, true, false, context)).get().result;
				double ms = pingTime(lines);
				// A ping with no reply gives -1 and counts toward neither the total nor the
				// replies.
				if (ms >= 0) {
					total += ms;
					replies++;
					publishProgress(ms);
				}
			} catch (Exception e) {
				Log.w("RunPing", "Ping failed: " + e);
				break;
			}
		}
		// The average covers answered pings only: replies of 20 and 30 ms with three lost give 25,
		// and with none answered the result is -1.
		return replies == 0 ? -1 : total / replies;
	}

	/**
	 * The round trip in ms of the first reply in ping's output, or -1 when there is none.
	 */
	static double pingTime(List<String> lines) {
		for (String line : lines) {
			Matcher m = TIME.matcher(line);
			if (m.find()) {
				// Only the first matching line counts, since each command sends a single packet.
				return Double.parseDouble(m.group(1));
			}
		}
		return -1;
	}

	@Override
	protected void onProgressUpdate(Double... ms) {
		// Shown as whole milliseconds, so 23.6 appears as 24; dec is cleared because the same
		// views show decimals during the speed tests.
		speed.setText(String.format("%.0f", ms[0]));
		dec.setText("");
		bytes.setText("ms");
	}

	@Override
	protected void onPostExecute(Double average) {
		result.setPingTime(average);
		delegate.processFinish(result, SOURCE_PING);
	}
}
