/*
 * Exercises WifiP2pUtils under Robolectric in the two places it can reach: initDirect registering
 * its broadcast receiver, and downloadFile saving a file served over HTTP and announcing it in a
 * toast. A local HttpServer on the loopback address serves the file. The static instance is
 * cleared after every test, so each test's getInstance call builds a new one with its own adapter
 * and layout.
 */
package com.belrenex.screenshort.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.LinearLayout;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.P2pDeviceListAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
        // Without this, getInstance in a later test could hand back the instance built for an
        // earlier one.
        ReflectionHelpers.setStaticField(WifiP2pUtils.class, "singleWifiP2p", null);
    }

    @Test
    public void initDirectListensForPeerAndConnectionChanges() {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter starts with an empty device list, so nothing else is listed when initDirect
        // runs.
        WifiP2pUtils.getInstance(app, new P2pDeviceListAdapter(app, new ArrayList<Map<String, Object>>(), 0),
                new LinearLayout(app)).initDirect();
        boolean listening = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // One receiver is enough: listening turns true only for a P2pBroadcast whose filter
            // holds both the peers-changed and the connection-changed action.
            listening |= wrapper.getBroadcastReceiver() instanceof WifiP2pUtils.P2pBroadcast
                    && wrapper.getIntentFilter().hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                    && wrapper.getIntentFilter().hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        }
        assertTrue(listening);
    }

    @Test
    public void theDeviceListsInstanceSavesAReceivedFileAndSaysSo() throws Exception {
        final byte[] bytes = "a recording".getBytes();
        // Port 0 lets the system pick a free port, read back through getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same bytes, with their exact length as the content length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            File arrived = new File(MainApplication.SHARE_PATH, "a.mp4");
            WifiP2pUtils.getInstance(app, new P2pDeviceListAdapter(app, new ArrayList<Map<String, Object>>(), 0),
                    new LinearLayout(app)).downloadFile(app,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp4", arrived.getPath());
            // Idling the main looper runs anything downloadFile posted there before the saved file
            // and the toast are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(bytes, Files.readAllBytes(arrived.toPath()));
            // The toast names the file in brackets, then adds the accepted-share text.
            assertEquals("[ a.mp4 ]" + app.getString(R.string.file_share_accept_ok_tip),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // A delay of 0 stops the server at once, even if the checks failed.
            server.stop(0);
        }
    }
}
