/*
 * Runs external commands off the caller's thread: submitTaskAsync puts a ShellTask on a cached
 * pool, the task runs the process and collects its output lines, and the caller blocks on the
 * returned Future for the ShellResult.
 */
package com.quavinix.speedtestlibrary.freetrace;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs shell commands on a shared thread pool and hands back their output.
 */
public class ShellPool {
	/**
	 * A cached pool starts threads as needed and reuses idle ones, so concurrent commands never
	 * wait for one another.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static Future<ShellResult> submitTaskAsync(ShellTask task) {
		return pool.submit(task);
	}

	/**
	 * One command, split at spaces and run without a shell. With includeErrors its error output is
	 * read with the rest; with logOutput each line is logged.
	 */
	public static class ShellTask implements Callable<ShellResult> {
		private final String command;
		private final boolean includeErrors;
		private final boolean logOutput;

		public ShellTask(Object owner, String command, boolean includeErrors, boolean logOutput,
				Context context) {
			this.command = command;
			this.includeErrors = includeErrors;
			this.logOutput = logOutput;
		}

		@Override
		public ShellResult call() throws Exception {
			// With includeErrors the error stream is merged into the stream read below, so error
			// text appears among the lines.
			Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(includeErrors).start();
			try {
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				// All output is read to end of stream before waitFor, so the process cannot stall
				// on a full output pipe while this thread waits.
				while ((line = reader.readLine()) != null) {
					lines.add(line);
					if (logOutput) {
						Log.d("ShellPool", line);
					}
				}
				// Waits for the process to exit; the exit code is not part of the result, so a
				// failing command still returns its lines.
				process.waitFor();
				return new ShellResult(lines);
			} finally {
				// Also runs when reading throws, so the process does not outlive the task.
				process.destroy();
			}
		}
	}

	public static class ShellResult {
		/** The command's output lines. */
		public final List<String> result;

		public ShellResult(List<String> result) {
			this.result = result;
		}
	}
}
