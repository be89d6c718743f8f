/*
 * Plays a muted, looping demo video from a remote source on a SurfaceView. Nothing plays until the
 * surface exists: surfaceCreated stores the holder and calls initLocalMediaPlayer. That method
 * reuses one MediaPlayer, prepares it asynchronously and starts it once it is prepared. onPause
 * only pauses the player, and onDestroy stops and releases it.
 */
package com.belrenex.screenshort.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.utils.CommonUtils;

import java.io.IOException;

public class DemoShowActivity extends BaseActivity implements SurfaceHolder.Callback {
    String type;
    private SurfaceView demoVideoSurfaceView;

    private SurfaceHolder localHolder;
    private MediaPlayer localMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_show_layout);
        type = getIntent().getStringExtra("type");
        demoVideoSurfaceView = (SurfaceView) findViewById(R.id.demoVideoSurfaceView);
        demoVideoSurfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.setTitle(this, this.getString(R.string.mirror_title), View.VISIBLE, View.GONE, getSharedPreferences("record", MODE_PRIVATE));

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
            localMediaPlayer.pause();
        }
    }

    /**
     * The same MediaPlayer is reused across calls. A playing instance is stopped and then reset to
     * the idle state, which setDataSource requires, before the new source is set. Any exception is
     * only printed, which leaves the player in whatever state it had reached.
     */
    public void initLocalMediaPlayer(String path) {
        if (localMediaPlayer == null) {
            localMediaPlayer = new MediaPlayer();
        }
        System.out.println("*************initLocalMediaPlayer********************" + localHolder);
        try {
            //设置需要播放的视频
            if (localMediaPlayer.isPlaying()) {
                localMediaPlayer.stop();
            }
            localMediaPlayer.reset();
            localMediaPlayer.setDataSource(path);
            localMediaPlayer.setVolume(0, 0);
            //把视频画面输出到surfaceView
            localMediaPlayer.setDisplay(localHolder);
            localMediaPlayer.setLooping(true);
            // Preparation finishes asynchronously, so start is called from the onPrepared listener
            // instead of here.
            localMediaPlayer.prepareAsync();
            //准备完成后开始播放视频
            localMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer m) {
                    Log.i("BaseActivity", "onPrepared---------");
                    m.start();
                }
            });
            localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("BaseActivity", "本地播放...");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before initLocalMediaPlayer runs because setDisplay reads this
        // field. Either branch below passes the same remote source.
        localHolder = holder;
        if ("mirror".equals(type)) {
            this.initLocalMediaPlayer("http://demo-server.example:65525/MapDemoServer/ppshow/mirror.mp4");
        } else {
            this.initLocalMediaPlayer("http://demo-server.example:65525/MapDemoServer/ppshow/mirror.mp4");
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling release frees the player's native resources. Setting the field to null
        // afterwards keeps later null checks from touching the released instance.
        if (localMediaPlayer != null) {
            try {
                if (localMediaPlayer.isPlaying()) {
                    localMediaPlayer.stop();
                }
                localMediaPlayer.release();
                localMediaPlayer = null;
            } catch (Exception err) {
                err.printStackTrace();
                Log.e("BaseActivity", "release mediaplayer error..." + err.getMessage());
            }
        }
    }


}
