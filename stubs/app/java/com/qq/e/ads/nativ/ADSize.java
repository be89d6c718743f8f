// Stand-in for the ad SDK (com.qq.e), which can't be had: only the members the app calls.
package com.qq.e.ads.nativ;

/**
 * Width and height of a native ad, in dp.
 */
public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
