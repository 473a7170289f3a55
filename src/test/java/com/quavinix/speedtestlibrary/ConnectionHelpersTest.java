/*
 * Sets Robolectric's shadow ConnectivityManager and TelephonyManager, then compares the three
 * strings updateConnection returns: name, connection kind and mobile generation.
 */
package com.quavinix.speedtestlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelpersTest {
    @Test
    public void mobileNetworksAre4GOnlyForLteAndNoNetworkIsNoConnection() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A connected TYPE_MOBILE network makes the operator name the first entry and "Cellular"
        // the second.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(phone).setNetworkOperatorName("Carrier");
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertArrayEquals(new String[] { "Carrier", "Cellular", "4G" }, ConnectionHelpers.updateConnection(app));
        // UMTS gives 3G, so the 4G label follows the network type rather than merely being on
        // mobile.
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertArrayEquals(new String[] { "Carrier", "Cellular", "3G" }, ConnectionHelpers.updateConnection(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the generation entry is null rather than a text.
        assertArrayEquals(new String[] { "No Connection", "N/A", null }, ConnectionHelpers.updateConnection(app));
    }
}
