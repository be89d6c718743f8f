package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sink screen: HelloServerHandler decodes onto this screen's surface once it exists, the frame
 * rate of the stream is shown, and "exit" from the handler closes it.
 */
public class ServerShowActivity extends Activity {

    private TextView fpsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netty_server_show);
        fpsText = (TextView) findViewById(R.id.serverFpsText);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.serverSurfaceView);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // HelloServerHandler.channelActive waits on lockObject for this surface.
                synchronized (HelloServerHandler.lockObject) {
                    HelloServerHandler.surface = holder.getSurface();
                    HelloServerHandler.lockObject.notifyAll();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String msg) {
        if ("exit".equals(msg)) {
            finish();
        } else if (msg.endsWith(" fps")) {
            fpsText.setText(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
