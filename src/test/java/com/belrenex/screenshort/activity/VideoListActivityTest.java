/*
 * Drives VideoListActivity under Robolectric against real files in a folder on the emulated
 * external storage. setUp makes the folder and clears two static singletons. Each test writes
 * files with chosen modification times, then open starts the activity with the folder's path and
 * short name and waits until every row is laid out. tearDown ends the activity that open started.
 * The first test checks rows, playing and swipe-to-delete; the second follows a file from the
 * swipe menu's share item, through the device dialog, into MainApplication.SHARE_PATH, then stops
 * the httpd process and the receiver.
 */
package com.belrenex.screenshort.activity;

import static com.belrenex.screenshort.Phone.stopShareReceiver;
import static com.belrenex.screenshort.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.utils.WifiControl;
import com.belrenex.screenshort.utils.WifiP2pUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** The list of a folder's files, started by intent, and sending a file to a nearby device. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    /**
     * killHttpd builds the expected httpd command line from this directory, so an httpd started
     * from any other path would not be matched and would keep running.
     */
    private static final String WORKSPACE = "/data/data/com.belrenex.screenshort";
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    /**
     * Set by open and ended by tearDown, so every test calls open before it finishes.
     */
    private ActivityController<VideoListActivity> controller;
    private ListView list;

    @BeforeClass
    public static void install() {
        // the app's data dir, made at install; MainApplication copies busybox into it
        new File(WORKSPACE).mkdirs();
    }

    @Before
    public void setUp() {
        // Both tests list this folder; open passes its absolute path as the fileName extra.
        folder = new File(Environment.getExternalStorageDirectory(), "feifei_videoRecord/2024年5月");
        folder.mkdirs();
        // the singletons of a process: each test is a new one
        ReflectionHelpers.setStaticField(WifiP2pUtils.class, "singleWifiP2p", null);
        ReflectionHelpers.setStaticField(WifiControl.class, "wifiControl", null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Writes the bytes to a new file in folder and sets its modification time to a fixed base plus
     * minute minutes, so a larger minute means a newer file: minute 2 lands 120000 ms after the
     * base and 60000 ms after minute 1.
     */
    private File file(String name, byte[] bytes, int minute) throws IOException {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        file.setLastModified(1715480000000L + minute * 60000L);
        return file;
    }

    /**
     * setup() takes the activity through create, start, resume and a visible layout; waitFor then
     * polls until both the adapter count and the number of laid-out rows equal rows, since reading
     * list.getChildAt earlier could hit rows not yet built.
     */
    private void open(final int rows) throws Exception {
        Intent intent = new Intent(app, VideoListActivity.class)
                .putExtra("fileName", folder.getAbsolutePath()).putExtra("shortName", "2024年5月");
        controller = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.videoList);
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
    }

    /**
     * row indexes laid-out children, so it matches the adapter position only while the list is
     * scrolled to the top.
     */
    private String shown(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Swipes the row left across the list, then taps its menu item (0 share, 1 delete). */
    private void swipeAndTap(int row, int menuIndex) {
        View view = list.getChildAt(row);
        // The vertical middle of the row, so every event of the gesture stays on that row.
        float y = view.getTop() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture runs from 5 px inside the right edge, through the middle at 50 ms, to 5 px
        // from the left edge at 150 ms: a left swipe across nearly the full width.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, y, 0));
        // The row's first child is taken as the menu container with its items in order; asserting
        // that it is visible proves the swipe opened the menu before the click.
        View menuItem = ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getChildAt(menuIndex);
        assertEquals(View.VISIBLE, ((View) menuItem.getParent()).getVisibility());
        menuItem.performClick();
    }

    @Test
    public void listShowsFilesWithSizesTapPlaysSwipeDeleteRemovesAndRescans() throws Exception {
        // a.mp4 has minute 1 and b.mp4 minute 2, so b.mp4 is newer and comes first; 2048 bytes is
        // 2048 / 1024 = 2.00KB, while 100 bytes is under one KB and is shown in bytes.
        file("a.mp4", new byte[2048], 1);
        File newest = file("b.mp4", new byte[100], 2);
        open(2);
        // The title is the shortName extra followed by a fixed suffix.
        assertEquals("2024年5月的视频", ((TextView) controller.get().findViewById(R.id.title_text)).getText().toString());
        assertEquals("b.mp4", shown(0, R.id.video_list_name));
        assertEquals("大小：100.00B", shown(0, R.id.video_list_size));
        assertEquals("大小：2.00KB", shown(1, R.id.video_list_size));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newest), play.getData());

        // Menu item 1 deletes: the file is gone at once, but the row leaves the list
        // asynchronously, so the remaining row is polled for.
        swipeAndTap(0, 1);
        assertFalse(newest.exists());
        waitFor(() -> list.getAdapter().getCount() == 1 && "a.mp4".equals(shown(0, R.id.video_list_name)));
    }

    @Test
    public void sendToNearbyDeviceServesTheFileAndItArrivesWholeInTheShareFolder() throws Exception {
        // the receiving end, as BackgroundService starts it; this device is on Wi-Fi at 127.0.0.1
        stopShareReceiver();
        // Called on a fresh singleton, since setUp cleared it; the shadowed Wi-Fi below gives this
        // device the loopback address, so sender and receiver meet within this process.
        WifiP2pUtils.getInstance(app).acceptOpenAlertWindow();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // MainApplication's copy of busybox into its data dir ends first
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads whose class is declared inside MainApplication do the busybox copy; joining
            // them ensures the binary is complete before the dialog starts httpd from it.
            if (thread.getClass().getEnclosingClass() == MainApplication.class) {
                thread.join();
            }
        }

        // 300 * 1024 = 307200 bytes, shown as 300.00KB; the fixed seed 7 gives the same content on
        // every run, so a truncated or corrupted transfer fails the byte comparison.
        byte[] bytes = new byte[300 * 1024];
        new Random(7).nextBytes(bytes);
        File video = file("12日10时30分05秒.mp4", bytes, 1);
        File arrived = new File(MainApplication.SHARE_PATH, video.getName());
        // A file left by an earlier run would pass the checks without any transfer taking place,
        // so it is removed first.
        arrived.delete();
        open(1);
        try {
            // Menu item 0 opens the send dialog, which shows the scanning hint while no device is
            // known.
            swipeAndTap(0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("文件名：12日10时30分05秒.mp4\n大小：300.00KB",
                    ((TextView) dialog.findViewById(R.id.sendFileNameText)).getText().toString());
            View hint = dialog.findViewById(R.id.scanAcceptDeviceLinear);
            assertEquals(View.VISIBLE, hint.getVisibility());

            // the discovery of BackNettyService finds this device
            ArrayList<HashMap<String, Object>> devices = new ArrayList<>();
            HashMap<String, Object> device = new HashMap<>();
            device.put("name", "本机");
            device.put("address", "127.0.0.1");
            devices.add(device);
            // The broadcast carries a list of maps with name and address keys; the dialog fills
            // its device list from it and hides the hint once a device is present.
            app.sendBroadcast(new Intent("refresh.device.broadcast.info").putExtra("deviceList", devices));
            final ListView devicesList = dialog.findViewById(R.id.p2pDevicesList);
            waitFor(() -> devicesList.getChildCount() == 1);
            assertEquals(View.GONE, hint.getVisibility());
            assertEquals("127.0.0.1", ((TextView) devicesList.getChildAt(0).findViewById(R.id.mirrorAddress)).getText().toString());

            // Choosing the device closes the dialog and the transfer runs in the background; the
            // arrived path reaching the media scanner is what the wait treats as the end of the
            // transfer.
            devicesList.performItemClick(devicesList.getChildAt(0), 0, 0);
            assertFalse(dialog.isShowing());
            waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(arrived.getPath()));
            assertArrayEquals(bytes, Files.readAllBytes(arrived.toPath()));
            // Among the recorded broadcasts there must be a progress broadcast reaching 100 and a
            // completion broadcast.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertTrue(sent.stream().anyMatch(i -> "broadcast.file.share.progress".equals(i.getAction())
                    && i.getIntExtra("progress", 0) == 100));
            assertTrue(sent.stream().anyMatch(i -> "broadcast.file.share.complete".equals(i.getAction())));
        } finally {
            // Runs even when an assertion fails, so neither the httpd on port 23459 nor the
            // receiver outlives the test.
            killHttpd();
            stopShareReceiver();
        }
    }

    /** Ends the busybox httpd that the share dialog started, by its pid. */
    private void killHttpd() throws Exception {
        // The command line expected in /proc, with its arguments joined by single spaces.
        String command = WORKSPACE + "/busybox httpd -p 23459 -h " + folder.getAbsolutePath();
        // Each numeric entry under /proc is a process id; its cmdline file holds the arguments
        // separated by NUL bytes, which are turned into spaces before comparing with command.
        File[] processes = new File("/proc").listFiles();
        for (File process : processes) {
            File cmdline = new File(process, "cmdline");
            if (process.getName().matches("\\d+") && cmdline.canRead()
                    && new String(Files.readAllBytes(cmdline.toPath()), "UTF-8").replace('\0', ' ').trim().equals(command)) {
                // Runs the kill command on that pid; waitFor blocks until kill has returned.
                Runtime.getRuntime().exec(new String[]{"kill", process.getName()}).waitFor();
            }
        }
    }
}
