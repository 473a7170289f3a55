/*
 * Exercises the test page against StandInServer on loopback, checking what the UI shows and what
 * lands in the database and on the results server. After each click, a condition is polled with
 * Launch.until rather than asserted at once. StandInServer.start sets how long each NDT direction
 * sends.
 */
package com.quavinix.speedtest.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.quavinix.speedtest.DatabaseHandler;
import com.quavinix.speedtest.Launch;
import com.quavinix.speedtest.R;
import com.quavinix.speedtest.history.HistoryFragment;
import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TestPageTest {
    private Launch started() {
        Launch app = new Launch();
        // London is the first row of StandInServer.SERVERS, which its locator returns when no
        // metro is asked for.
        Launch.until(() -> app.text(R.id.ServerLabel).equals("Server: London"));
        return app;
    }

    private List<Result> saved(Launch app) {
        return new DatabaseHandler(app.activity).getAllResults();
    }

    @Test
    public void connectionShowsTheNetworkNameAndIcon() {
        Launch app = started();
        assertEquals("StandInWifi", app.text(R.id.ConnectionName));
        ImageView icon = (ImageView) app.activity.findViewById(R.id.ConnectionImage);
        // The icon is identified by the resource id its drawable was created from, as recorded by
        // Robolectric's shadow.
        assertEquals(R.drawable.icon_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noNetworkAsksToCheckTheConnection() {
        new Launch(() -> shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null));
        assertEquals("Please Check Your Network Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void testRunsPingNdtAndTraceThenSavesAndPushesTheResult() throws Exception {
        Launch app = started();
        // When the server is already running in this process, this call only sets a 300 ms send
        // time. The current post count is kept, so the final check looks for exactly one new post.
        int pushed = StandInServer.start(300).posted().size();
        // Only the hour is compared, against both the time before and the time after the run, so a
        // run that crosses an hour still passes. The pattern is 13 characters long, matching
        // substring(0, 13).
        SimpleDateFormat hour = new SimpleDateFormat("MM-dd-yyyy HH");
        String before = hour.format(new Date());
        app.click(R.id.test_button);
        Launch.until(() -> app.shown(R.id.results_layout));
        String after = hour.format(new Date());
        assertNotEquals("--", app.text(R.id.results_upload_number));
        assertNotEquals("--", app.text(R.id.results_download_number));
        assertNotEquals("--", app.text(R.id.pingText));
        // The loopback target is expected one hop away.
        assertEquals("1", app.text(R.id.results_trace_hops));
        assertEquals("London", app.text(R.id.results_server_name));
        List<Result> saved = saved(app);
        assertEquals(1, saved.size());
        Result result = saved.get(0);
        assertTrue(result.getUpload() > 0 && result.getDownload() > 0 && result.getDataDown() > 0);
        assertTrue(result.getPingTime() > 0);
        assertEquals("127.0.0.1", result.getServerIP());
        assertEquals(51.5, result.getLatitude(), 0.001);
        assertEquals(-0.12, result.getLongitude(), 0.001);
        assertTrue(Arrays.asList(before, after).contains(result.getDateTime().substring(0, 13)));
        assertEquals(1, HistoryFragment.adapter.getCount());
        // StandInServer's address echo returns the caller's address, which on loopback is
        // 127.0.0.1.
        Launch.until(() -> "127.0.0.1".equals(Constants.getExtIP()));
        app.signal();
        // rate() records a body only for an HTTPS POST to /submit/speed_result.php, so the count
        // grows only if the result reached that endpoint.
        Launch.until(() -> StandInServer.start(300).posted().size() == pushed + 1);
    }

    @Test
    public void cancelStopsTheTestAndSavesNothing() throws Exception {
        Launch app = started();
        // A 10000 ms send time keeps the run in its Upload stage long enough for the second click
        // to act as a cancel.
        StandInServer.start(10000);
        app.click(R.id.test_button);
        Launch.until(() -> app.text(R.id.stageText).equals("Upload"));
        app.click(R.id.test_button);
        Launch.until(() -> app.shown(R.id.results_layout));
        assertEquals("-", app.text(R.id.results_trace_hops));
        // The sleep and idle give any late save a chance to run, so an empty database is not just
        // a timing accident.
        Thread.sleep(1000);
        Launch.idle();
        assertEquals(0, saved(app).size());
    }

    @Test
    public void retestRunsAgainFromTheResults() {
        Launch app = started();
        app.click(R.id.test_button);
        Launch.until(() -> app.shown(R.id.results_layout));
        app.click(R.id.retest_button);
        // The results layout is still shown from the first run, so only the second saved row marks
        // the retest as finished.
        Launch.until(() -> app.shown(R.id.results_layout) && saved(app).size() == 2);
    }

    @Test
    public void serverUpdatedBroadcastChangesTheServerWhileStopped() {
        Launch app = started();
        app.controller.pause().stop();
        app.activity.sendBroadcast(new Intent("com.quavinix.speedtest.ServerUpdated")
                .putExtra("metroCode", "syd").putExtra("serverNumber", 2));
        Launch.until(() -> app.text(R.id.ServerLabel).equals("Server: Sydney"));
        // This broadcast carries no serverNumber, and xyz matches no metro in
        // StandInServer.SERVERS, whose locator answers such a metro with 404.
        app.activity.sendBroadcast(new Intent("com.quavinix.speedtest.ServerUpdated").putExtra("metroCode", "xyz"));
        Launch.until(() -> app.text(R.id.ServerLabel).equals("No Server Available"));
        assertEquals("Server Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
