/*
 * Captures the screen into an H.264 encoder and streams each encoded packet over a Netty client to
 * a mirroring server. startScreenCapture connects first, then builds the encoder, whose input
 * surface becomes the target of a virtual display. If no MediaProjection is at hand it asks the
 * user, and doActivityResult finishes the setup. A daemon thread drains the encoder through
 * offerEncoder while the volatile stop flag is false, and sends each packet as MuxerData type 1.
 * stopScreenCapture tears everything down and drops the singleton, while stopScreen halts capture
 * but keeps the connection.
 */
package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;

public class VideoRecordUtil {
    private ByteBuffer[] outputBuffers;
    private BufferedOutputStream outputStream;
    private MediaCodec mediaCodec;
    private VirtualDisplay display;
    /**
     * getInstance builds this with the first activity passed and ignores later activities until
     * stopScreenCapture clears it.
     */
    private static VideoRecordUtil singleProjection;
    private static final String TAG = "==VirtualDisplayPicHandleH264==";
    /**
     * Volatile because the calling thread sets it and the capture thread polls it; it stays true
     * until startScreenCapture runs.
     */
    private volatile boolean stop = true;
    /** Intent of recording of screen. */
    private Intent mIntent;
    /** Result code of activity for recording of screen. */
    private int mresultCode;
    public int sW;
    public int sH;
    /**
     * Size used for both the encoder and the virtual display; the default 1280x720 matches the
     * fixed size of the decoder in HelloServerHandler.
     */
    private int eW = 1280;
    private int eH = 720;

    private Surface mSurface;

    /**
     * Bit rate in bits per second, 2 * 1024 * 1024 = 2097152 by default. kfr is frames per second
     * and kifi the key frame interval in seconds.
     */
    private int kbr = 2*1024 * 1024;
    private int kfr = 30;
    private int kifi = 1;
    private boolean log = false;

    private boolean pause = false;

    @SuppressWarnings("static-access")
    private VideoRecordUtil(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        this.sW = dm.widthPixels;// 当前屏幕的高宽度
        this.sH = dm.heightPixels;
        this.screenDensity = dm.densityDpi;
        mactivity = activity;
        this.manager = (MediaProjectionManager) activity.getSystemService(
                activity.MEDIA_PROJECTION_SERVICE);

    }

    /**
     * Takes effect only if called before startScreenCapture, because AvcEncoder reads these fields
     * when it builds the encoder.
     */
    public void setEncoderConfig(int kbr, int kfr, int kifi, boolean log, int eW, int eH) {
        this.kbr = kbr;
        this.kfr = kfr;
        this.kifi = kifi;
        this.log = log;
        this.eW = eW;
        this.eH = eH;
    }

    public static VideoRecordUtil getInstance(Activity activity) {
        if (singleProjection == null)
            singleProjection = new VideoRecordUtil(activity);
        return singleProjection;
    }

    public void setmIntent(Intent mIntent) {
        this.mIntent = mIntent;
    }

    public void setMresultCode(int mresultCode) {
        this.mresultCode = mresultCode;
    }




    public void setUpVirtualDisplay(MediaProjection proje) {
        this.projection = proje;
        System.out.println("-------" + this.projection + "----stop:" + stop);
        // mSurface must already exist, so AvcEncoder has to run first; the display then draws the
        // mirrored screen straight into the encoder at eW x eH.
        display = this.projection.createVirtualDisplay("screen-mirror",
                eW, eH, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface, null, null);
        // The loop checks only the stop flag, so it ends after the offerEncoder call in progress
        // returns once stop is set.
        scaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop) {
                    offerEncoder();
                }
            }
        });
        scaptureThread.setDaemon(true);
        scaptureThread.start();

    }

    private MediaCodec.BufferInfo bufferInfo;
    private MediaProjection projection;
    private static final int PERMISSION_CODE = 1;
    private Thread scaptureThread;
    private int screenDensity;
    private MediaProjectionManager manager;
    private Activity mactivity;

    public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";

    private Channel ch;
    private EventLoopGroup group;

    public void AvcEncoder(int videoWidth, int videoHeight) {
        try {
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kbr);
            //帧率
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, kfr);
            // With COLOR_FormatSurface and createInputSurface, frames arrive through the surface,
            // so this class never queues input buffers.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, kifi);
            // The encoder repeats the last frame when no new one arrives within 40 microseconds,
            // the key's unit, so a still screen still yields packets.
            mediaFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 40);

            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            //get a Surface we can draw into
            mSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
            outputBuffers = mediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            Log.e(TAG, "*****init encoder :" + kbr + "--" + kfr + "---" + kifi + "--" + "w*h" + videoWidth + "*" + videoHeight + "************");
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public void createH264File() {
        // Opens video_encoded.h264 at the root of external storage; only stopScreenCapture closes
        // this stream.
        File dir = android.os.Environment.getExternalStorageDirectory();
        File file = new File(dir, "video_encoded.h264");
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            Log.i("AvcEncoder", "outputStream initialized");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Intent getmIntent() {
        return mIntent;
    }

    public int getMresultCode() {
        return mresultCode;
    }

    private ByteBuffer outputBuffer;
    private int outputBufferIndex;

    public void offerEncoder() {
        try {
            // Waits up to 1600 microseconds for the first packet, then drains the rest without
            // waiting; negative indexes such as try-again or format changes end the loop.
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1600);
            while (outputBufferIndex >= 0) {
                outputBuffer = outputBuffers[outputBufferIndex];

                // While paused, packets are still dequeued and released but are discarded, so the
                // encoder keeps running. Each packet that is sent carries the wall-clock time in
                // milliseconds.
                if (!pause) {
                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);
                    MuxerData muxerData = new MuxerData(1, outData, System.currentTimeMillis());
                    if (ch != null) {
                        ch.writeAndFlush(muxerData);
                    }
                    //debug时间
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    String strTime = sdf.format(System.currentTimeMillis());
                    System.out.println(strTime);

                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

            }

        } catch (Throwable t) {
            // Errors are printed and swallowed, so the capture loop keeps calling until stop is
            // set.
            t.printStackTrace();
        }
    }

    public void startScreenCapture(String hostname) {

        initNettyClient(hostname);

        AvcEncoder(eW, eH);
        stop = false;
        // A projection is found in one of three ways: reuse the current one, rebuild one from a
        // saved result code and intent, or ask the user, in which case capture starts in
        // doActivityResult.
        if (projection != null) {
            setUpVirtualDisplay(projection);
        } else if (mresultCode != 0 && getmIntent() != null) {
            projection = manager.getMediaProjection(
                    mresultCode, mIntent);
            setUpVirtualDisplay(projection);
        } else {
            Intent captureIntent = manager.createScreenCaptureIntent();
            mactivity.startActivityForResult(captureIntent,
                    PERMISSION_CODE);
        }
    }

    public int doActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is stored even when the request fails. The method returns -1 for another
        // request code, -2 for a denial and 0 once capture is running.
        mresultCode = resultCode;
        if (requestCode != PERMISSION_CODE) {
            stop = true;
            stopScreenCapture();
            return -1;
        }

        if (resultCode != Activity.RESULT_OK) {
            stop = true;
            stopScreenCapture();
            return -2;
        }

        projection = manager.getMediaProjection(resultCode, data);
        setUpVirtualDisplay(projection);
        stop = false;
        return 0;
    }


    /**
     * Releases the display, projection, thread, codec and file in turn, then sends "stop" over the
     * channel and shuts down the event loop group.
     */
    public void stopScreenCapture() {
        Log.e(TAG, "******************停止video**********");
        if (display != null) {
            display.release();
        }
        stop = true;
        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (scaptureThread != null) {
            scaptureThread.interrupt();
        }
        try {
            if (null != mediaCodec) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (outputStream != null) outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the singleton makes the next getInstance build a new object with default
        // encoder settings.
        singleProjection = null;
        if (ch != null) {
            ch.writeAndFlush("stop");
        }
        if (group != null){
            group.shutdownGracefully();
        }
    }


    /**
     * Runs the same capture teardown as stopScreenCapture, but keeps the channel, event loop
     * group, file and singleton.
     */
    public void stopScreen() {

        if (display != null) {
            display.release();
        }
        stop = true;
        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (scaptureThread != null) {
            scaptureThread.interrupt();
        }
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only gates sending in offerEncoder; the encoder and the virtual display keep running.
     */
    public void pauseScreenDisplay(boolean pause) {
        this.pause = pause;
    }

    public void initNettyClient(String hostname){
        // A group kept by stopScreen or left by a failed connect goes before a new one is made.
        if (group != null) group.shutdownGracefully();
        group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new HelloClientInitializer());

            // Start the connection attempt.
            ch = b.connect(hostname, BackNettyService.PORT).sync().channel();
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post("sink");
        }
    }


}
