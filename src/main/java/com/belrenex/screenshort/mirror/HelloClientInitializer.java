package com.belrenex.screenshort.mirror;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import org.greenrobot.eventbus.EventBus;

/**
 * Pipeline of the mirror source (VideoRecordUtilHA2, VideoRecordUtil): MuxerData frames and the
 * "stop" string go out as serialized objects, the sink's replies come back as strings.
 */
public class HelloClientInitializer extends ChannelInitializer<SocketChannel> {

    static final String RECEIVED = "Received your message !";

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("encoder", new ObjectEncoder());
        pipeline.addLast("decoder", new ObjectDecoder(ClassResolvers.cacheDisabled(getClass().getClassLoader())));
        pipeline.addLast("handler", new HelloClientHandler());
    }

    /**
     * Each "Received your message !<timestamp>" carries the send time of the last frame the sink
     * got; the delay is posted as "minus#<ms>" for ClientStartActivity.
     */
    static class HelloClientHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
            System.out.println("Server say : " + msg);
            if (msg.startsWith(RECEIVED)) {
                long timestamp = Long.parseLong(msg.substring(RECEIVED.length()).trim());
                EventBus.getDefault().post("minus#" + (System.currentTimeMillis() - timestamp));
            }
        }
    }
}
