/*
 * Builds MainActivity the way the launcher would: it sets the network, places a last known GPS
 * fix, starts StandInServer, runs the activity through setup, then creates the TestService the
 * activity asked for, since Robolectric only records started services. Tests then drive the UI
 * with click, text and shown, and advance the app's work with idle and until, which run the main
 * looper where AsyncTask results and runOnUiThread posts land.
 */
package com.quavinix.speedtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.TestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import server.StandInServer;

/** Starts the app as the launcher does, with the stand-in servers up, and waits on its work. */
public class Launch {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Launch() {
        // Wi-Fi is the default connection.
        this(Launch::wifi);
    }

    /** network sets the device's connection before the launcher starts. */
    public Launch(Runnable network) {
        // Runs first, so the connection state is already in place when the activity and service
        // read it.
        network.run();
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        // Stamped with the current time so it is the newest fix GetLocation can pick.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        try {
            StandInServer.start(300);
        } catch (Exception e) {
            // A server that cannot start fails the test at once, rather than letting later steps
            // time out.
            throw new AssertionError(e);
        }
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The system creates the service the launcher starts.
        Intent service = shadowOf(app).getNextStartedService();
        // Checks that the next started service is TestService before creating it.
        assertTrue(TestService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric does not run a started service by itself, so it is created here.
        Robolectric.buildService(TestService.class, service).create();
        // Runs the main-thread work that the launch queued.
        idle();
    }

    /** A Wi-Fi connection named "StandInWifi". */
    public static void wifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID the app reads through WifiManager.
        shadowOf(info).setSSID("StandInWifi");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The device reports a signal strength reading. */
    public void signal() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A SignalStrength built by its no-argument constructor through reflection.
        shadowOf(phone).setSignalStrength(ReflectionHelpers.callConstructor(SignalStrength.class));
    }

    public Fragment page(int index) {
        // FragmentPagerAdapter tags each page by the pager's id and its position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread before returning.
        idle();
    }

    public boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void until(Callable<Boolean> condition) {
        // The deadline is 30 s from now on the wall clock.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                // A false condition after the deadline fails here.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Sleeping lets background threads such as the test or the ping make progress, and
                // idle then runs what they posted.
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            // Exceptions from the condition or an interrupted sleep become a failure;
            // AssertionError is an Error, so a timeout passes through unchanged.
            throw new AssertionError(e);
        }
    }
}
