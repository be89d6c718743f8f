package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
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

/**
 * Singleton that mirrors the screen as H.264 over a Netty channel. A MediaProjection feeds a
 * virtual display, EGLRender draws that into the encoder's input surface, and a daemon thread
 * drains encoded frames to the channel.
 */
public class VideoRecordUtilHA2 {
    private static final String TAG = "==VideoRecordUtilHA2==";
    private MediaProjectionManager manager;
    private VirtualDisplay display;
    private Activity mactivity;

    private MediaCodec mediaCodec;
    private MediaProjection projection;
    private MediaCodec.BufferInfo bufferInfo;
    private BufferedOutputStream outputStream;

    private Surface mSurface;
    private Surface mstSurface;
    private Thread scaptureThread;


    private int outputBufferIndex;
    private ByteBuffer outputBuffer;
    private ByteBuffer[] outputBuffers;
    private int screenDensity;

    private static final int PERMISSION_CODE = 1;
    private volatile boolean stop = true;

    public int sW, sH;
    /**
     * Encoder defaults: 1280x720 at 30 fps with a keyframe every second. kbr is replaced from the
     * "record" preferences each time AvcEncoder runs.
     */
    private int eW = 1280, eH = 720, kbr = 1024 * 1024, kfr = 30, kifi = 1;
    private boolean log = false;

    private boolean pause = false;

    private Intent mIntent;
    private int mresultCode;

    private Channel ch;
    private EventLoopGroup group;

    private static VideoRecordUtilHA2 singleProjection;

    private SharedPreferences sp;


    /**
     * The activity is used only when the instance is first built. Later calls return the same
     * object whatever activity is passed.
     */
    public static VideoRecordUtilHA2 getInstance(Activity activity){
        if(singleProjection == null){
            singleProjection = new VideoRecordUtilHA2(activity);
        }
        return singleProjection;
    }

    /**
     * Returns null before the first getInstance(activity) call and after stopScreenCapture clears
     * the instance.
     */
    public static VideoRecordUtilHA2 getInstance(){
        return singleProjection;
    }

    private VideoRecordUtilHA2(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        Point point = new Point();
        // getRealSize gives the full panel size, including system bars, not just the app window.
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        sW = point.x;
        sH = point.y;
        screenDensity = displayMetrics.densityDpi;
        mactivity = activity;
        manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        sp = activity.getSharedPreferences("record", Context.MODE_PRIVATE);
    }

    /**
     * AvcEncoder recomputes kbr from preferences, so the kbr set here is replaced the next time an
     * encoder is created.
     */
    public void setEncoderConfig(int kbr, int kfr, int kifi, boolean log, int eW, int eH) {
        this.kbr = kbr;
        this.kfr = kfr;
        this.kifi = kifi;
        this.log = log;
        this.eW = eW;
        this.eH = eH;
    }

    /**
     * Must run before setUpVirtualDisplay, which reads eglRender.getDecodeSurface().
     */
    public void AvcEncoder(int width, int height) {
        try {
            // The stored quality divides a 4194304 bps base: 1 keeps 4194304; 2 gives 2097152; 4,
            // the default that ClientStartActivity shows as 标清, gives 1048576.
            kbr = 4194304/sp.getInt("mirror_quality",4);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, kbr);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, kfr);
            // Surface colour format is needed because frames come through createInputSurface
            // rather than queued byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, kifi);
            // With surface input, the encoder repeats the last frame when no new one arrives
            // within this delay, so a still screen keeps producing output.
            format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 40);

            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface can only be created after configure and before start.
            mSurface = mediaCodec.createInputSurface();

            // EGLRender draws into the encoder's surface at eW x eH. Callers pass eW,eH as width
            // and height, so both sizes match.
            eglRender = new EGLRender(mSurface, eW, eH, 30);

            eglRender.setCallBack(new EGLRender.onFrameCallBack() {
                @Override
                public void onCutScreen(Bitmap bitmap) {

                }

                @Override
                public void onUpdate() {

                }
            });

            mediaCodec.start();
            // Indices from dequeueOutputBuffer are looked up in this array, so it must be fetched
            // after start.
            outputBuffers = mediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            Log.e(TAG,"*****init encoder :" + kbr + "--" +kfr + "---" +kifi+"--w*h" +width+"*"+ height+ "************");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void createH264File() {
        File videoFile = new File(Environment.getExternalStorageDirectory(), "video_encoded.h264");
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(videoFile));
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

    EGLRender eglRender;

    /**
     * One pass waits up to 1600 µs for the first encoded buffer, then drains the rest without
     * waiting.
     */
    public void offerEncoder() {
        try {
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1600);
            while (outputBufferIndex >= 0) {
                outputBuffer = outputBuffers[outputBufferIndex];
                // While paused, buffers are still released, so the encoder keeps running and the
                // paused data is dropped.
                if(!pause){
                    byte[] data = new byte[bufferInfo.size];
                    outputBuffer.get(data);
                    // Type 1 marks video; the audio path sends type 0.
                    MuxerData muxerData = new MuxerData(1, data,
                            System.currentTimeMillis(),eglRender.getFrameRate());
                    if(ch!=null){
                        ch.writeAndFlush(muxerData);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS" );
                    String dataString = sdf.format(System.currentTimeMillis());
                    System.out.println(dataString);

                }
                // Every dequeued buffer must go back to the codec, or it runs out of output
                // buffers and stops producing.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setmIntent(Intent mIntent) {
        this.mIntent = mIntent;
    }

    public void setMresultCode(int mresultCode) {
        this.mresultCode = mresultCode;
    }

    public void setUpVirtualDisplay(MediaProjection mediaProjection) {
        this.projection = mediaProjection;
        System.out.println("-------"+projection+"----stop:"+stop);
        // The virtual display mirrors into EGLRender's decode surface at the encoder size, not the
        // panel size sW x sH.
        display = projection.createVirtualDisplay("screen-mirror",
                eW, eH, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                eglRender.getDecodeSurface(), null, null);

        // Drains the encoder until stop is set. The loop checks only the flag, so the interrupt in
        // the stop methods does not end it by itself.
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

        // eglRender.start runs on its own daemon thread so this method returns straight away.
        eglRenderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                eglRender.start();
            }
        });
        eglRenderThread.setDaemon(true);
        eglRenderThread.start();
    }
    private Thread eglRenderThread;
    /**
     * Connects first, then builds the encoder. The projection then comes from one of three places:
     * the kept projection, the stored permission result, or a new permission request finished in
     * doActivityResult.
     */
    public void startScreenCapture(String ip) {
        initNettyClient(ip);
        //创建编码器
        AvcEncoder(eW,eH);

        // Cleared before setUpVirtualDisplay, because the drain thread it starts loops only while
        // stop is false.
        stop = false;
        if(projection!=null){
            setUpVirtualDisplay(projection);
        }else{
            // 0 is the unset default and also Activity.RESULT_CANCELED.
            if(mresultCode != 0 && mIntent!=null){
                projection = manager.getMediaProjection(mresultCode, mIntent);
                setUpVirtualDisplay(projection);
            }else{
                Intent captureIntent = manager.createScreenCaptureIntent();
                mactivity.startActivityForResult(captureIntent, PERMISSION_CODE);
            }
        }
    }

    /**
     * ro 0 selects portrait 720x1280; any other value selects landscape 1280x720.
     */
    public void resetScreenCapture(int ro){
        if(ro == 0){
            eW = 720;
            eH = 1280;
        }else{
            eW = 1280;
            eH = 720;
        }
        Log.i(TAG, "reset release ...");
        if (display != null) display.release();
        stop = true;
        if(scaptureThread!=null){
            scaptureThread.interrupt();
            // The old drain thread ends before the encoder is rebuilt, so it never runs on the new one.
            try {
                scaptureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(eglRenderThread!=null){
            eglRender.stop();
            eglRenderThread.interrupt();
        }
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mSurface != null) mSurface.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "reset start。。。。。");
        // The encoder is rebuilt at the new size. The display is recreated only if a projection is
        // still held.
        AvcEncoder(eW,eH);
        stop = false;
        if(projection!=null){
            setUpVirtualDisplay(projection);
        }

    }

    /**
     * Returns -1 for a different request code, -2 if the user refused, and 0 once capture is
     * running. The result code is stored even on failure.
     */
    public int doActivityResult(int requestCode, int resultCode, Intent intent) {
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
        projection = manager.getMediaProjection(resultCode, intent);
        setUpVirtualDisplay(projection);
        stop = false;
        return 0;

    }

    public void stopScreenCapture() {
        Log.e(TAG,"******************停止video**********");
        if (display != null) display.release();
        stop = true;
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if(scaptureThread!=null){
            scaptureThread.interrupt();
        }
        if(eglRenderThread!=null){
            eglRender.stop();
            eglRenderThread.interrupt();
        }


        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (outputStream != null) outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the instance makes the next getInstance(activity) build a fresh one.
        singleProjection = null;
        if(ch!=null){
            VoiceRecordAndPlayUtil.getInstance().stopRecord();
            // Tells the peer to stop before the event loop group is shut down.
            ch.writeAndFlush("stop");
        }
        if(group != null){
            group.shutdownGracefully();
        }
    }

    public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";

    //完全停止的本次屏幕录制获取资源
    public void stopScreen() {
        if (display != null) display.release();
        stop = true;
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if(scaptureThread!=null){
            scaptureThread.interrupt();
        }
        if(eglRenderThread!=null){
            eglRender.stop();
            eglRenderThread.interrupt();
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

    public void pauseScreenDisplay(boolean pause){
        this.pause = pause;
    }

    /**
     * Does nothing until AvcEncoder has created eglRender.
     */
    public void setFps(int fps){
        if(eglRender != null){
            eglRender.initFPs(fps);
        }
    }

    //初始化Netty Client
    public void initNettyClient(String ip){
        //配置客户端线程池
        group = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            //配置客户端IO模型
            bootstrap.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new HelloClientInitializer());
            //通过connect方法连接到服务端
            ch = bootstrap.connect(ip, BackNettyService.PORT).sync().channel();
            VoiceRecordAndPlayUtil.getInstance().startRecordAACVoice(ch);

        }catch (Exception e){
            e.printStackTrace();
            EventBus.getDefault().post("sink");
        }


    }

}
