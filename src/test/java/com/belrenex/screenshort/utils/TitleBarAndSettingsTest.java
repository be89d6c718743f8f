/*
 * Drives the recording screen's settings popup and the title bar through the real screens under
 * Robolectric. The first test opens the popup with the menu key, changes three settings, grants
 * capture, starts a recording with a tap and reads the settings back from the MediaRecorder the
 * recording utility holds. The second checks the title text, the hidden about button and that back
 * finishes the demo screen.
 */
package com.belrenex.screenshort.utils;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.activity.DemoShowActivity;
import com.belrenex.screenshort.activity.MediaProjectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import static com.belrenex.screenshort.Phone.captureGranted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title bar and the recording settings popup, through the screens that show them. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarAndSettingsTest {

    @Test
    public void menuKeySettingsAreUsedByTheNextRecording() {
        new File("/data/data/com.belrenex.screenshort").mkdirs();
        ActivityController<MediaProjectionActivity> controller = Robolectric.buildActivity(MediaProjectionActivity.class).setup();
        MediaProjectionActivity activity = controller.get();

        // the menu key opens the settings popup; the user turns on the voice, picks 8M and landscape
        View decor = activity.getWindow().getDecorView();
        // The key is sent as a down then an up event, as a real key press would be.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The popup is looked up through the application's shadow, which tracks the most recently
        // shown popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View settings = popup.getContentView();
        settings.findViewById(R.id.popupEnableVoice).performClick();
        settings.findViewById(R.id.popupQuality8).performClick();
        settings.findViewById(R.id.popupLandscape).performClick();

        // the system grants capture (a stand-in projection binder), then the user taps record; as on the
        // phone, MediaProjection's "callback required" change is off for an app targeting SDK 22
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        try {
            // The screen asked for capture during setup; that request is taken from the queue and
            // answered as granted.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, captureGranted());
            // The record button gets real touch events, since performClick would not dispatch
            // touch events to the view.
            tap(activity.findViewById(R.id.recordFixedBtn));

            // The recorder is read from the private mediarecorder field of the recording utility's
            // instance for this activity.
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(
                    ScreenRecordUtil.getInstance(activity), "mediarecorder"));
            // Choosing 8M shows up as 8 * 1024 * 1024 = 8388608 bit/s.
            assertEquals(8 * 1024 * 1024, recorder.getVideoEncodingBitRate());
            assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
            // Landscape shows up as a video wider than it is tall.
            assertTrue(recorder.getVideoWidth() > recorder.getVideoHeight());

            tap(activity.findViewById(R.id.recordFixedBtn));
        } finally {
            // The screen is taken through pause and stop before destroy, and the overrides are
            // cleared only after that teardown.
            controller.pause().stop().destroy();
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void titleBarShowsTheTitleAndBackFinishes() {
        // The type extra set to record selects the mirror title and hides the about button.
        DemoShowActivity activity = Robolectric.buildActivity(DemoShowActivity.class,
                new Intent().putExtra("type", "record")).setup().get();
        assertEquals(activity.getString(R.string.mirror_title), ((TextView) activity.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.title_about).getVisibility());

        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both events have the same down time and lie at (5, 5), inside any view at least 6 pixels
     * square.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
