package com.quavinix.speedtestlibrary;

import static org.junit.Assert.assertEquals;

import android.telephony.SignalStrength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushResultsToServerTest {
    @Test
    public void postsRatesInBytesAndReadsBackHalvedRatings() throws Exception {
        StandInServer.start(300);
        Result result = new Result();
        result.setUpload(100);
        result.setDownload(40);
        result.setNetworkType("Wifi");
        result.setDateTime("12-15-2026 18:30:00");
        PushResultsToServer push = new PushResultsToServer(result, RuntimeEnvironment.getApplication(),
                ReflectionHelpers.callConstructor(SignalStrength.class));
        push.run();
        StarResult stars = push.getStarResult();
        assertEquals(5.0, stars.getStarUpload(), 0.001);
        assertEquals(2.0, stars.getStarDownload(), 0.001);
        assertEquals(3.5, stars.getStarOverall(), 0.001);
        assertEquals("Fair download, 40.00 Mbit/s", stars.getTextDownload());
    }
}
