/*
 * Runs the ad SDK's download service. onCreate initializes the SDK and then builds an
 * InMemoryAppDownloadManager, which onBind returns and the static downloadManager field publishes.
 * postNotification queues status events on one background thread. buildNotification maps each
 * status code to notification text, progress or a retry action, keyed by the ad's package name. A
 * connectivity receiver refreshes the manager's tasks, and retry intents sent back to the service
 * restart a download in onStartCommand.
 */
package com.brarofen.ads.sdk.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ad;
import android.util.Log;
import android.widget.Toast;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AdsSdkContext;
import com.brarofen.ads.sdk.IAppDownloadManager;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.models.Ad;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDownloadService extends Service {

  InMemoryAppDownloadManager memoryManager;

  private IBinder binder;

  public static IAppDownloadManager downloadManager;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Weak keys mean an entry disappears once its Ad is no longer strongly referenced anywhere else.
   */
  final WeakHashMap<Ad, ad> notificationBuilders = new WeakHashMap<Ad, android.support.v4.app.ad>();

  final WeakHashMap<Ad, Bitmap> notificationIcons = new WeakHashMap<Ad, Bitmap>();

  private NotificationManager notificationManager;

  Handler handler;

  PendingIntent serviceIntent;

  int appIcon;

  /**
   * Registered in onCreate only after the SDK initializes; each connectivity change asks the
   * manager to refresh its tasks.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      memoryManager.refreshTasks();
    }

  };

  /**
   * 更新Notification，以广告包名的hashCode作为通知id
   */
  private void showNotification(DownloadServiceNotificationEvent event, ad builder) {
    notificationManager.notify(event.ad.packageName.hashCode(), builder.b());
  }

  public void postNotification(DownloadServiceNotificationEvent event) {
    // The executor has a single thread, so queued notification tasks run one at a time in the
    // order they were posted.
    executor.execute(new DownloadTask(this, event));
  }

  public void buildNotification(DownloadServiceNotificationEvent event, ad builder) {
    switch (event.status) {
      case 1:
        showNotification(event,
            builder.b(getResources().getText(R.string.notification_waiting_for_download)));
        break;
      case 2:
        showNotification(event, builder.b(getString(R.string.wait_wifi)).a(event.percent, true)
            .a());
        break;
      case 3:
        // Only 0..100 counts as a known percent: 42 gives the text with " 42%" and false as the
        // second argument, while -1 or 150 gives plain text and true.
        boolean isPrecisionDownload = event.percent >= 0 && event.percent <= 100;
        showNotification(event, builder.b(
            isPrecisionDownload ? getString(R.string.downloading) + " " + event.percent + "%"
                : getString(R.string.downloading))
        .a(event.percent, !isPrecisionDownload).a());
        break;
      case 4:
        // Only percent 100 removes the notification; any other value turns it into a retry action
        // and shows a toast.
        if (event.percent != 100) {
          Intent intent = new Intent(this, getClass());
          intent.putExtra("retry_ad", event.ad);
          // The request code is the ad's hashCode, so different ads get separate PendingIntents
          // instead of one shared intent.
          showNotification(
              event,
              builder
                  .a(PendingIntent.getService(this, event.ad.hashCode(), intent, 0))
                  .b(getResources().getText(R.string.notification_touch_to_retry)));
          Toast.makeText(this, R.string.download_failed_toast, Toast.LENGTH_LONG).show();
        } else {
          notificationManager.cancel(event.ad.packageName.hashCode());
        }
        break;
      default:
        // Any status outside 1 to 4 is rejected with an exception.
        throw new RuntimeException("wtf?");
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    Log.d("AppDownloadService", "AppDownloadService.onCreate start");

    super.onCreate();

    try {
      // If the package lookup fails, appIcon keeps its default of 0.
      appIcon = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
    } catch (PackageManager.NameNotFoundException e) {
    }

    handler = new Handler();
    serviceIntent =
        PendingIntent.getService(this, 0, new Intent(this, AppDownloadService.class), 0);

    try {
      // On failure this returns before memoryManager is set, which onDestroy uses to skip the
      // cleanup and onStartCommand to skip a retry.
      Ads.commonInit(this);
    } catch (Exception e) {
      Log.e("AppDownloadService", "init failed", e);
      stopSelf();
      return;
    }

    AdsSdkContext.eventBus.register(this);

    final IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityReceiver, filter);

    memoryManager = new InMemoryAppDownloadManager();
    binder = memoryManager.asBinder();
    notificationManager =
        (NotificationManager) AdsSdkContext.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Published last, so the static reference is set only after the manager, binder and
    // notification manager exist.
    downloadManager = memoryManager;
    Log.d("AppDownloadService", "AppDownloadService.onCreate done");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // nothing was registered when initialization failed in onCreate
    if (memoryManager != null) {
      unregisterReceiver(connectivityReceiver);
      memoryManager.running = false;
      AdsSdkContext.eventBus.unregister(this);
      memoryManager.release();
      notificationManager.cancelAll();
    }
    // Runs even when init failed; shutdown accepts no new tasks but lets already queued ones
    // finish.
    executor.shutdown();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("AppDownloadService", "AppDownloadService.onStartCommand start");
    // After a sticky restart the intent may be null, and a failed init leaves memoryManager null;
    // either case skips the retry.
    if (intent != null && memoryManager != null) {
      Ad retryAd = intent.getParcelableExtra("retry_ad");
      if (retryAd != null) {
        Log.d("AppDownloadService", "retry: " + retryAd.packageName);
        // Uses the same package-name hash id as showNotification, so the retry notification is
        // cleared before the download starts again.
        notificationManager.cancel(retryAd.packageName.hashCode());
        try {
          memoryManager.startDownload(retryAd);
        } catch (RemoteException e) {
          Log.d("AppDownloadService", "retry ad " + retryAd.packageName + " failed", e);
        }
      }
    }
    Log.d("AppDownloadService", "AppDownloadService.onStartCommand done");
    // START_STICKY asks the system to recreate the service after it is killed, which is why a null
    // intent must be handled above.
    return START_STICKY;
  }

}
