package com.belrenex.screenshort.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.LinearLayout;

import com.belrenex.screenshort.adapter.P2pDeviceListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wi-Fi Direct as far as Robolectric's shadows drive it. ShadowWifiP2pManager gives a channel
 * (initialize) and answers connect/requestConnectionInfo/removeGroup, but not discoverPeers,
 * stopPeerDiscovery, requestPeers or cancelConnect, which fail on that channel: found peers can't
 * reach findDeviceList here, so neither connectDevice (it picks a found peer) nor stopScanDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiP2pUtilsTest {

    @After
    public void forgetSingleton() {
        ReflectionHelpers.setStaticField(WifiP2pUtils.class, "singleWifiP2p", null);
    }

    @Test
    public void initDirectListensForPeerAndConnectionChanges() {
        Application app = RuntimeEnvironment.getApplication();
        WifiP2pUtils.getInstance(app, new P2pDeviceListAdapter(app, new ArrayList<Map<String, Object>>(), 0),
                new LinearLayout(app)).initDirect();
        boolean listening = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            listening |= wrapper.getBroadcastReceiver() instanceof WifiP2pUtils.P2pBroadcast
                    && wrapper.getIntentFilter().hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                    && wrapper.getIntentFilter().hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        }
        assertTrue(listening);
    }
}
