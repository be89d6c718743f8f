package com.belrenex.screenshort.mirror;

import java.io.Serializable;

/**
 * One frame on the mirror stream. Type 1 is video, 0 audio. Serializable, because both ends carry
 * it with Netty's ObjectEncoder/ObjectDecoder.
 */
public class MuxerData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;
    private byte[] data;
    //发送时间,毫秒
    private long timestamp;
    private int frameRate;

    public MuxerData(int type, byte[] data, long timestamp) {
        this(type, data, timestamp, 0);
    }

    public MuxerData(int type, byte[] data, long timestamp, int frameRate) {
        this.type = type;
        this.data = data;
        this.timestamp = timestamp;
        this.frameRate = frameRate;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
