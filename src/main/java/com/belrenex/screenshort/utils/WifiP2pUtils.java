/*
 * Manages Wi-Fi Direct peer discovery and connection, and a small socket exchange that lets one
 * device download a file another device serves over HTTP. initDirect starts a thread that restarts
 * discovery every 10 seconds and registers P2pBroadcast; peer-change broadcasts call
 * findDeviceList, which merges peers into devicesList for the adapter. connectDevice records the
 * file to share and connects. When connected, the group owner listens on 6767 and the member sends
 * a greeting there and listens on 6768; the owner replies with a URL on port 23459, where
 * startHttpdService runs busybox httpd, and the member downloads that URL into the share folder
 * while broadcasting progress. A separate pair of methods sends and accepts URLs on port 9393, and
 * stopScanDevice stops threads, sockets, the group and the receiver and clears the singleton.
 */
package com.belrenex.screenshort.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.P2pDeviceListAdapter;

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
 * One shared instance whose fields are read and written by the main thread, the scan thread and
 * the accept threads, so manager and channel must exist (initDirect) before most other calls.
 */
public class WifiP2pUtils {

    private static final String TAG = "===WifiP2pUtils===";
    /**
     * Returned by both getInstance methods; stopScanDevice sets it back to null so the next
     * getInstance call builds a new object.
     */
    private static WifiP2pUtils singleWifiP2p = null;
    private Context mContext;

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * One map per peer with keys name, address, status and owner; the list index is the position
     * connectDevice takes, and the same list is passed to the adapter.
     */
    private List<Map<String, Object>> devicesList = new ArrayList<Map<String, Object>>();
    private P2pDeviceListAdapter p2pAdatpter;
    private P2pBroadcast p2pBroadcast;

    /**
     * Loop condition of the scan thread: initDirect sets it true before starting the thread,
     * stopScanDevice sets it false.
     */
    private boolean scanDevice = true; //设备扫描开关

    /**
     * stopScanDevice interrupts scanDeviceThread and acceptThread; acceptThread holds only the
     * thread from the latest AcceptInfo call.
     */
    private Thread scanDeviceThread, acceptThread, sendThread;

    /**
     * Keys of the form address + ":" + status already reflected in devicesList, so a peer reported
     * again with the same address and status is skipped.
     */
    private List<String> deviceAddr = new ArrayList<String>();

    /**
     * Shared listener for AcceptInfo; it is reused while open and closed by stopScanDevice or when
     * the accept loop ends.
     */
    private ServerSocket serverSocket; //后续socket连接控制

    /**
     * Hidden by findDeviceList once at least one peer is listed.
     */
    private LinearLayout scanlayout;

    //集中管理分发
    private Handler mHandler;

    //分享 记录文件存储路径、文件名
    private String fileParentPath = "";
    /**
     * Both set by connectDevice from the shared file's path; the group owner appends httpdFileName
     * to the URL it sends in AcceptInfo.
     */
    private String httpdFileName = "";


    /**
     * Used by the context-only getInstance; adapter and layout stay null, while findDeviceList
     * needs both, so peer listing relies on the three-argument constructor.
     */
    public WifiP2pUtils(Context context) {
        this.mContext = context;
        // A Handler built without a looper binds to the constructing thread's looper, so the
        // toasts posted from worker threads run there.
        this.mHandler = new Handler();
    }

    public WifiP2pUtils(Context context, P2pDeviceListAdapter p2pdevicelistadapter, LinearLayout layout) {
        this.mContext = context;
        this.p2pAdatpter = p2pdevicelistadapter;
        this.scanlayout = layout;
        this.mHandler = new Handler();
    }


    /**
     * Builds the instance only when none exists; later calls return it and ignore their arguments,
     * so the first caller's context, adapter and layout are kept.
     */
    public static WifiP2pUtils getInstance(Context mContext, P2pDeviceListAdapter p2pdevicelistadapter, LinearLayout layout) {
        if (singleWifiP2p == null) {
            singleWifiP2p = new WifiP2pUtils(mContext, p2pdevicelistadapter, layout);
        }
        return singleWifiP2p;
    }

    /**
     * Same rule: if an instance already exists, the given context is ignored.
     */
    public static WifiP2pUtils getInstance(Context mContext) {
        if (singleWifiP2p == null) {
            singleWifiP2p = new WifiP2pUtils(mContext);
        }
        return singleWifiP2p;
    }


    /**
     * p2p 初始化直连
     */
    public void initDirect() {

        // Must be true before the scan thread starts, or its loop would exit at once.
        scanDevice = true; //扫描开启
        devicesList.clear(); //清空设备列表

        // Callbacks for this channel are delivered on the main looper, and every later manager
        // call uses this channel.
        manager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(mContext, mContext.getMainLooper(), null);

        //1.p2p搜索新设备
        scanDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass stops any running discovery, starts it again and sleeps 10 s, so
                // discovery is re-triggered about every 10 seconds until scanDevice is false.
                while (scanDevice) {
                    //先中断搜索设备
                    manager.stopPeerDiscovery(channel, null);
                    //搜索设备
                    manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            System.out.println("开始发现设备！");
                        }

                        @Override
                        public void onFailure(int reasonCode) {
                            System.out.println("开始发现设备失败--" + reasonCode);
                        }
                    });
                    //暂停10s后继续扫描
                    try {
                        // An interrupt from stopScanDevice wakes the sleep here; it is only
                        // logged, and the loop then ends because scanDevice is already false.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Daemon so this endless loop does not keep the process's VM from exiting.
        scanDeviceThread.setDaemon(true);
        scanDeviceThread.start();


        //2. 注册 p2p 广播
        p2pBroadcast = new P2pBroadcast();
        // Only the peers-changed and connection-changed actions trigger work in P2pBroadcast;
        // state and this-device changes are only logged, and discovery changes are not handled.
        IntentFilter p2pIntentFilter = new IntentFilter();
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); //p2p是否处于打开或者关闭状态
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION); //对等点列表发生了变化
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION); //p2p连接状况发生变化
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION); //本台设备信息变化
        p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION); //对等服务发现状态改变
        // Registered on mContext; stopScanDevice unregisters it with the same object, so the two
        // calls are paired.
        mContext.registerReceiver(p2pBroadcast, p2pIntentFilter);

    }


    /**
     * 3. 搜索设备列表展示
     */
    public void findDeviceList() {
        // Asynchronous; the listener runs on the channel's looper, the main one here, so updating
        // the adapter and layout happens on the UI thread.
        manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList deviceList) {
                for (WifiP2pDevice wifiP2pDevice : deviceList.getDeviceList()) {

                    StringBuilder availableDevices = new StringBuilder();
                    availableDevices.append(" deviceAddress:" + wifiP2pDevice.deviceAddress);
                    availableDevices.append("\n deviceName:" + wifiP2pDevice.deviceName);
                    availableDevices.append("\n primaryDeviceType:" + wifiP2pDevice.primaryDeviceType);
                    availableDevices.append("\n secondaryDeviceType:" + wifiP2pDevice.secondaryDeviceType);
                    availableDevices.append("\n status:" + wifiP2pDevice.status);

                    //设备地址或状态有变化时才更新
                    if (!deviceAddr.contains(wifiP2pDevice.deviceAddress + ":" + wifiP2pDevice.status)) {
                        boolean isAdd = false;
                        for (Map<String, Object> map : devicesList) {
                            // Matching by address updates an existing map in place instead of
                            // adding a duplicate entry.
                            if (map.get("address").equals(wifiP2pDevice.deviceAddress)) {
                                map.put("status", wifiP2pDevice.status);
                                map.put("owner", wifiP2pDevice.isGroupOwner()); //是否是GO角色
                                // 此处需要删除之前记录的地址和状态
                                for (int i = 0; i < deviceAddr.size(); i++) {
                                    // Removes keys that contain this address, so the old status
                                    // key is replaced by the one added just below.
                                    if (deviceAddr.get(i).contains(wifiP2pDevice.deviceAddress)) {
                                        deviceAddr.remove(i);
                                    }
                                }
                                deviceAddr.add(wifiP2pDevice.deviceAddress + ":" + wifiP2pDevice.status);

                                isAdd = true;
                            }
                        }
                        // No map had this address, so the peer is new and is appended with its own
                        // key.
                        if (!isAdd) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("name", wifiP2pDevice.deviceName);
                            map.put("address", wifiP2pDevice.deviceAddress);
                            map.put("status", wifiP2pDevice.status);
                            map.put("owner", wifiP2pDevice.isGroupOwner()); //是否是GO角色
                            devicesList.add(map);
                            deviceAddr.add(wifiP2pDevice.deviceAddress + ":" + wifiP2pDevice.status);

                        }

                        // The adapter is refreshed only when a peer was added or its status
                        // changed.
                        p2pAdatpter.refresh(devicesList);
                    }

                    // Checked for every peer in the report, even ones skipped above.
                    if (devicesList.size() > 0) {
                        scanlayout.setVisibility(View.GONE);
                    }
                }

            }
        });
    }


    /**
     * 广播接收
     */
    public class P2pBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Runs on the main thread; the action string picks which branch handles the broadcast.
            if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_STATE_CHANGED_ACTION");
            } else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {

                findDeviceList(); //发现设备列表变更，则相应更新

            } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                findDeviceList();
                // Connection state carried by the broadcast: connected starts the socket exchange,
                // otherwise the peer list is cleared.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                if (networkInfo.isConnected()) {
                    //连接成功，从WifiP2pInfo中获取更多连接信息
                    manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(final WifiP2pInfo info) {

                            Log.e(TAG, info.groupOwnerAddress.toString() + "-groupFormed-" + info.groupFormed + "-isGroupOwner-" + info.isGroupOwner);

                            /**如果是group主，就建立socket接收信息，否则就发送信息
                             */
                            final InetAddress ipAddress = info.groupOwnerAddress;
                            // The owner listens on 6767 for the member's greeting and then
                            // replies; the member sends its greeting to the owner's 6767 on a new
                            // thread, because Android forbids network I/O on the main thread, and
                            // listens on 6768 for the reply.
                            if (info.groupFormed && info.isGroupOwner) {
                                Toast.makeText(mContext, "连接成功" + ipAddress, Toast.LENGTH_SHORT).show();
                                //group主，接收到信息后应答
                                AcceptInfo(true, 6767);

                            } else {
                                Toast.makeText(mContext, "连接成功" + ipAddress, Toast.LENGTH_SHORT).show();
                                //member，发送信息，并且等待接受响应
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SendInfo(false, "i'm memeber", ipAddress);
                                    }
                                }).start();

                                AcceptInfo(false, 6768);
                            }

                        }
                    });
                } else {
                    //连接已断开，清空设备列表
                    devicesList.clear();
                    // Clearing the keys as well as the maps means the next peer report rebuilds
                    // every entry from scratch.
                    deviceAddr.clear();
                    p2pAdatpter.notifyDataSetChanged();
                }

            } else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                Log.i(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            }
        }

    }


    /**
     * position indexes devicesList as shown by the adapter; path must have a parent directory,
     * since a bare file name makes getParentFile return null.
     */
    public void connectDevice(final int position, boolean isGroupOwner, String path) {
        //有文件，记录文件的存放位置、文件名
        File file = new File(path); // 初始化一个文件
        fileParentPath = file.getParentFile().getAbsolutePath();
        httpdFileName = file.getName();

        Log.i(TAG, "httpd 指向路径:" + fileParentPath);

        WifiP2pConfig config = new WifiP2pConfig();
        // Push-button WPS, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC; //连接方式：按键连接
        // groupOwnerIntent runs from 0 to 15 (MAX); 15 asks to be owner and 1 leans toward member,
        // and which side becomes owner decides which port each side listens on in P2pBroadcast.
        if (isGroupOwner) {
            config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX; //让自己成为group的角色
        } else {
            config.groupOwnerIntent = 1; //倾向于成为member
        }
        config.deviceAddress = devicesList.get(position).get("address").toString(); //连接设备的地址
        Log.i(TAG, "地址是：" + config.deviceAddress);

        //开始连接
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            // onSuccess only means the request was accepted; the actual connection arrives later
            // as WIFI_P2P_CONNECTION_CHANGED_ACTION in P2pBroadcast.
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
     * 移除 group和停止连接
     */
    public void stopP2pConnect() {
        // 掉线，移除当前group并且停止其他连接
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            // removeGroup and cancelConnect below are issued back to back without waiting for each
            // other, and their results are only logged.
            @Override
            public void onSuccess() {
                //移除group成功，可以释放资源
                Log.e(TAG, "group 移除成功！");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "group 移除失败！");
            }
        });

        // 停止p2p连接
        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                //取消连接成功
                Log.e(TAG, "connect 移除成功！");

            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "connect 移除失败！");
            }
        });

    }


    /**
     * 停止搜索设备、停止线程，断开连接并注销广播
     */
    public void stopScanDevice() {
        // Cleared before the interrupt so that, once woken, the scan loop sees false and exits.
        scanDevice = false;

        if (scanDeviceThread != null) {
            scanDeviceThread.interrupt();
        }

        // An interrupt does not unblock ServerSocket.accept; closing serverSocket below makes
        // accept throw, which ends the accept loop through its catch and finally.
        if (acceptThread != null) {
            acceptThread.interrupt();
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs after local sockets are closed, and before discovery is stopped and the receiver
        // removed.
        stopP2pConnect();

        manager.stopPeerDiscovery(channel, null);
        if (p2pBroadcast != null) {
            mContext.unregisterReceiver(p2pBroadcast);
        }

        // After this, getInstance builds a new object, and initDirect must run again before
        // manager or channel are used.
        singleWifiP2p = null;
    }


    /**
     * 4. socket, 文件通过http分享
     */
    public void startHttpdService(final String path) {

        Log.i(TAG, "开始建立httpd服务~~~~~");
        // Lists processes with busybox and filters for the exact httpd command line this method
        // starts below on port 23459.
        String COMMAND_CHECK_BUSYBOX = "/data/data/com.belrenex.screenshort" + File.separator + "busybox ps | grep " + "'/data/data/com.belrenex.screenshort/busybox httpd -p 23459'";
        // 先判断当前httpd是否存在
        String[] psLines = ShellUtils.execCommand(COMMAND_CHECK_BUSYBOX).successMsgStrs;
        // For each matching line the first non-blank token is taken as the process id: pos starts
        // at 1 and becomes 2 on the first non-empty token, so "  1234 root busybox httpd ..."
        // yields "1234".
        for (int k = 0; k < psLines.length; k++) {
            String[] values = psLines[k].split(" ");
            int pos = 1;
            for (String value : values) {
                if (!value.trim().equals("")) {
                    pos++;
                    if (pos == 2) {
                        Log.i(TAG, "has existed process: " + psLines[k]);
                        String spid = value;
                        String[] httpdMsgs = {};
                        try {
                            Log.i(TAG, "start kill-process:" + spid);
                            // Sends signal 12 to that process with a 3000 ms limit; the token must
                            // parse as an int.
                            httpdMsgs = ShellUtils.execCommand(
                                    new String[]{"kill -12 " + Integer.parseInt(spid)},
                                    3000).successMsgStrs;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "kill-httpd " + Arrays.toString(httpdMsgs));
                    }
                }
            }
        }

        //建立23459 端口来进行httpd 服务
        String COMMAND = "/data/data/com.belrenex.screenshort";
        // Serves the directory path on port 23459, the port in the URL the group owner sends from
        // AcceptInfo.
        COMMAND += File.separator + "busybox httpd -p 23459 -h " + path;
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(COMMAND);
        System.out.println(commandResult);

    }

    /**
     * isGroupOwner picks the peer's port: true targets 6768, the member's listener, false targets
     * 6767, the owner's. The bytes of info go out in 1024-byte chunks after a connect limited to
     * 3500 ms, and any IOException sends the socket-error broadcast.
     */
    public void SendInfo(final boolean isGroupOwner, String info, InetAddress ipAddress) {
        Socket socket = new Socket();
        byte buf[] = new byte[1024];
        int len;
        try {
            // Binding to null picks an ephemeral local port and address.
            socket.bind(null);
            socket.connect((new InetSocketAddress(ipAddress, isGroupOwner ? 6768 : 6767)), 3500);
            OutputStream outputStream = socket.getOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(info.getBytes());

            while ((len = bais.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            // Closing the stream ends the connection, which is how the receiver's readLine loop
            // learns the message is complete.
            outputStream.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent("broadcast.file.share.socket.error");
            mContext.sendBroadcast(intent);
        } finally {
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
     * Starts a thread that accepts connections on port until an IOException, reading each
     * connection's text until the sender closes; the owner answers with the file URL, the member
     * downloads the URL it receives. Closing serverSocket in stopScanDevice is what ends the loop.
     */
    public void AcceptInfo(final boolean isGroupOwner, final int port) {
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /**
                     * Create a server socket and wait for client connections. This
                     * call blocks until a connection is accepted from a client
                     */

                    Log.w(TAG, port + "");
                    // Because serverSocket is a single field, a call made while a listener is
                    // still open reuses it, and the new port is ignored.
                    if (serverSocket == null || serverSocket.isClosed()) {
                        serverSocket = new ServerSocket(port);
                    }

                    while (true) {
                        Socket accept = serverSocket.accept();
                        //接收到信息，开始进行下一步
                        InputStream inputStream = accept.getInputStream();
                        Log.e(TAG, accept.getInetAddress().getHostAddress());
                        //读取数据
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = null;
                        StringBuffer buffer = new StringBuffer();
                        // Reads until the sender closes; each line gets "\n" appended, so the
                        // buffer always ends in a newline.
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        System.out.println(buffer.toString());
                        // The reply below goes over a new connection, not this one.
                        accept.close();

                        String newMsg = "";
                        if (isGroupOwner) {
                            //主角色发送 "http://ip:port/filename"
                            newMsg = "http://192.168.49.1:23459/" + httpdFileName;
                            Log.i(TAG, newMsg);
                            // Replies to the address the greeting came from.
                            SendInfo(true, newMsg, accept.getInetAddress());
                        } else {

                            Log.i(TAG, "接收的消息是：" + buffer.toString());
                            //获取文件名
                            String fileName = buffer.substring(buffer.lastIndexOf("/") + 1, buffer.length());
                            //文件只存进共享文件夹：名字不是其中一个文件的（空名、"."、".."）不下载
                            if (!MainApplication.isShareFileName(fileName.trim())) {
                                // Skips this message and waits for the next connection.
                                continue;
                            }

                            //从参数中获取httpd 地址，附加上文件名，然后进行http下载
                            Intent intent = new Intent("broadcast.file.share.name");
                            intent.putExtra("fileName", fileName.trim());
                            mContext.sendBroadcast(intent);
                            // The download runs on this accept thread, so no further connection is
                            // accepted until it finishes or fails.
                            downloadFile(mContext, buffer.toString(), MainApplication.SHARE_PATH + fileName.trim());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Intent intent = new Intent("broadcast.file.share.socket.error");
                    mContext.sendBroadcast(intent);
                } finally {
                    try {
                        // Closing here releases the port whether the loop ended by error or by
                        // stopScanDevice.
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

    //文件下载
    public void downloadFile(Context context, String path, String fileName) {
        // Streams the URL's body into fileName in 8192-byte chunks, broadcasting size, name and
        // progress for each chunk; any exception deletes the partial file, shows a toast and
        // broadcasts failure.
        try {
            Log.i(TAG, "视频存放位置：" + fileName);
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only connecting is time-limited, to 5 seconds; no read timeout is set.
            conn.setConnectTimeout(5 * 1000);
            conn.connect(); //开始连接

            //把文件全部放入内存(服务器的数据流)
            int size = conn.getContentLength();
            Log.i("文件大小", size + "");

            Intent intent = new Intent("broadcast.file.share.size");
            intent.putExtra("size", size);
            intent.putExtra("path", fileName);
            context.sendBroadcast(intent);

            InputStream is = conn.getInputStream();
            //存入创建好的临时文件
            File f = new File(fileName);
            f.createNewFile();
            // false means overwrite, so an older file with the same name is replaced.
            FileOutputStream os = new FileOutputStream(f, false);

            //读取数据（内存的数据流）
            byte[] buffer = new byte[8192];
            int len;
            long readTotal = 0;
            // A read of zero or -1 ends the loop.
            while ((len = is.read(buffer)) > 0) {
                readTotal += len;
                // readTotal is a long, so readTotal * 100 cannot overflow an int first: 4096 of
                // 8192 bytes gives 4096 * 100 / 8192 = 50.
                int percent = (int) (readTotal * 100 / size);
                Log.i("进度", percent + "");

                // Progress, name and size are broadcast again for every chunk, so listeners can
                // pick up a transfer already under way.
                Intent progressIntent = new Intent("broadcast.file.share.progress");
                progressIntent.putExtra("progress", percent);
                context.sendBroadcast(progressIntent);

                Intent intent1 = new Intent("broadcast.file.share.name");
                intent1.putExtra("fileName", f.getName().trim());
                context.sendBroadcast(intent1);

                Intent intentSize = new Intent("broadcast.file.share.size");
                intentSize.putExtra("size", size);
                intentSize.putExtra("path", fileName);
                context.sendBroadcast(intentSize);

                //写文件
                os.write(buffer, 0, len);

                //下载成功，发送广播表示下载完成
                if (percent == 100) {
                    Log.i(TAG, "下载成功！");
                    context.sendBroadcast(new Intent("broadcast.file.share.complete"));
                    //0.通知媒体库实时更新，不然视频看不到
                    //1.更新界面
                    mHandler.post(new Runnable() {
                        // Posted to the handler because this code runs on a worker thread, and a
                        // Toast must be shown from a looper thread.
                        @Override
                        public void run() {
                            //让系统扫描多媒体文件， 更新缩略图文件
                            MediaScannerConnection.scanFile(context,
                                    new String[]{fileName},
                                    null,
                                    null);

                            Toast.makeText(mContext, "[ " + f.getName().trim() + " ]" + context.getString(R.string.file_share_accept_ok_tip), Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
            // Reached only when no exception occurred; the catch below does not close these
            // streams.
            os.close();
            is.close();

        } catch (Exception e) {
            //删除临时文件
            Log.e(TAG, "服务端断开~~~下载失败,删除临时文件！");
            // Toast posted to the handler for the same looper reason as on success.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "文件下载失败！", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            // Deletes the partial file so a failed transfer leaves no truncated file behind.
            File f = new File(fileName);
            if (f.exists()) {
                f.delete();
            }
            // Sent after the delete, so listeners see failure only once the partial file is gone.
            context.sendBroadcast(new Intent("broadcast.file.share.failure"));
            e.printStackTrace();
        }
    }


    /***
     * 开启自由分享插件
     */
    public void sendOpenAlertWindow(String ipAddr, String info) {
        // Sends info as raw bytes to port 9393 of ipAddr, where acceptOpenAlertWindow listens,
        // with a 3500 ms connect limit; unlike SendInfo, errors are only logged and no broadcast
        // is sent.
        Socket socket = new Socket();
        byte buf[] = new byte[1024];
        int len;
        try {
            socket.bind(null);
            socket.connect((new InetSocketAddress(ipAddr, 9393)), 3500);
            OutputStream outputStream = socket.getOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(info.getBytes());

            while ((len = bais.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            bais.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
     * Starts a thread that listens on 9393; for each connection it reads text until EOF, treats it
     * as a URL, broadcasts and toasts the name after the last "/", and downloads it into
     * SHARE_PATH. The listener is local to this thread, so stopScanDevice does not close it, and
     * the loop ends only on an IOException.
     */
    public void acceptOpenAlertWindow() {
        new Thread(new Runnable() {
            // Field of this Runnable, so each call to acceptOpenAlertWindow opens its own listener
            // on 9393.
            ServerSocket serverFileSocket = null;

            @Override
            public void run() {

                try {
                    if (serverFileSocket == null) {
                        serverFileSocket = new ServerSocket(9393);
                    }

                    while (true) {
                        Socket accept = serverFileSocket.accept();
                        InputStream inputStream = accept.getInputStream();
                        Log.e(TAG, accept.getInetAddress().getHostAddress());

                        //读取数据
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = null;
                        StringBuffer buffer = new StringBuffer();
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        System.out.println(buffer.toString());
                        accept.close();

                        //获取文件名
                        final String fileName = buffer.substring(buffer.lastIndexOf("/") + 1, buffer.length());
                        //文件只存进共享文件夹：名字不是其中一个文件的（空名、"."、".."）不下载
                        if (!MainApplication.isShareFileName(fileName.trim())) {
                            continue;
                        }

                        //广播接收到的文件名
                        Intent intent = new Intent("broadcast.file.share.name");
                        intent.putExtra("fileName", fileName.trim());
                        mContext.sendBroadcast(intent);

                        // Toast posted to the handler because this runs on the listener thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.file_share_accept_tip) + "[ " + fileName.trim() + " ]", Toast.LENGTH_LONG).show();
                            }
                        });

                        //执行下载动作
                        downloadFile(mContext, buffer.toString(), MainApplication.SHARE_PATH + fileName.trim());

                    }
                } catch (IOException e) {
                    // Also reached when port 9393 cannot be bound, which ends this thread before
                    // any connection is accepted.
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
