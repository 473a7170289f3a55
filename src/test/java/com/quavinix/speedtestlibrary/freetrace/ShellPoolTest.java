/*
 * Pings a .invalid name, which never resolves, and expects the host name among the returned lines,
 * so the command's failure message must be captured.
 */
package com.quavinix.speedtestlibrary.freetrace;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellPoolTest {
    @Test
    public void resultHoldsTheCommandsErrorOutputToo() throws Exception {
        List<String> lines = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null,
                "ping -c 1 -W 1 no-such-host.invalid", true, false, null)).get().result;
        assertTrue(lines.toString(), lines.toString().contains("no-such-host.invalid"));
    }
}
