// Stand-in for the ad SDK (com.qq.e), which can't be had: only the members the app calls.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
