package com.belrenex.screenshort.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.activity.MediaProjectionActivity;
import com.belrenex.screenshort.utils.CommonUtils;
import com.belrenex.screenshort.utils.WifiP2pUtils;

import java.io.File;

/**
 * Keeps the launcher's folder list fed: lists DEFAULT_VIDEO_PATH on start, every 10 s and on each
 * "refresh.file.broadcast.info", and sends the names as "FileList" of "broadcast.msg.file.list".
 * Also starts the receiving end of file sharing (port 9393).
 */
public class BackgroundService extends Service {
    private static final String CHANNEL_ID = "background_service";
    private static final int REFRESH_PERIOD = 10 * 1000;

    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendFileList();
            handler.postDelayed(this, REFRESH_PERIOD);
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendFileList();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService from Android 8: it must show its notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.launcher_service_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.screenshot)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.launcher_service_running))
                    .build();
            startForeground(1, notification);
        }

        registerReceiver(refreshReceiver, new IntentFilter("refresh.file.broadcast.info"));
        handler.post(refreshTask);

        WifiP2pUtils.getInstance(this).acceptOpenAlertWindow();
    }

    private void sendFileList() {
        Intent intent = new Intent(MediaProjectionActivity.BROADCAST_MSG_FILE_LIST);
        intent.putStringArrayListExtra("FileList",
                CommonUtils.getDirFiles(new File(MediaProjectionActivity.DEFAULT_VIDEO_PATH), this));
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        unregisterReceiver(refreshReceiver);
    }
}
