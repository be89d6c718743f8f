package com.belrenex.screenshort.mirror;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import io.netty.channel.Channel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Singleton that records microphone PCM, encodes it to AAC with ADTS headers for the Netty
 * channel, and can decode a file through an extractor to an AudioTrack.
 */
public class VoiceRecordAndPlayUtil {
    public static final int KEY_CHANNEL_COUNT = 0;
    private MediaExtractor extractor;
    private MediaCodec mDecoder;
    private MediaCodec mEnc;
    private AudioTrack player;
    private int minBufferSize;
    private long time;
    private Channel ch;
    FileOutputStream aacos;

    AudioRecord mRecord = null;
    volatile boolean mReqStop = false;
    private Thread recordThread;
    private static final String TAG = "VoiceRecordAndPlayUtil";
    private final int kSampleRate = 44100;
    private final int kChannelMode = AudioFormat.CHANNEL_IN_STEREO;
    private final int kEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final int KEY_SAMPLE_RATE = 0;

    //音频编码基础参数
    private String mime="audio/mp4a-latm";
    private int rate = 32000;
    private int sampleRate = 44100;
    /**
     * Sample rate and channel count must agree with freqIdx and chanCfg in addADTStoPacket. If
     * they change, the header must change too.
     */
    private int channelCount =2 ;

    private int audioBufSize;


    //单例模式
    private static VoiceRecordAndPlayUtil instance;

    public static VoiceRecordAndPlayUtil getInstance(){
        if(instance == null){
            instance = new VoiceRecordAndPlayUtil();
        }
        return instance;
    }
    private VoiceRecordAndPlayUtil(){
        init();
    }

    //初始化音频的基本设置
    private void init(){
        //录音
        minBufferSize =  AudioRecord.getMinBufferSize(kSampleRate, kChannelMode, kEncodeFormat);
        // The record buffer is twice the minimum, and each read asks for that same size.
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, kSampleRate, kChannelMode, kEncodeFormat,minBufferSize*2);

        //放音
        audioBufSize = AudioTrack.getMinBufferSize(kSampleRate, kChannelMode, kEncodeFormat);
        player = new AudioTrack(AudioManager.STREAM_MUSIC, kSampleRate, kChannelMode,kEncodeFormat, audioBufSize, AudioTrack.MODE_STREAM);
    }

    //关闭本次录音
    public void stopRecord(){
        Log.e(TAG,"******************停止voice**********");
        mReqStop = true;
        // Waits for the recording thread to end its pass, then frees the microphone and the encoder.
        if (recordThread != null) {
            try {
                recordThread.join();
                mRecord.stop();
                mEnc.stop();
                mEnc.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
    }

    public void startRecordAACVoice(Channel chs){
        // A session still running ends first, so its thread and encoder do not outlive it.
        if (recordThread != null) stopRecord();
        ch = chs;
        mReqStop = false;

        try {
            mRecord.startRecording();
            //创建并初始化MediaFormat
            MediaFormat encodeFormat = MediaFormat.createAudioFormat(mime,sampleRate, channelCount);
            encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, rate);

            //创建AAC编码器,并设置为编码器
            mEnc = MediaCodec.createEncoderByType(mime);
            mEnc.configure(encodeFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEnc.start();

            //开一个线程,底层会阻塞，一直录制，获取aac数据
            recordThread = new Thread(new Runnable(){

                @Override
                public void run() {
                    while (!mReqStop) {
                        encodeAACData();
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            recordThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void encodeAACData() {
        int inputBufferIndex = -1;
        int outputBufferIndex = -1;
        try {
            // -1 blocks until the encoder has a free input buffer.
            inputBufferIndex = mEnc.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mEnc.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                long now = System.currentTimeMillis();
                System.out.println("333--"+(now-time));
                int mPCMLen = mRecord.read(inputBuffer, minBufferSize*2);
                if (mPCMLen > 0) {
                    // The timestamp is in microseconds, as MediaCodec expects. Reads that return 0
                    // or an error go back empty, so the encoder keeps the buffer.
                    mEnc.queueInputBuffer(inputBufferIndex, 0, mPCMLen,System.nanoTime()/1000, 0);
                } else {
                    mEnc.queueInputBuffer(inputBufferIndex, 0, 0, System.nanoTime()/1000, 0);
                }
                time = now;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            do {
                outputBufferIndex = mEnc.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex >= 0) {
                    // The codec config carries no audio (the peer sets its own csd-0), so it is not sent.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mEnc.releaseOutputBuffer(outputBufferIndex, false);
                        continue;
                    }
                    ByteBuffer outputBuffer = mEnc.getOutputBuffer(outputBufferIndex);
                    outputBuffer.position(bufferInfo.offset);

                    // Seven bytes are reserved in front of the payload for the ADTS header, so
                    // packetLen includes the header. A 364-byte frame gives 371.
                    byte[] packet = new byte[bufferInfo.size+7];
                    outputBuffer.get(packet, 7, bufferInfo.size);
                    //给数据加一个ADTS头
                    addADTStoPacket(packet,packet.length);

                    MuxerData muxerData = new MuxerData(0, packet,System.currentTimeMillis());

                    ch.writeAndFlush(muxerData);
                    if (bufferInfo.size != 0)
                        Log.e("angcyo-->", "添加音频数据 " + bufferInfo.size);

                    mEnc.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat newFormat = mEnc.getOutputFormat();
                }
            } while (outputBufferIndex >= 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the 13-bit frame length across bytes 3 to 5. For 371: byte 3 gets 371>>11 = 0, byte 4
     * gets (371&0x7FF)>>3 = 46, and byte 5 gets ((371&7)<<5)+0x1F = 127.
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile=2;      //AAC LC表示低复杂度的编码类型
        int freqIdx=4;      //44.1KHz
        int chanCfg=2;      //CPE

        //填充ADTS数据
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF9;
        packet[2] = (byte)(((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
        packet[3] = (byte)(((chanCfg&3)<<6) + (packetLen>>11));
        packet[4] = (byte)((packetLen&0x7FF) >> 3);
        packet[5] = (byte)(((packetLen&7)<<5) + 0x1F);
        packet[6] = (byte)0xFC;
    }
    /**
     * Expects mDecoder and extractor to be set up already. It feeds samples until the extractor
     * returns a negative size, then sends end of stream and drains until the output end-of-stream
     * flag arrives.
     */
    public void decodeAACData(){
        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;

        codecInputBuffers  = mDecoder.getInputBuffers();
        codecOutputBuffers = mDecoder.getOutputBuffers();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean isInput = true;
        // A streaming track plays only after play(); else its writes block once its buffer is full.
        player.play();
        try {
            while (true) {
                if (isInput) {
                    int inputIndex = mDecoder.dequeueInputBuffer(5000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            Log.i(TAG, "saw input EOS.");
                            isInput = false;
                            mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();
                            mDecoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = mDecoder.dequeueOutputBuffer(info, 5000);
                if (outputIndex >= 0) {
                    // Codec config buffers carry no audio, so they are released without playing.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.i(TAG, "audio encoder: codec config buffer");
                        mDecoder.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }

                    if (info.size != 0) {
                        ByteBuffer outBuf = codecOutputBuffers[outputIndex];
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);

                        byte[] data = new byte[info.size];
                        outBuf.get(data);

                        player.write(data, 0, info.size);
                    }

                    mDecoder.releaseOutputBuffer(outputIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "saw output EOS.");
                        break;
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Old indices are invalid after this change, so the array must be fetched
                    // again.
                    codecOutputBuffers = mDecoder.getOutputBuffers();
                    Log.i(TAG, "output buffers have changed.");
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = mDecoder.getOutputFormat();
                    Log.i(TAG, "output format has changed to " + oformat);
                }
            }
        }finally {
            player.stop();
            mDecoder.release();
            extractor.release();
        }
    }

}
