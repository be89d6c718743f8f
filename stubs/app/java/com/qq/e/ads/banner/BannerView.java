// Stand-in for the ad SDK (com.qq.e), which can't be had: only the members the app calls.
// It serves a placeholder ad (a solid box with the word "AD") from no network, answering on the
// main thread.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerView extends TextView {
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        // BANNER is 50 dp high and as wide as its container
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * activity.getResources().getDisplayMetrics().density)));
        setGravity(Gravity.CENTER);
    }

    /**
     * The placeholder never changes, so there is nothing to reload.
     */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.LTGRAY);
                setTextColor(Color.DKGRAY);
                setText("AD");
                if (listener != null) {
                    listener.onADReceiv();
                }
            }
        });
    }
}
