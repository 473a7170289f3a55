/*
 * Checks NdtTest's framing of control messages and its speed arithmetic directly, then runs a
 * whole test against an address with no server to see which status broadcasts it sends.
 */
package com.quavinix.speedtestlibrary.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.TestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NdtTestProtocolTest {
    @Test
    public void messagesAreTypeTwoByteLengthAndBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NdtTest.write(out, NdtTest.TEST_MSG, "12");
        // A frame is a type byte, a two-byte big-endian length, then the body: TEST_MSG is type 5,
        // and "12" has length 2, giving 5, 0, 2 followed by the two characters.
        assertArrayEquals(new byte[] { 5, 0, 2, '1', '2' }, out.toByteArray());

        char[] long300 = new char[300];
        Arrays.fill(long300, 'x');
        out.reset();
        NdtTest.write(out, NdtTest.MSG_RESULTS, new String(long300));
        byte[] bytes = out.toByteArray();
        // 300 is 0x012C, so the length bytes are 1 and 44; the round trip through expect shows
        // that the high byte is read back too.
        assertEquals(1, bytes[1]);
        assertEquals(44, bytes[2]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(new String(long300), NdtTest.expect(in, NdtTest.MSG_RESULTS));

        DataInputStream other = new DataInputStream(new ByteArrayInputStream(new byte[] { 6, 0, 0 }));
        // A frame of type 6 when TEST_MSG is expected throws IOException instead of returning the
        // body.
        assertThrows(IOException.class, () -> NdtTest.expect(other, NdtTest.TEST_MSG));
    }

    @Test
    public void speedIsMegabitsPerSecond() {
        // mbps is bits per microsecond: 1,250,000 bytes × 8 over 1,000,000,000 ns (1 s) is 10;
        // 5,000,000 × 8 over 0.5 s is 80; zero time gives 0 instead of a division by zero.
        assertEquals(10.0, NdtTest.mbps(1250000, 1000000000L), 1e-9);
        assertEquals(80.0, NdtTest.mbps(5000000, 500000000L), 1e-9);
        assertEquals(0.0, NdtTest.mbps(1000, 0), 0);
    }

    private List<Intent> runAgainstNoServer(Constants constants) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(TestService.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        Result result = new Result();
        // Nothing listens on this loopback address.
        new NdtTest("127.0.0.2", activity, app, constants, view, view, view, result).run();
        // The failed run is expected to leave upload at -1.
        assertEquals(-1, result.getUpload(), 0);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void aFailedServerStillCompletesButAStoppedTestDoesNot() {
        Constants constants = new Constants();
        List<Intent> sent = runAgainstNoServer(constants);
        assertEquals(1, sent.size());
        assertEquals(TestService.STATUS_COMPLETE, sent.get(0).getIntExtra(TestService.EXTRA_STATUS, 0));

        // Broadcasts from the first run are cleared, so the second count starts at zero.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Constants.setQuit(true);
        try {
            assertEquals(0, runAgainstNoServer(constants).size());
        } finally {
            // The quit flag is static, so it is reset in finally to keep it from stopping later
            // tests.
            Constants.setQuit(false);
        }
    }
}
