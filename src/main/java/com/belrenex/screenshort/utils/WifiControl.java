/*
 * Lazily created singleton around the system WifiManager, fetched through the application context.
 * It reports whether Wi-Fi is on and reads the hotspot state through a method found by reflection.
 * It also holds a WifiInfo snapshot taken at creation, which only updateNewestScanInfo renews.
 */
package com.belrenex.screenshort.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * wifi 与热点状态
 */
public class WifiControl {
    private static WifiControl wifiControl;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    private WifiControl(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * Synchronized so racing first calls build one instance; the context passed on later calls is
     * ignored.
     */
    public static synchronized WifiControl getInstance(Context context) {
        if (wifiControl == null) {
            wifiControl = new WifiControl(context);
        }
        return wifiControl;
    }

    public boolean checkWifiEnable() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * 热点状态，13 为已开启；取不到时返回 -1
     */
    public int getWifiHotspotStatue() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            return (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void updateNewestScanInfo() {
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * Returns the snapshot from creation or from the last updateNewestScanInfo, not a live
     * reading.
     */
    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }
}
