/*
 * Launches MediaProjectionActivity from a MAIN/LAUNCHER intent under Robolectric and checks its
 * jobs. These cover the folder list of the video path, recording through the floating or fixed
 * button with and without a countdown, capture-permission results, swipe deletion, the entry
 * links, the back-twice exit and overlay-permission handling. launch() takes the capture request
 * off the queue, then creates and starts the services the screen started, so each test begins with
 * the screen resumed and its services running. freshProcess and close reset the static floating
 * button, compatibility overrides, the receiver on port 9393, services and created folders.
 * Recording is observed through the count of virtual displays and the paths handed to the media
 * scanner.
 */
package com.belrenex.screenshort.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.compat.Compatibility;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.mirror.BackNettyService;
import com.belrenex.screenshort.mirror.ClientStartActivity;
import com.belrenex.screenshort.service.BackgroundService;
import com.belrenex.screenshort.utils.ScreenRecordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static com.belrenex.screenshort.Phone.captureGranted;
import static com.belrenex.screenshort.Phone.startServices;
import static com.belrenex.screenshort.Phone.stopShareReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen's jobs, each run from the launcher entry as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
    /**
     * The Robolectric application; helpers use it for system services, preferences and the package
     * name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MediaProjectionActivity> controller;
    private MediaProjectionActivity activity;
    /**
     * The startActivityForResult the screen made on launch. Tests answer it through receiveResult
     * with its intent so the result reaches the request code the screen chose; it is read again
     * when the fixed button asks a second time.
     */
    private ShadowActivity.IntentForResult captureRequest;
    /**
     * Filled by launch in start order: index 0 is BackgroundService and index 1 BackNettyService,
     * as the first test asserts. Destroyed in close.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Folders made by folder(), deleted in close.
     */
    private final List<File> folders = new ArrayList<>();

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void install() {
        // the app's data dir, made by Android at install
        new File("/data/data/com.belrenex.screenshort").mkdirs();
    }

    @Before
    public void freshProcess() {
        // btn_floatView is static and outlives any one activity; clearing it lets each test start
        // as a new process would.
        MediaProjectionActivity.btn_floatView = null;
        // a phone keeps change 269849258 (projection callback required) off for the app's target SDK 22;
        // Robolectric turns every change on
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    }

    /** Starts the screen as the launcher does, then creates and starts the services it started, as Android does. */
    private void launch(boolean overlayPermission) throws Exception {
        // Any receiver still listening on port 9393 from an earlier test is reset before the app
        // starts its own.
        stopShareReceiver();
        // Sets what Settings.canDrawOverlays reports to the app from here on; tests change it
        // later to simulate the user allowing the overlay.
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        // discovery of BackNettyService on loopback only
        app.getSharedPreferences("netty_config", 0).edit().putString("broadcast_address", "127.0.0.1").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MediaProjectionActivity.class.getName());
        controller = Robolectric.buildActivity(MediaProjectionActivity.class, launcher).setup();
        activity = controller.get();
        // Taken right after setup, so it is the capture request made during startup.
        captureRequest = shadowOf(activity).getNextStartedActivityForResult();
        // Drops one started activity from the queue.
        shadowOf(activity).getNextStartedActivity();
        // Creates and starts, in order, each service the screen's startup asked for.
        startServices(app, services);
        // Runs the main-looper tasks already due without moving the clock.
        idle();
    }

    @After
    public void close() throws Exception {
        // Some tests destroy the screen themselves; this keeps close from destroying it twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        stopShareReceiver();
        MediaProjectionActivity.btn_floatView = null;
        // Undoes the setOverrides made in freshProcess.
        Compatibility.clearOverrides();
        for (File folder : folders) {
            folder.delete();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the paused looper's clock by ms and runs what falls due, so the screen's timers
        // run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.recordList);
    }

    /**
     * Each adapter item is a Map whose "text" entry is the row's shown name.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            rows.add(((Map<?, ?>) list().getItemAtPosition(i)).get("text").toString());
        }
        return rows;
    }

    /** The shown row of a folder, scrolled to. */
    private View row(String name) {
        // name must be listed; indexOf gives -1 otherwise and the lookup below fails.
        int position = rows().indexOf(name);
        list().setSelection(position);
        idle();
        // A ListView has children only for visible rows, so the child index is the position minus
        // the first visible one: position 12 with row 10 on top is child 2.
        View row = list().getChildAt(position - list().getFirstVisiblePosition());
        assertEquals(name, ((TextView) row.findViewById(R.id.videoFileName)).getText().toString());
        return row;
    }

    private File folder(String name) {
        // Made under DEFAULT_VIDEO_PATH before launch, so the list shows it on startup.
        File folder = new File(MediaProjectionActivity.DEFAULT_VIDEO_PATH, name);
        folder.mkdirs();
        folders.add(folder);
        return folder;
    }

    private static void touch(View view, int action, float x, float y) {
        // Coordinates are relative to the view; down and event times are 0 and there is no meta
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down and up at the same point with no move in between; the drag in the last test moves
     * between them.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private View floatingButton() {
        // Searches the views added through the WindowManager and returns the one holding floatBtn;
        // null when no floating window was added.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Activity.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.floatBtn) != null) {
                return view;
            }
        }
        return null;
    }

    private int virtualDisplays() {
        // The default display is always listed, so subtracting one counts the virtual displays: 0
        // when idle, 1 while a recording runs.
        return app.getSystemService(DisplayManager.class).getDisplays().length - 1;
    }

    private static String toast() {
        // Only the latest toast; an assert right after an action sees that action's toast only if
        // it showed one.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void appStartShowsTheFoldersOfTheVideoPath() throws Exception {
        folder("2024年5月");
        launch(true);

        // MainApplication copied the assets' files/ into its workspace and made the share folder
        for (String name : app.getAssets().list("files")) {
            File copied = new File("/data/data/com.belrenex.screenshort", name);
            // The asset stream's available() is taken as the file size. The copy runs off the main
            // thread, so the loop polls up to 100 times at 100 ms, 10 s in all, until the copied
            // length matches.
            long size = app.getAssets().open("files/" + name).available();
            for (int i = 0; i < 100 && copied.length() != size; i++) {
                Thread.sleep(100);
            }
            assertEquals(size, copied.length());
        }
        assertTrue(new File(MainApplication.SHARE_PATH).isDirectory());
        assertEquals(BackgroundService.class, services.get(0).get().getClass());
        assertEquals(BackNettyService.class, services.get(1).get().getClass());
        assertTrue(shadowOf(services.get(0).get()).getLastForegroundNotification() != null);
        boolean shareListener = false;
        // The receiver starts on a background thread, so this polls up to 50 times at 100 ms. A
        // true result means one was listening, and that call also resets it.
        for (int i = 0; i < 50 && !shareListener; i++) {
            Thread.sleep(100);
            shareListener = stopShareReceiver();
        }
        assertTrue(shareListener);
        assertEquals(activity.getString(R.string.video_folder_list), ((TextView) activity.findViewById(R.id.title_text)).getText());
        assertTrue(rows().containsAll(Arrays.asList("共享文件夹", "2024年5月")));

        // a folder made later shows within 10 s
        folder("2024年6月");
        // Advances the looper clock rather than sleeping, so the screen's periodic refresh runs.
        idleFor(10000);
        assertTrue(rows().contains("2024年6月"));
    }

    @Test
    public void floatingButtonRecordsIntoTheMonthFolderAndStops() throws Exception {
        launch(true);
        // The granted result carries a projection token; the screen answers with the auth_ok
        // toast.
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_OK, captureGranted());
        assertEquals(activity.getString(R.string.auth_ok), toast());

        View floating = floatingButton();
        Button button = (Button) floating.findViewById(R.id.floatBtn);
        TextView time = (TextView) floating.findViewById(R.id.floatTime);
        // The tap goes to the floating window's root, not the button inside it.
        tap(floating);
        assertEquals(activity.getString(R.string.record_start), toast());
        // Recording is marked by the "stop" tag and the quitlink background.
        assertEquals("stop", button.getTag());
        assertEquals(R.drawable.quitlink, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(1, virtualDisplays());

        // Real time passes here because the timer text depends on the wall clock; after about 1.5
        // s it reads 00:01 or 00:02.
        Thread.sleep(1500);
        idle();
        assertTrue(time.getText().toString().matches("00:0[12]"));

        tap(floating);
        assertEquals(activity.getString(R.string.record_stop), toast());
        assertEquals("start", button.getTag());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(0, virtualDisplays());
        String video = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // Expected path: DEFAULT_VIDEO_PATH, then a folder of four-digit year, 年, one- or
        // two-digit month and 月, then a file of two-digit day, hour, minute and second with 日, 时,
        // 分, 秒 and .mp4.
        assertTrue(video, video.matches(Pattern.quote(ScreenRecordUtil.DEFAULT_VIDEO_PATH) + "\\d{4}年\\d{1,2}月/\\d\\d日\\d\\d时\\d\\d分\\d\\d秒\\.mp4"));
        assertTrue(new File(video).getParentFile().isDirectory());
    }

    @Test
    public void withEnableTimeTheCountdownShowsBeforeRecording() throws Exception {
        // Set before launch so the screen reads it at startup.
        app.getSharedPreferences("record", 0).edit().putBoolean("enableTime", true).commit();
        launch(true);
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_OK, captureGranted());
        View floating = floatingButton();
        Button button = (Button) floating.findViewById(R.id.floatBtn);

        tap(floating);
        idle();
        // Traced on the looper clock: right after the tap the button shows 6, after 3 s it shows 3
        // with no display yet, and after 6 s the text clears, record_start shows and one display
        // exists.
        assertEquals("6", button.getText().toString());
        idleFor(3000);
        assertEquals("3", button.getText().toString());
        assertEquals(0, virtualDisplays());
        idleFor(3000);
        assertEquals("", button.getText().toString());
        assertEquals(activity.getString(R.string.record_start), toast());
        assertEquals(1, virtualDisplays());
        // Stops the recording that the countdown started.
        tap(floating);

        // stopped during the countdown: no recording starts when it would have ended
        tap(floating);
        idleFor(2000);
        tap(floating);
        assertEquals("", button.getText().toString());
        idleFor(5000);
        assertEquals(0, virtualDisplays());
        assertEquals("start", button.getTag());
    }

    @Test
    public void captureResultsGiveTheirToasts() throws Exception {
        launch(true);
        Button button = (Button) floatingButton().findViewById(R.id.floatBtn);
        // A result under request code 2 with no data gives the no_auth toast.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.no_auth), toast());
        // A cancelled capture gives refuse_auth and leaves the button in its start state.
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.refuse_auth), toast());
        assertEquals("start", button.getTag());
        // nothing was recorded, so nothing is handed to the media scanner
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void captureGrantedToARecreatedScreenBeforeItResumesIsKept() throws Exception {
        // the screen was recreated (e.g. turned) while the capture dialog was up: Android hands it the
        // result before onResume
        ShadowSettings.setCanDrawOverlays(true);
        // create and start without resume, so the result arrives between start and resume.
        controller = Robolectric.buildActivity(MediaProjectionActivity.class).create().start();
        activity = controller.get();
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, captureGranted());
        assertEquals(activity.getString(R.string.auth_ok), toast());
        controller.resume();
        // After resuming, the screen makes no new capture request because the granted one was
        // kept.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leavingWhileRecordingSavesTheVideoAndStopsTheTimer() throws Exception {
        launch(true);
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_OK, captureGranted());
        View floating = floatingButton();
        TextView time = (TextView) floating.findViewById(R.id.floatTime);
        tap(floating);
        assertEquals(1, virtualDisplays());

        // Leaving while recording releases the display and hands exactly one file to the media
        // scanner.
        controller.pause().stop().destroy();
        assertEquals(0, virtualDisplays());
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        Thread.sleep(1500);
        idle();
        // After 1.5 s of real time plus idling, the text has not advanced past 00:00.
        assertEquals("00:00", time.getText().toString());
    }

    @Test
    public void leavingRightAfterTheOverlayIsAllowedAddsNoFloatingButton() throws Exception {
        launch(false);
        // The permission flips on after launch; destroying before 2 s of looper time pass means no
        // floating window appears.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().destroy();
        idleFor(2000);
        assertNull(floatingButton());
    }

    @Test
    public void swipedFolderIsDeletedButNotTheShareFolder() throws Exception {
        File old = folder("2023年1月");
        launch(true);

        // The share folder's row ends with the share_folder_delete toast, and the folder itself
        // stays.
        swipeAndDelete("共享文件夹");
        assertEquals(activity.getString(R.string.share_folder_delete), toast());
        assertTrue(new File(MainApplication.SHARE_PATH).isDirectory());

        swipeAndDelete("2023年1月");
        // A dated folder is removed both from disk and from the list, while the share folder's row
        // stays.
        assertFalse(old.exists());
        assertFalse(rows().contains("2023年1月"));
        assertTrue(rows().contains("共享文件夹"));
    }

    private void swipeAndDelete(String name) {
        View row = row(name);
        // Row top is relative to the list, so x and y address the row's middle near the list's
        // right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list().getWidth() - 10;
        touch(list(), MotionEvent.ACTION_DOWN, x, y);
        // A 200 px leftward move opens the row's menu, its first child, whose first item deletes.
        touch(list(), MotionEvent.ACTION_MOVE, x - 200, y);
        touch(list(), MotionEvent.ACTION_UP, x - 200, y);
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
        // Lets the list refresh after the delete before the caller reads rows().
        idle();
    }

    @Test
    public void tappedFolderOpensItsVideos() throws Exception {
        folder("2024年7月");
        launch(true);
        int position = rows().indexOf("2024年7月");
        // The position is passed as both position and id.
        list().performItemClick(row("2024年7月"), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosIconActivity.class.getName(), intent.getComponent().getClassName());
        // fileName is DEFAULT_VIDEO_PATH joined directly with the folder name; shortName is the
        // name alone.
        assertEquals(MediaProjectionActivity.DEFAULT_VIDEO_PATH + "2024年7月", intent.getStringExtra("fileName"));
        assertEquals("2024年7月", intent.getStringExtra("shortName"));
    }

    @Test
    public void entriesOpenMirrorGoodsAndTheDemoVideo() throws Exception {
        launch(true);
        activity.findViewById(R.id.mirrorLinearLayout).performClick();
        assertEquals(ClientStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.faxianLinearLayout).performClick();
        assertEquals(FaxianActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.recordShowText).performClick();
        // The record demo link starts an activity with type "record"; the mirror link also shows
        // the mirror_title toast.
        assertEquals("record", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
        activity.findViewById(R.id.mirrorShowText).performClick();
        assertEquals(activity.getString(R.string.mirror_title), toast());
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(DemoShowActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals("mirror", demo.getStringExtra("type"));

        // the demo screen plays the demo video once its surface is there
        String url = "http://demo-server.example:65525/MapDemoServer/ppshow/mirror.mp4";
        // MediaInfo gives a 30000 ms duration and a 100 ms preparation delay, which is why playing
        // starts only after idleFor(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 100));
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the demo screen creates, so its data source and state can be
        // read.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player[0] = mediaPlayer;
            }
        });
        ActivityController<DemoShowActivity> demoController = Robolectric.buildActivity(DemoShowActivity.class, demo).setup();
        SurfaceView surface = (SurfaceView) demoController.get().findViewById(R.id.demoVideoSurfaceView);
        // Robolectric makes no real surface, so the callbacks registered on the fake holder are
        // called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
        assertFalse(player[0].isPlaying());
        idleFor(100);
        assertTrue(player[0].isPlaying());
        demoController.pause().stop().destroy();
    }

    @Test
    public void backTwiceWithinThreeSecondsFinishes() throws Exception {
        launch(true);
        // The first press gives back_tips. After 3.1 s of wall time the second press counts as a
        // new first press: a second toast and no finish. The third press follows within 3 s and
        // finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_tips), toast());
        Thread.sleep(3100); // the screen times the presses by the wall clock
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOverlayPermissionTheFixedButtonRecordsUntilTheFloatingOneIsAllowed() throws Exception {
        launch(false);
        // With the overlay refused, the screen asks for it through the system settings screen for
        // this package and shows the fixed button instead.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertNull(floatingButton());
        Button fixed = (Button) activity.findViewById(R.id.recordFixedBtn);
        assertEquals(View.VISIBLE, fixed.getVisibility());

        // capture first refused, so the fixed button asks again and records once it is granted
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_CANCELED, null);
        tap(fixed);
        assertEquals(activity.getString(R.string.record_fixed_stop), fixed.getText().toString());
        assertEquals(0, virtualDisplays());
        captureRequest = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(captureRequest.intent, Activity.RESULT_OK, captureGranted());
        assertEquals(1, virtualDisplays());
        // A second tap stops recording and restores the start label.
        tap(fixed);
        assertEquals(activity.getString(R.string.record_fixed_start), fixed.getText().toString());
        assertEquals(0, virtualDisplays());

        // the user allows the overlay and comes back: the floating button replaces the fixed one
        ShadowSettings.setCanDrawOverlays(true);
        // pause then resume stands for returning from settings; 2 s of looper time let the
        // floating window be added and the fixed button hide.
        controller.pause().resume();
        idleFor(2000);
        assertEquals(View.GONE, fixed.getVisibility());
        View floating = floatingButton();
        // Dragged from (10,10) to (40,70), the window's x and y end at 30 and 60, the drag's
        // offset. The tag stays "start", so the drag did not act as a tap.
        touch(floating, MotionEvent.ACTION_DOWN, 10, 10);
        touch(floating, MotionEvent.ACTION_MOVE, 40, 70);
        touch(floating, MotionEvent.ACTION_UP, 40, 70);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(60, params.y);
        assertEquals("start", floating.findViewById(R.id.floatBtn).getTag());
    }
}
