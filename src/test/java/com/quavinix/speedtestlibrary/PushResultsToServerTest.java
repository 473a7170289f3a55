/*
 * Posts one Result to StandInServer's results endpoint, then checks both the JSON body the server
 * received and the StarResult read back from its reply.
 */
package com.quavinix.speedtestlibrary;

import static org.junit.Assert.assertEquals;

import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushResultsToServerTest {
    @Test
    public void postsTheResultAsJsonOverHttpsAndReadsBackHalvedRatings() throws Exception {
        // If the server already runs in this process, start only resets its send time; only the
        // last posted body is read, so earlier posts do not matter.
        StandInServer server = StandInServer.start(300);
        Result result = new Result();
        result.setUpload(100);
        result.setDownload(40);
        result.setDataUp(1.5);
        result.setNetworkType("Wifi");
        result.setNetworkName("HomeNet");
        result.setDateTime("12-15-2026 18:30:00");
        SignalStrength gsm = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-73, 3, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
        PushResultsToServer push = new PushResultsToServer(result, RuntimeEnvironment.getApplication(), gsm);
        push.run(); // the stand-in takes results over HTTPS only
        List<String> posted = server.posted();
        JSONObject json = new JSONObject(posted.get(posted.size() - 1));
        assertEquals("2026-12-15 18:30:00", json.getString("tested_date"));
        // 100 Mbit/s is sent as bytes per second: 100 × 1,000,000 / 8 = 12,500,000. A dataUp of
        // 1.5 becomes 1.5 × 1024 × 1024 = 1,572,864 bytes.
        assertEquals(12500000, json.getDouble("upload_rate"), 0);
        assertEquals(1572864, json.getInt("upload_bytes"));
        assertEquals(2, json.getInt("interface"));
        assertEquals("HomeNet", json.getString("ssid"));
        // -73 dBm maps to GSM ASU as (-73 + 113) / 2 = 20.
        assertEquals(20, json.getInt("gsm_signal_strength"));
        assertEquals(3, json.getInt("gsm_bit_error_rate"));
        StarResult stars = push.getStarResult();
        // The server gives one star per 10 Mbit/s out of 10: upload 100 gives 10, download 40
        // gives 4, overall 7. Halved, these are 5, 2 and 3.5, and a 4 falls in the Fair band (2 up
        // to below 5).
        assertEquals(5.0, stars.getStarUpload(), 0.001);
        assertEquals(2.0, stars.getStarDownload(), 0.001);
        assertEquals(3.5, stars.getStarOverall(), 0.001);
        assertEquals("Fair download, 40.00 Mbit/s", stars.getTextDownload());
    }
}
