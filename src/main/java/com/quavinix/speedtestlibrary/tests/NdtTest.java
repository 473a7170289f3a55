/*
 * Speaks the NDT control protocol over TCP to the host: run logs in asking for upload, download
 * and status, checks the server's kickoff and queue answers, runs each test the server lists in
 * the server's order, then reads the remaining messages until logout. Every control message is a
 * type byte, a two-byte length and an ASCII body; write builds one, and expect, readType and
 * readBody read one. Each test opens a second socket on a port the server names. stopped() is
 * checked between steps, so a quit abandons the run without reporting.
 */
package com.quavinix.speedtestlibrary.tests;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.TestService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * NDT client: runs the upload (C2S) and then the download (S2C) test against the host, shows the
 * speed live, and fills the result. Its stages go out through TestService; complete is sent also
 * when the server fails, but not when the test is stopped.
 */
public class NdtTest extends TestService implements Runnable {
	/**
	 * Fixed control port; the ports of the data sockets come from the server.
	 */
	public static final int CONTROL_PORT = 3001;

	/**
	 * Message type bytes, each sent as the first byte of a control message.
	 */
	static final int SRV_QUEUE = 1;
	static final int MSG_LOGIN = 2;
	static final int TEST_PREPARE = 3;
	static final int TEST_START = 4;
	static final int TEST_MSG = 5;
	static final int TEST_FINALIZE = 6;
	static final int MSG_RESULTS = 8;
	static final int MSG_LOGOUT = 9;

	/**
	 * Test ids are bit flags, OR-ed together in the login request and listed one by one in the
	 * server's test list.
	 */
	static final int TEST_C2S = 2;
	static final int TEST_S2C = 4;
	static final int TEST_STATUS = 16;

	/**
	 * The server sends these 13 ASCII bytes without a message header right after login.
	 */
	static final String KICKOFF = "123456 654321";
	/**
	 * Length of the upload, as 10 s measured on the client's clock.
	 */
	private static final long UPLOAD_MILLIS = 10000;
	/**
	 * Limits display refreshes to four per second.
	 */
	private static final long UPDATE_MILLIS = 250;
	/**
	 * Used as the connect timeout and as the read timeout of every socket, so a silent server
	 * fails after 15 s.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * Data sizes are stored in units of 1024*1024 bytes, while speeds use 10^6 bits.
	 */
	private static final double MEGABYTE = 1024.0 * 1024.0;
	private static final String TAG = "NdtTest";

	private final String host;
	private final Activity activity;
	private final TextView speed, bytes, dec;
	private final Result result;
	/**
	 * 64 KiB buffer shared by upload and download, which run one after the other on the same
	 * thread.
	 */
	private final byte[] buffer = new byte[64 * 1024];
	/**
	 * nanoTime of the last display refresh, shared by both tests.
	 */
	private long lastUpdate;

	public NdtTest(String host, Activity activity, Context context, Constants constants,
			TextView speed, TextView bytes, TextView dec, Result result) {
		// This instance is built here rather than by the system, so it is given a base context for
		// the Context calls it inherits.
		attachBaseContext(context);
		this.host = host;
		this.activity = activity;
		this.speed = speed;
		this.bytes = bytes;
		this.dec = dec;
		this.result = result;
	}

	@Override
	public void run() {
		// try-with-resources closes the control socket on every exit, including the return taken
		// on a stop.
		try (Socket control = connect(CONTROL_PORT)) {
			DataInputStream in = new DataInputStream(control.getInputStream());
			OutputStream out = control.getOutputStream();
			// 2 | 4 | 16 = 22, sent as a one-character body; 22 is within ASCII, so it encodes to
			// a single byte.
			write(out, MSG_LOGIN, new String(new char[] { TEST_C2S | TEST_S2C | TEST_STATUS }));
			byte[] kickoff = new byte[KICKOFF.length()];
			// readFully blocks until all 13 bytes arrive or the 15 s read timeout throws.
			in.readFully(kickoff);
			if (!KICKOFF.equals(new String(kickoff, StandardCharsets.US_ASCII))) {
				throw new IOException("Not an NDT server");
			}
			// A queue value other than "0" means the client would have to wait, and this client
			// treats that as failure.
			if (!"0".equals(expect(in, SRV_QUEUE))) {
				throw new IOException("Server busy");
			}
			// The first MSG_LOGIN carries the server's version; the second, read below, lists the
			// tests to run.
			Log.d(TAG, "Server version " + expect(in, MSG_LOGIN));
			result.setServerIP(control.getInetAddress().getHostAddress());
			result.setClientIP(control.getLocalAddress().getHostAddress());
			// A body of "2 4" runs upload and then download; an id that is neither is skipped, and
			// a non-number throws NumberFormatException, which the RuntimeException catch below
			// takes.
			for (String test : expect(in, MSG_LOGIN).trim().split(" ")) {
				if (stopped()) {
					return;
				} else if (Integer.parseInt(test) == TEST_C2S) {
					upload(in, out);
				} else if (Integer.parseInt(test) == TEST_S2C) {
					download(in, out);
				}
			}
			// Drains the result messages the server sends after the tests, logging each body,
			// until the server logs out.
			while (!stopped() && readType(in) != MSG_LOGOUT) {
				Log.d(TAG, readBody(in));
			}
		} catch (IOException | RuntimeException e) {
			// A failed run leaves in the Result only what was filled before the failure.
			Log.w(TAG, "NDT test failed: " + e);
		}
		// complete is skipped only on a stop, so a listener still learns of a run that ended with
		// an error.
		if (!stopped()) {
			complete();
		}
	}

	private void upload(DataInputStream in, OutputStream out) throws IOException {
		// The stage is announced before any network step, so the display switches even if the
		// server then fails.
		uploading();
		Socket data = startTest(in);
		long sent = 0;
		long start = System.nanoTime();
		try {
			OutputStream dataOut = data.getOutputStream();
			// Sends for 10 s of client time; the server may end sooner by closing the socket,
			// which makes write throw into the catch below.
			while (!stopped() && System.nanoTime() - start < UPLOAD_MILLIS * 1000000L) {
				dataOut.write(buffer);
				sent += buffer.length;
				show(sent, start);
			}
		} catch (IOException e) {
			// The server closes the data connection when its time is up.
		}
		// The duration covers the whole sending loop, also when the loop ended early through an
		// exception.
		long nanos = System.nanoTime() - start;
		data.close();
		if (stopped()) {
			return;
		}
		// The stored upload speed is the server's own measurement in kbit/s, so "8500" becomes 8.5
		// Mbit/s; the bytes sent are kept only as the data size.
		double serverKbps = Double.parseDouble(expect(in, TEST_MSG).trim());
		expect(in, TEST_FINALIZE);
		result.setUpload(serverKbps / 1000);
		result.setDataUp(sent / MEGABYTE);
		result.setTimeUp(nanos / 1e9);
	}

	private void download(DataInputStream in, OutputStream out) throws IOException {
		downloading();
		Socket data = startTest(in);
		long received = 0;
		long start = System.nanoTime();
		InputStream dataIn = data.getInputStream();
		int n;
		// Reads until the server closes the data socket, which marks the end of its sending; 15 s
		// of silence throws instead.
		while (!stopped() && (n = dataIn.read(buffer)) != -1) {
			received += n;
			show(received, start);
		}
		long nanos = System.nanoTime() - start;
		data.close();
		if (stopped()) {
			return;
		}
		// The server's figures are read to keep the stream in step and are only logged.
		Log.d(TAG, "Server figures " + expect(in, TEST_MSG));
		// Reports the client's measured speed to the server in kbit/s, formatted with Locale.US so
		// no comma decimal reaches it: 42.37 Mbit/s is sent as "42370".
		write(out, TEST_MSG, String.format(Locale.US, "%.0f", mbps(received, nanos) * 1000));
		expect(in, TEST_FINALIZE);
		// Unlike upload, the stored download speed is this client's own measurement.
		result.setDownload(mbps(received, nanos));
		result.setDataDown(received / MEGABYTE);
		result.setTimeDown(nanos / 1e9);
	}

	/**
	 * Connects to the data port the server prepares, and waits for the server to start the test.
	 */
	private Socket startTest(DataInputStream in) throws IOException {
		// The TEST_PREPARE body is the data port as text; the client connects first and only then
		// waits for TEST_START.
		Socket data = connect(Integer.parseInt(expect(in, TEST_PREPARE).trim()));
		expect(in, TEST_START);
		return data;
	}

	private boolean stopped() {
		// True for either signal QuitTest sends: a thread interrupt or the quit flag in Constants.
		return Thread.currentThread().isInterrupted() || Constants.wantsToQuit();
	}

	private Socket connect(int port) throws IOException {
		Socket socket = new Socket();
		// Limits the connect to 15 s; setSoTimeout then limits every read on the socket.
		socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
		socket.setSoTimeout(TIMEOUT_MILLIS);
		return socket;
	}

	/**
	 * Shows the speed so far, at most every UPDATE_MILLIS, as whole Mbit/s and two decimals.
	 */
	private void show(long count, long start) {
		long now = System.nanoTime();
		// At most one refresh per 250 ms; the calls in between only add to the count.
		if (now - lastUpdate < UPDATE_MILLIS * 1000000L) {
			return;
		}
		lastUpdate = now;
		// Splits on '.' or ',' because %.2f uses the default locale's decimal separator; 12.345
		// becomes "12.35", shown as "12" and ".35".
		final String[] figures = String.format("%.2f", mbps(count, now - start)).split("[.,]");
		// Views may only be changed on the main thread, and this code runs on the test thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speed.setText(figures[0]);
				dec.setText("." + figures[1]);
				bytes.setText("Mbps");
			}
		});
	}

	/**
	 * Megabits (10^6 bits) per second for count bytes in nanos nanoseconds; 0 when no time passed.
	 */
	static double mbps(long count, long nanos) {
		// bytes*8 bits over nanos/1e9 seconds, divided by 10^6: 1,250,000 bytes in 1e9 ns gives
		// 10.0.
		return nanos <= 0 ? 0 : count * 8 * 1000.0 / nanos;
	}

	/**
	 * Sends one message: its type, the body's length as two bytes big-endian, then the body.
	 */
	static void write(OutputStream out, int type, String body) throws IOException {
		// Characters outside ASCII are replaced, so each char is one byte and the length written
		// is exact.
		byte[] text = body.getBytes(StandardCharsets.US_ASCII);
		byte[] message = new byte[3 + text.length];
		message[0] = (byte) type;
		// High byte of the length, then low byte: a 300-byte body gives 1 and 44.
		message[1] = (byte) (text.length >> 8);
		message[2] = (byte) text.length;
		System.arraycopy(text, 0, message, 3, text.length);
		// The whole message goes out in one write and is flushed at once.
		out.write(message);
		out.flush();
	}

	/**
	 * Reads one message of the given type and returns its body; a message of another type throws.
	 */
	static String expect(DataInputStream in, int type) throws IOException {
		int got = readType(in);
		// The body is read before the type is checked, so the stream stays at a message boundary
		// and the error can include the body.
		String body = readBody(in);
		if (got != type) {
			throw new IOException("Expected message " + type + " but got " + got + ": " + body);
		}
		return body;
	}

	static int readType(DataInputStream in) throws IOException {
		return in.readUnsignedByte();
	}

	static String readBody(DataInputStream in) throws IOException {
		// The two-byte big-endian length allows bodies of 0 to 65535 bytes, and readFully waits
		// for all of them.
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		return new String(body, StandardCharsets.US_ASCII);
	}
}
