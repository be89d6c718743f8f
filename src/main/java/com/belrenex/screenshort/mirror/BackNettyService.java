package com.belrenex.screenshort.mirror;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Mirror sink in the background: a Netty server on port 7878 whose connections go to
 * HelloServerHandler, and device discovery on UDP 7879 (this device's name sent every 3 s to the
 * "broadcast_address" setting; every name heard is sent on as "refresh.device.broadcast.info").
 */
public class BackNettyService extends Service {

    public static final int PORT = 7878;
    public static final int DISCOVERY_PORT = 7879;

    // boss: accepts and discovery; worker: the mirror connections, whose handler may block
    private EventLoopGroup bossGroup, workerGroup;
    private Channel serverChannel, udpChannel;
    private final ArrayList<HashMap<String, Object>> deviceList = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // onCreate runs once per service, so repeated startService calls start nothing twice.
    @Override
    public void onCreate() {
        super.onCreate();
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast("encoder", new ObjectEncoder());
                            ch.pipeline().addLast("decoder", new ObjectDecoder(ClassResolvers.cacheDisabled(getClass().getClassLoader())));
                            ch.pipeline().addLast("handler", new HelloServerHandler(HelloServerHandler.surface, BackNettyService.this));
                        }
                    });
            serverChannel = serverBootstrap.bind(PORT).sync().channel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startDiscovery();
    }

    private void startDiscovery() {
        final String broadcastAddress = getSharedPreferences("netty_config", Context.MODE_PRIVATE)
                .getString("broadcast_address", "255.255.255.255");
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(bossGroup)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
                            onDeviceFound(packet.content().toString(CharsetUtil.UTF_8),
                                    packet.sender().getAddress().getHostAddress());
                        }
                    });
            udpChannel = bootstrap.bind(DISCOVERY_PORT).sync().channel();
            udpChannel.eventLoop().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    udpChannel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(Build.MODEL, CharsetUtil.UTF_8),
                            new InetSocketAddress(broadcastAddress, DISCOVERY_PORT)));
                }
            }, 0, 3, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs on the discovery event loop only; the receivers get a copy of the list.
    private void onDeviceFound(String name, String address) {
        HashMap<String, Object> device = new HashMap<>();
        device.put("name", name);
        device.put("address", address);
        int i = 0;
        while (i < deviceList.size() && !address.equals(deviceList.get(i).get("address"))) {
            i++;
        }
        if (i < deviceList.size()) {
            deviceList.set(i, device);
        } else {
            deviceList.add(device);
        }
        Intent intent = new Intent("refresh.device.broadcast.info");
        intent.putExtra("deviceList", new ArrayList<>(deviceList));
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The listening channels are closed before returning, so the ports are free at once.
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (udpChannel != null) {
            udpChannel.close().syncUninterruptibly();
        }
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        super.onDestroy();
    }
}
