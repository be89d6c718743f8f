/*
 * Receives a screen-mirroring stream over a Netty channel and plays it, decoding H.264 video onto
 * a shared Surface and AAC audio into an AudioTrack. When a client connects, channelActive starts
 * ServerShowActivity and waits on lockObject. It then builds the video decoder, and the audio
 * decoder and player only if the static voice flag is set. channelRead sends each MuxerData to
 * onFrame or onVoiceFrame by its type, and a "stop" string stops and releases the codecs. Each
 * message handled by channelRead is answered with an acknowledgement that carries the last
 * MuxerData timestamp.
 */
package com.belrenex.screenshort.mirror;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class HelloServerHandler extends SimpleChannelInboundHandler<String> {

    private static final String TAG = "HelloServerHandler";

    MediaCodec mediaCodec;

    /**
     * Static, so whichever surface the most recent constructor received is the one initDecoder
     * hands to every handler's video decoder.
     */
    protected static Surface surface;

    /**
     * Frames queued since the last "stop"; onFrame turns it into presentation timestamps at 30
     * fps.
     */
    private int mCount = 0;

    /**
     * Static switch shared by all handlers: when false, no audio decoder or player is built, audio
     * frames are dropped, and "stop" skips releasing them.
     */
    public static boolean voice = true;

    private AudioTrack player;
    private int audioBufSize;
    private MediaCodec mDecoder;

    private long timestamp;

    Context mContext;

    /**
     * Object.wait(10000) releases this monitor, so another thread can enter it and notify;
     * otherwise the wait ends after 10 seconds.
     */
    protected static Object lockObject = new Object();

    public HelloServerHandler(Surface surface, Context context) {
        HelloServerHandler.surface = surface;
        this.mContext = context;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
        System.out.println(ctx.channel().remoteAddress() + " Say : " + msg);
        ctx.writeAndFlush("Received your message !\n");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof MuxerData) {
            System.out.println("接收数据.....");

            MuxerData body = (MuxerData) msg;
            byte[] data = body.getData();
            // Type 1 is a video frame whose sender frame rate is posted on the EventBus as text
            // such as "30 fps"; every other type is handled as audio.
            if (body.getType() == 1) {
                int frameRate = body.getFrameRate();
                EventBus.getDefault().post(frameRate + " fps");
                onFrame(data, 0, data.length, 0);
            } else {
                if (voice)
                    onVoiceFrame(data, 0, data.length, 0);
            }
            timestamp = body.getTimestamp();
        } else if (msg instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) msg;
            System.out.println(buffer.remaining());
            try {
                byte[] fileByteArray = new byte[buffer.remaining()];
                buffer.get(fileByteArray);
                outputStream.write(fileByteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (msg.equals("stop")) {
            System.out.println("exit.......");
            EventBus.getDefault().post("exit");
            mCount = 0;

            // mCount was reset above, so the next session's timestamps start again at zero. The
            // audio objects are released under the same voice flag that channelActive used to
            // create them.
            mediaCodec.stop();
            mediaCodec.release();
            if (voice) {
                player.stop();
                player.release();
                mDecoder.stop();
                mDecoder.release();
            }
        }
        ctx.writeAndFlush("Received your message !" + timestamp + "\n");
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("RamoteAddress : " + ctx.channel().remoteAddress() + " active !");
        synchronized (lockObject) {
            Intent intent = new Intent();
            intent.setClass(mContext, ServerShowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
            System.out.println("等待渲染界面启动...");
            lockObject.wait(10000);
        }
        // initDecoder runs only after the wait returns, by notify or by timeout, so the decoder is
        // configured with whatever surface is set by then.
        initDecoder();
        if (voice) {
            initVoiceDecoder();

        }
        ctx.writeAndFlush("Welcome to " + InetAddress.getLocalHost().getHostName() + " service!\n");
        super.channelActive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        System.out.println("error server!!!!");
        super.exceptionCaught(ctx, cause);
    }

    public void initDecoder() {
        System.out.println("初始化解码器。。。");
        try {
            // The size is fixed at 1280x720, which is the default size VideoRecordUtil encodes.
            // Output is rendered straight to the surface, so decoded frames are never copied into
            // Java arrays.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            mediaCodec = MediaCodec.createDecoderByType("video/avc");

            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.start();
            System.out.println("初始化解码器完成。。。");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("初始化解码器失败。。。");
        }
    }


    BufferedOutputStream outputStream;

    public void onFrame(byte[] buf, int offset, int length, int id) {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

        // A timeout of -1 blocks until an input buffer frees up, so video frames wait rather than
        // being dropped.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer byteBuffer = inputBuffers[inputBufferIndex];
            byteBuffer.clear();
            byteBuffer.put(buf, offset, length);
            // Timestamps assume 30 fps: with mCount at 45 the frame gets 45 * 1000000 / 30 =
            // 1500000 microseconds, or 1.5 s.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * 1000000L / 30, 0);
            mCount++;
        }

        // render every decoded frame that is ready to the surface
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A zero timeout returns at once, and any negative index, including format or buffer
        // change notices, ends the drain until the next frame.
        for (int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0); outputIndex >= 0;
             outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) {
            mediaCodec.releaseOutputBuffer(outputIndex, true);
        }
    }

    public void initVoiceDecoder() {
        // The track uses the smallest buffer allowed for 44.1 kHz stereo 16-bit PCM, which matches
        // the rate and channel count given to the AAC decoder. It starts playing at once and is
        // fed by onVoiceFrame.
        audioBufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        player = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize, AudioTrack.MODE_STREAM);

        player.play();

        String mime = "audio/mp4a-latm";
        try {
            mDecoder = MediaCodec.createDecoderByType(mime);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            // AAC audio specific config
            byte[] data = new byte[]{(byte) 0x11, (byte) 0x90};
            ByteBuffer csd0 = ByteBuffer.wrap(data);
            mediaFormat.setByteBuffer("csd-0", csd0);
            mDecoder.configure(mediaFormat, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDecoder.start();
    }


    public void onVoiceFrame(byte[] buf, int offset, int length, int id) {
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
        try {

            // Unlike onFrame, this waits zero time for an input buffer, so an audio frame is
            // dropped when all buffers are busy. Its presentation time is left at 0.
            int inputBufferId = mDecoder.dequeueInputBuffer(0);
            if (inputBufferId >= 0) {
                ByteBuffer bb = inputBuffers[inputBufferId];
                bb.clear();

                bb.put(buf, offset, length);
                mDecoder.queueInputBuffer(inputBufferId, 0, length, 0, 0);
            }

            // write every decoded PCM block to the audio track
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            for (int outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0); outputBufferIndex >= 0;
                 outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0)) {
                // Each PCM block is copied out by bufferInfo.size and written to the track. The
                // codec buffer is then released without rendering, since output goes to the
                // AudioTrack and not to a surface.
                ByteBuffer buffer = outputBuffers[outputBufferIndex];

                byte[] outData = new byte[bufferInfo.size];
                buffer.get(outData);

                buffer.clear();
                player.write(outData, 0, bufferInfo.size);
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

}
