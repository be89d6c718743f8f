/*
 * Shares a file between two devices over Wi-Fi Direct. initDirect obtains the P2P manager and
 * channel, starts a daemon thread that restarts peer discovery every 10 seconds, and registers
 * P2pBroadcast; peer broadcasts feed findDeviceList, which merges peers into devicesList for the
 * adapter. connectDevice records the file to share and requests a connection. Once connected, the
 * group owner listens on 6767 and answers each message with an HTTP URL ending in the shared file
 * name, while a member sends a greeting, listens on 6768 for that URL and fetches it with
 * downloadFile, which reports progress through broadcasts. stopScanDevice tears all of this down
 * and clears the singleton; a separate socket pair on port 9393 carries further URLs.
 */
package com.belrenex.screenshort.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.P2pDeviceListAdapter;
import com.belrenex.screenshort.utils.ShellUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WIFI直连辅助类
 */
public class WifiP2pUtils {
    private final static String TAG = "===WifiP2pUtils===";
    /**
     * Shared by both getInstance overloads; stopScanDevice resets it to null so the next
     * getInstance call builds a fresh instance with new arguments.
     */
    private static WifiP2pUtils singleWifiP2p;
    private Context mContext;
    /**
     * Lets worker threads post Toasts; its looper depends on which constructor ran.
     */
    private Handler mHandler;
    /**
     * One map per peer with keys "name", "address", "status" and "owner"; the adapter shows this
     * list, and connectDevice indexes into it by position.
     */
    private List<Map<String, Object>> devicesList = new ArrayList<>();
    /**
     * Holds "address:status" keys so findDeviceList can skip peers whose status has not changed
     * since the last peer list.
     */
    private List<String> deviceAddr = new ArrayList<>();
    /**
     * Loop condition of the discovery thread; stopScanDevice sets it false and initDirect sets it
     * true again.
     */
    private boolean scanDevice = true;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private LinearLayout scanlayout;
    private P2pDeviceListAdapter p2pAdatpter;
    /**
     * Only the thread from the latest AcceptInfo call is kept, so stopScanDevice interrupts just
     * that one.
     */
    private Thread acceptThread;
    private Thread scanDeviceThread;
    private Thread sendThread;
    //在服务没关掉之前需要再次建立服务器socket会报地址已经被占用的异常,所以在这里申明
    private ServerSocket serverSocket;
    private P2pBroadcast p2pBroadcast;
    /**
     * Both are set by connectDevice; the group owner appends httpdFileName to the URL it sends, so
     * connectDevice must run on the owner before a member's message arrives.
     */
    private String fileParentPath = "";//用于搭建Httpd服务,这个是文件所在的父目录!!
    private String httpdFileName = "";

    /**
     * Adapter and layout stay null here, so this form suits callers that never reach
     * findDeviceList or the disconnect branch of P2pBroadcast, both of which use them.
     */
    public WifiP2pUtils(Context context) {
        this.mContext = context;
        mHandler = new Handler();
    }

    public WifiP2pUtils(Context context, P2pDeviceListAdapter adapter, LinearLayout lv) {
        this.mContext = context;
        this.p2pAdatpter = adapter;
        this.scanlayout = lv;
        // Bound to the main looper so Toasts posted from socket and download threads run on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 单例模式返回P2P对象
     *
     * @param context
     * @return
     */
    public static WifiP2pUtils getInstance(Context context, P2pDeviceListAdapter adapter, LinearLayout lv) {
        // Arguments are used only on first creation; later calls return the existing instance with
        // its original context, adapter and layout.
        if (singleWifiP2p == null) {
            singleWifiP2p = new WifiP2pUtils(context, adapter, lv);
        }
        return singleWifiP2p;
    }

    /**
     * 单例模式返回P2P对象
     *
     * @param context
     * @return
     */
    public static WifiP2pUtils getInstance(Context context) {
        // Returns whichever instance exists, even one built by the three-argument overload.
        if (singleWifiP2p == null) {
            singleWifiP2p = new WifiP2pUtils(context);
        }
        return singleWifiP2p;
    }

    // 1、直接点对点连接的初始化
    public void initDirect() {
        // Resetting the flag and list lets initDirect run again after stopScanDevice.
        scanDevice = true;
        devicesList.clear();
        manager = (WifiP2pManager) mContext.getSystemService(mContext.WIFI_P2P_SERVICE);
        // Passing the main looper makes the manager's listener callbacks, including the peer and
        // connection-info callbacks used below, run on the UI thread.
        channel = manager.initialize(mContext, mContext.getMainLooper(), null);

        scanDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (scanDevice) {
                    // Stopping before each discoverPeers restarts discovery every cycle instead of
                    // relying on a single long-running scan.
                    manager.stopPeerDiscovery(channel, null);
                    manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            System.out.println("开始发现设备！");
                        }

                        @Override
                        public void onFailure(int code) {
                            System.out.println("开始发现设备失败--" + code);
                        }
                    });
                    try {
                        // An interrupt from stopScanDevice ends this sleep early; the loop then
                        // rechecks scanDevice and exits.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Daemon so this endless loop does not keep the process alive on its own.
        scanDeviceThread.setDaemon(true);
        scanDeviceThread.start();

        //注册P2P广播
        p2pBroadcast = new P2pBroadcast();
        // Subscribes to the five P2P actions that P2pBroadcast dispatches on; stopScanDevice
        // unregisters the receiver.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        iFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        iFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        iFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        iFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        mContext.registerReceiver(p2pBroadcast, iFilter);
    }

    /**
     * 获取搜索到的设备
     */
    public void findDeviceList() {
        // requestPeers answers asynchronously on the channel's looper, which is why the adapter
        // and layout can be touched directly in the callback.
        manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList list) {
                //0——已连接,1——已邀请,2——失败,3——可用,4——不可用.
                for (WifiP2pDevice device : list.getDeviceList()) {
                    String status = " deviceAddress:" + device.deviceAddress
                            + "\n deviceName:" + device.deviceName
                            + "\n primaryDeviceType:" + device.primaryDeviceType
                            + "\n secondaryDeviceType:" + device.secondaryDeviceType
                            + "\n status:" + device.status;
                    // Skips a peer when its exact address and status were already recorded; for
                    // example, a peer stored with status 3 that now reports 0 yields a new key and
                    // is processed.
                    if (!deviceAddr.contains(device.deviceAddress + ":" + device.status)) {
                        boolean flag = false;

                        for (Map<String, Object> item : devicesList) {//更新状态
                            // A known address gets its status and owner flag updated in place, and
                            // its old key in deviceAddr is replaced by the new address:status key.
                            if (item.get("address").equals(device.deviceAddress)) {
                                item.put("status", device.status);
                                item.put("owner", device.isGroupOwner());

                                for (int i = 0; i < deviceAddr.size(); i++) {
                                    if (deviceAddr.get(i).contains(device.deviceAddress)) {
                                        deviceAddr.remove(i);
                                    }
                                }
                                deviceAddr.add(device.deviceAddress + ":" + device.status);
                                flag = true;
                            }
                        }
                        // No existing entry matched the address, so the peer is appended with all
                        // four keys.
                        if (!flag) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("name", device.deviceName);
                            item.put("address", device.deviceAddress);
                            item.put("status", device.status);
                            item.put("owner", device.isGroupOwner());
                            devicesList.add(item);
                            deviceAddr.add(device.deviceAddress + ":" + device.status);
                        }
                        p2pAdatpter.refresh(devicesList);
                    }
                    // Hides the scanning indicator as soon as at least one peer is listed.
                    if (devicesList.size() > 0) {
                        scanlayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    /**
     * 连接设备发送连接请求
     *
     * @param index 设备在列表中的位置
     */
    public void connectDevice(int index, boolean isOwner, String filePath) {
        //获取要搭建Httpd服务的文件目录
        File file = new File(filePath);
        // filePath must contain a directory part, because getParentFile() returns null for a bare
        // name.
        fileParentPath = file.getParentFile().getAbsolutePath();
        httpdFileName = file.getName();
        Log.i(TAG, "httpd 指向路径:" + fileParentPath);
        //开启连接
        WifiP2pConfig config = new WifiP2pConfig();
        // Push-button WPS; the maximum groupOwnerIntent asks to become group owner, while 1 leans
        // strongly toward joining as a client.
        config.wps.setup = WpsInfo.PBC;
        if (isOwner) {
            config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX;
        } else {
            config.groupOwnerIntent = 1;
        }
        // index must be a valid position in devicesList, matching the adapter's ordering.
        config.deviceAddress = devicesList.get(index).get("address").toString();
        Log.i(TAG, "地址是：" + config.deviceAddress);
        // onSuccess only means the request was accepted; the actual link is reported later through
        // WIFI_P2P_CONNECTION_CHANGED_ACTION in P2pBroadcast.
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "连接成功！");
            }

            @Override
            public void onFailure(int reason) {
                Log.i(TAG, "连接失败！" + reason);
            }
        });
    }

    /**
     * 点对点断开连接
     */
    public void stopP2pConnect() {
        // removeGroup tears down a formed group and cancelConnect aborts a pending negotiation;
        // both run asynchronously and report only to the log.
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "group 移除成功！");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "group 移除失败！");
            }
        });

        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "connect 移除成功！");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "connect 移除失败！");
            }
        });
    }

    /**
     * 页面退出需要同时关掉这个黑科技
     */
    public void stopScanDevice() {
        // Clearing the flag first keeps the interrupted discovery thread from looping again.
        // initDirect must have run, since manager and channel are used below.
        scanDevice = false;
        //关闭服务端
        if (scanDeviceThread != null) {
            scanDeviceThread.interrupt();
        }
        if (acceptThread != null) {
            acceptThread.interrupt();
        }
        if (serverSocket != null) {
            try {
                // Closing the server socket makes the blocked accept() in the AcceptInfo thread
                // throw, which ends that thread; an interrupt alone does not unblock accept().
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stopP2pConnect();
        manager.stopPeerDiscovery(channel, null);

        if (p2pBroadcast != null) {
            mContext.unregisterReceiver(p2pBroadcast);
        }
        // Clearing the singleton lets the next getInstance call create a new instance.
        singleWifiP2p = null;
    }

    /**
     * 开启Httpd 服务
     */
    public void startHttpdService(String rootPath) {
        // Before starting the HTTP server, this finds any server already running on the same port
        // and kills it, then launches a new one rooted at rootPath.
        Log.i(TAG, "开始建立httpd服务~~~~~");
        String psCommand = "/data/data/com.belrenex.screenshort" + File.separator + "busybox ps | grep '/data/data/com.belrenex.screenshort/busybox httpd -p 23459'";
        ShellUtils.CommandResult result = ShellUtils.execCommand(psCommand);
        String[] strs = result.successMsgStrs;
        // Each matching ps line is split on single spaces; empty pieces from repeated spaces are
        // ignored, so the first non-blank column is taken as the PID. For "  1234 u0_a5 ...", i
        // reaches 1 at "1234".
        for (String line : strs) {
            String[] items = line.split(" ");
            int i = 0;
            for (String str : items) {
                if (!str.trim().equals("")) {
                    i++;
                    //第一列是进程号
                    if (i == 1) {
                        Log.i(TAG, "has existed process: " + line);
                        String[] killMsgs = new String[0];
                        try {
                            Log.i(TAG, "start kill-process:" + str);
                            int pid = Integer.parseInt(str);
                            // Uses the execCommand overload that takes a command array and a
                            // timeout and can throw IOException.
                            String[] killCommand = new String[]{"kill -12 " + pid};

                            killMsgs = ShellUtils.execCommand(killCommand, 3000).successMsgStrs;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "kill-httpd " + Arrays.toString(killMsgs));
                    }
                }
            }
        }

        //在指定目录启动httpd服务
        result = ShellUtils.execCommand("/data/data/com.belrenex.screenshort" + File.separator + "busybox httpd -p 23459 -h " + shellQuote(rootPath));
        // The new server's root is the caller's rootPath, passed through shellQuote so spaces or
        // shell characters in the path stay literal.
        System.out.println(result);
    }

    /**
     * 把参数用单引号包起来，避免被shell解析
     */
    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen); for example a'b becomes 'a'\''b'. A null argument becomes the
        // text 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    //2、发送信息到指定地址的设备.
    public void SendInfo(boolean owner, final String info, final InetAddress address) {
        // The owner sends to 6768, where a member's AcceptInfo listens, and a member sends to
        // 6767, the owner's port; the initial value is always overwritten. This blocks the calling
        // thread, so callers run it off the main thread.
        int port = 6767;
        Socket socket = new Socket();
        byte buf[] = new byte[1024];
        try {
            /**
             * Create a client socket with the host,
             * port, and timeout information.
             */
            socket.bind(null);
            if (owner) {
                port = 6768;
            } else {
                port = 6767;
            }
            // Waits at most 3500 ms for the connection before throwing.
            socket.connect((new InetSocketAddress(address, port)), 3500);


            /**
             * 把字符串写到socket的输出流
             */
            OutputStream outputStream = socket.getOutputStream();

            // Copies the text in 1 KB chunks using the platform default charset; closing the
            // output stream closes the socket, which ends the receiver's readLine loop.
            InputStream inputStream = new ByteArrayInputStream(info.getBytes());
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Connection or write failures are reported to the UI through this broadcast action.
            Intent it = new Intent("broadcast.file.share.socket.error");
            mContext.sendBroadcast(it);
        } finally {
            /**
             * Clean up any open sockets when done
             * transferring or if an exception occurred.
             */
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 这里接收的是消息！！
     */
    public void AcceptInfo(final boolean groupOwner, final int port) {//服务器接受
        // Reuses serverSocket while it is still open, otherwise binds the given port. Each
        // connection is read to end of stream, closed, and then handled; the loop ends only
        // through an IOException, such as when stopScanDevice closes the socket.
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket client = null;
                try {
                    Log.w(TAG, "" + port);
                    if (serverSocket == null || serverSocket.isClosed()) {
                        serverSocket = new ServerSocket(port);
                    }
                    while (true) {
                        client = serverSocket.accept();
                        final InputStream inputstream = client.getInputStream();
                        Log.e(TAG, client.getInetAddress().getHostAddress());
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputstream));
                        String str = null;
                        StringBuffer sb = new StringBuffer();
                        while ((str = br.readLine()) != null) {
                            sb.append(str);
                            sb.append("\n");
                        }
                        System.out.println(sb.toString());
                        // getInetAddress still returns the peer's address after close, so the
                        // owner can reply to the sender below.
                        client.close();

                        if (groupOwner) {
                            // The owner answers every incoming message, whatever its text, with
                            // the URL of the file recorded by connectDevice.
                            String address = "http://192.168.49.1:23459/" + httpdFileName;
                            Log.i(TAG, address);
                            SendInfo(true, address, client.getInetAddress());
                        } else {
                            Log.i(TAG, "接收的消息是：" + sb.toString());
                            final String fileName = sb.substring(sb.lastIndexOf("/") + 1, sb.length());
                            //文件只存进共享文件夹：名字不是其中一个文件的（空名、"."、".."）不下载
                            if (!MainApplication.isShareFileName(fileName.trim())) {
                                continue;
                            }
                            Intent it = new Intent("broadcast.file.share.name");
                            it.putExtra("fileName", fileName.trim());
                            mContext.sendBroadcast(it);
                            // The download runs on this accept thread, so later messages wait
                            // until it finishes.
                            downloadFile(mContext, sb.toString(), MainApplication.SHARE_PATH + fileName.trim());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Reached when binding fails or when stopScanDevice closes the socket, so a
                    // normal shutdown also sends this error broadcast.
                    Intent it = new Intent("broadcast.file.share.socket.error");
                    mContext.sendBroadcast(it);
                } finally {
                    try {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        acceptThread.start();
    }


    /**
     * 下载文件
     */
    public void downloadFile(final Context context, String urlStr, final String path) {
        // Called on a socket thread; it blocks until the transfer ends. getContentLength returns
        // -1 when the server gives no length.
        try {
            Log.i(TAG, "视频存放位置：" + path);
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.connect();
            final int size = conn.getContentLength();

            Log.i("文件大小", "" + size);

            // The size and path are broadcast before any data so the UI can set up its progress
            // display.
            Intent it_size = new Intent("broadcast.file.share.size");
            it_size.putExtra("size", size);
            it_size.putExtra("path", path);
            context.sendBroadcast(it_size);

            InputStream in = conn.getInputStream();
            File fileD = new File(path);
            fileD.createNewFile();
            // createNewFile plus a non-appending stream means an existing file at path is
            // overwritten.
            FileOutputStream fout = new FileOutputStream(fileD, false);


            byte[] buffer = new byte[8192];
            int count = 0;
            long readTotal = 0;
            while ((count = in.read(buffer)) > 0) {
                readTotal += count;
                // Progress is computed in long arithmetic; with size 2,000,000, a first chunk of
                // 8192 bytes gives 819200 / 2,000,000 = 0.
                final long pct = (readTotal * 100 / size);
                Log.i("进度", "" + (int) pct);
                // Progress, name and size are re-broadcast for every chunk read.
                Intent intent = new Intent("broadcast.file.share.progress");
                intent.putExtra("progress", (int) pct);
                context.sendBroadcast(intent);

                Intent it_name = new Intent("broadcast.file.share.name");
                it_name.putExtra("fileName", fileD.getName().trim());
                context.sendBroadcast(it_name);

                Intent it_size2 = new Intent("broadcast.file.share.size");
                it_size2.putExtra("size", size);
                it_size2.putExtra("path", path);
                context.sendBroadcast(it_size2);

                fout.write(buffer, 0, count);
                // Completion is signalled only when the integer percentage is exactly 100, which
                // happens once readTotal reaches size.
                if (pct == 100) {
                    Log.i(TAG, "下载成功！");
                    Intent it = new Intent("broadcast.file.share.complete");
                    context.sendBroadcast(it);
                    // This runs on a worker thread, so the Toast is posted to mHandler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "[ " + fileD.getName().trim() + " ]" + context.getString(R.string.file_share_accept_ok_tip), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            fout.close();
            in.close();

        } catch (Exception e) {

            Log.e(TAG, "服务端断开~~~下载失败,删除临时文件！");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "文件下载失败！", Toast.LENGTH_SHORT).show();
                }
            });

            //删除未下载完的文件
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            Intent it = new Intent("broadcast.file.share.failure");
            context.sendBroadcast(it);

            e.printStackTrace();
        }
    }

    /**
     * Inner receiver using the outer manager, channel and lists; it turns peer changes into list
     * refreshes and a formed connection into the socket exchange.
     */
    public class P2pBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver runs on the main thread, so the socket work below is started on
            // separate threads.
            String action = intent.getAction();
            if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_STATE_CHANGED_ACTION");
            } else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                // Call WifiP2pManager.requestPeers() to get a list of current peers
                findDeviceList();
            } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                // Refreshes the peer list on every connection change, whether the link came up or
                // went down.
                findDeviceList();
                NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (mNetworkInfo.isConnected()) {//如果连接成功，获取链接信息
                    manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(final WifiP2pInfo info) {
                            // Called on the channel's main looper, so the Toasts below can be
                            // shown directly.
                            Log.e(TAG, info.groupOwnerAddress.toString() + "-groupFormed-" + info.groupFormed + "-isGroupOwner-" + info.isGroupOwner);
                            final InetAddress ipAddress = info.groupOwnerAddress;//获得组地址
                            if (info.groupFormed && info.isGroupOwner) {
                                Toast.makeText(mContext, "连接成功" + ipAddress, Toast.LENGTH_SHORT).show();
                                //接收从客户端发来的消息
                                AcceptInfo(true, 6767);

                            } else {
                                Toast.makeText(mContext, "连接成功" + ipAddress, Toast.LENGTH_SHORT).show();
                                //desc:发送消息到组长设备上
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SendInfo(false, "i'm memeber", ipAddress);
                                    }
                                }).start();
                                // The member then waits on 6768 for the URL the owner sends back.
                                AcceptInfo(false, 6768);
                            }
                        }
                    });
                } else {//断开连接清空数据
                    // After a disconnect both lists are cleared, so every peer is re-added fresh
                    // by later findDeviceList calls.
                    devicesList.clear();
                    deviceAddr.clear();
                    p2pAdatpter.notifyDataSetChanged();
                }
            } else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            } else if (action.equals(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)) {
            }
        }
    }

    /**
     * 这个也用于发信息
     *
     * @param targetIp
     * @param info
     */
    public void sendOpenAlertWindow(String targetIp, String info) {
        // Same transfer as SendInfo but always to port 9393; failures are only printed, with no
        // error broadcast.
        Socket socket = new Socket();
        byte buf[] = new byte[1024];
        try {
            /**
             * Create a client socket with the host,
             * port, and timeout information.
             */
            socket.bind(null);
            socket.connect((new InetSocketAddress(targetIp, 9393)), 3500);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = new ByteArrayInputStream(info.getBytes());
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            /**
             * Clean up any open sockets when done
             * transferring or if an exception occurred.
             */
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 用于处理接收到的文件
     */
    public void acceptOpenAlertWindow() {
        // The anonymous Runnable holds its own server socket, separate from serverSocket, so
        // stopScanDevice does not close it. Each message is treated as a file URL: the name after
        // the last '/' is announced, a Toast is posted, and the file is downloaded on this thread.
        new Thread(new Runnable() {
            ServerSocket serverFileSocket = null;

            @Override
            public void run() {
                Socket tempSocket = null;
                try {
                    if (serverFileSocket == null) {
                        // Port 9393 matches the port sendOpenAlertWindow connects to.
                        serverFileSocket = new ServerSocket(9393);
                    }

                    while (true) {
                        tempSocket = serverFileSocket.accept();
                        final InputStream inputstream = tempSocket.getInputStream();
                        Log.e(TAG, tempSocket.getInetAddress().getHostAddress());
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputstream));
                        String str = null;
                        StringBuffer sb = new StringBuffer();
                        while ((str = br.readLine()) != null) {
                            sb.append(str);
                            sb.append("\n");
                        }
                        System.out.println(sb.toString());
                        tempSocket.close();

                        // Same name extraction as in AcceptInfo: the text after the last '/',
                        // trimmed to drop the trailing newline.
                        final String fileName = sb.substring(sb.lastIndexOf("/") + 1, sb.length());
                        //文件只存进共享文件夹：名字不是其中一个文件的（空名、"."、".."）不下载
                        if (!MainApplication.isShareFileName(fileName.trim())) {
                            continue;
                        }
                        Intent it = new Intent("broadcast.file.share.name");
                        it.putExtra("fileName", fileName.trim());
                        mContext.sendBroadcast(it);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.file_share_accept_tip) + "[ " + fileName.trim() + " ]", Toast.LENGTH_LONG).show();
                            }
                        });
                        // The download blocks this loop, so a later message waits until the
                        // current file finishes.
                        downloadFile(mContext, sb.toString(), MainApplication.SHARE_PATH + fileName.trim());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (serverFileSocket != null) {
                            serverFileSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

}
