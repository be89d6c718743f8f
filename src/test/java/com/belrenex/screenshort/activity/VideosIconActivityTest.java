/*
 * Drives VideosIconActivity under Robolectric on mp4 files built by hand in a folder on the
 * emulated external storage. setUp registers MediaStoreProvider and makes the folder. video writes
 * a minimal mp4 whose header carries a chosen duration, and open starts the activity as a folder
 * tap would, then waits for the grid. Tests read grid cells through shown and press cell buttons
 * through click. They then check what the activity starts, which dialogs, toasts and popups
 * appear, and how the adapter mixes file maps with ad views.
 */
package com.belrenex.screenshort.activity;

import static com.belrenex.screenshort.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.host.MediaStoreProvider;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The grid of a folder's videos, opened as the launcher opens it, over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideosIconActivityTest {
    private File folder;
    private VideosIconActivity activity;
    private GridView grid;

    @Before
    public void setUp() {
        // Registered before any test calls open, so it is in place when the activity first scans.
        MediaStoreProvider.register();
        folder = new File(Environment.getExternalStorageDirectory(), "feifei_videoRecord/2024年5月");
        folder.mkdirs();
    }

    /** An mp4 (ftyp, moov/mvhd with its duration, mdat) modified at the given minute. */
    private File video(String name, int seconds, int mdatBytes, int minute) throws Exception {
        // Total size is the 16-byte ftyp box, the 116-byte moov box (8-byte header plus a 108-byte
        // mvhd), an 8-byte mdat header and mdatBytes of payload; for mdatBytes 1700 that is 1840
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + 116 + 8 + mdatBytes);
        // ftyp box: its size, its type with major brand isom, and a minor version.
        b.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        // After the mvhd version/flags, creation and modification fields come timescale 1000 and
        // duration seconds * 1000, so duration / timescale gives back seconds; the rest of the 108
        // bytes stays zero from allocate.
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        // Jumps to the end of moov, since only the first fields of mvhd were written.
        b.position(16 + 116);
        // The mdat size counts its own 8-byte header; its payload stays zeros.
        b.putInt(8 + mdatBytes).put("mdat".getBytes());
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(b.array());
        out.close();
        // A fixed base plus minute minutes, so a larger minute is newer and sorts earlier in the
        // grid.
        file.setLastModified(1715480000000L + minute * 60000L);
        return file;
    }

    /** As the launcher starts it for a tapped folder; waits until the grid holds that many items. */
    private void open(final int items) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideosIconActivity.class)
                .putExtra("fileName", folder.getAbsolutePath()).putExtra("shortName", "2024年5月");
        activity = Robolectric.buildActivity(VideosIconActivity.class, intent).setup().get();
        grid = activity.findViewById(R.id.videosIconGridView);
        // items counts ad views as well as files; only at least one laid-out cell is required,
        // because a long grid does not lay out every item at once.
        waitFor(() -> grid.getAdapter().getCount() == items && grid.getChildCount() > 0);
    }

    /**
     * position indexes laid-out children, so it matches the adapter position only while the grid
     * is scrolled to the top.
     */
    private String shown(int position, int id) {
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void click(int position, int id) {
        grid.getChildAt(position).findViewById(id).performClick();
    }

    /** Scrolls the ad at that position into view and taps its close mark. */
    private void tapCloseMark(int position) {
        // setSelection scrolls the grid; idling the main looper for a second lets layout run
        // before the visibility check.
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(grid.getFirstVisiblePosition() <= position && position <= grid.getLastVisiblePosition());
        ArrayList<View> marks = new ArrayList<>();
        ((View) grid.getAdapter().getItem(position)).findViewsWithText(marks, "关闭", View.FIND_VIEWS_WITH_TEXT);
        marks.get(0).performClick();
    }

    @Test
    public void gridShowsOnlyItsFolderNewestFirstWithAdsAt3_11_19ThatTapsDontPlayAndCloseMarksRemove() throws Exception {
        List<String> newestFirst = new ArrayList<>();
        // Video i gets 60 + i seconds, 100 * i payload bytes and minute i, so v17 is newest;
        // inserting each name at index 0 builds the newest-first order.
        for (int i = 0; i < 18; i++) {
            video("v" + i + ".mp4", 60 + i, 100 * i, i);
            newestFirst.add(0, "v" + i + ".mp4");
        }
        // A sibling folder whose path starts with this folder's path; its file has minute 30 and
        // would be newest if listed, and the expected 21 items are the 18 videos plus 3 ads.
        File other = new File(folder.getPath() + "_extra");
        other.mkdirs();
        // Written in folder first, then moved, so only the sibling holds it.
        assertTrue(video("other.mp4", 5, 10, 30).renameTo(new File(other, "other.mp4")));
        open(21);
        assertEquals("2024年5月的视频", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals("v17.mp4", shown(0, R.id.video_grid_name));
        // v17 has 77 seconds, shown as 01:17, and 16 + 116 + 8 + 1700 = 1840 bytes; 1840 / 1024 is
        // about 1.797, shown as 1.80KB.
        assertEquals("时长：01:17", shown(0, R.id.video_grid_time));
        assertEquals("大小：1.80KB", shown(0, R.id.video_grid_size));
        assertEquals(new File(folder, "v17.mp4").getPath(), shown(0, R.id.video_grid_address));

        List<String> names = new ArrayList<>();
        List<Integer> ads = new ArrayList<>();
        // Items are either NativeExpressADView instances or maps with a fileName key; with ads at
        // 3, 11 and 19 the videos fill 0-2, 4-10, 12-18 and 20, which makes 18.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof NativeExpressADView) {
                ads.add(i);
            } else {
                names.add(((Map) item).get("fileName").toString());
            }
        }
        assertEquals(newestFirst, names);
        assertEquals(Arrays.asList(3, 11, 19), ads);

        // A press and release 10 px and 20 px inside the ad cell; after a second of idling nothing
        // has been started and the activity stays open, so a tap on an ad plays nothing.
        View adCell = grid.getChildAt(3);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, adCell.getLeft() + 10, adCell.getTop() + 20, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Closing the ad at 3 moves every later item up one, so the second ad goes from 11 to 10
        // and is closed there; the third ends at 19 - 2 = 17, and v14, the fourth-newest video,
        // moves into position 3.
        tapCloseMark(3);
        tapCloseMark(10);
        assertEquals(19, grid.getAdapter().getCount());
        assertEquals("v14.mp4", ((Map) grid.getAdapter().getItem(3)).get("fileName"));
        assertTrue(grid.getAdapter().getItem(17) instanceof NativeExpressADView);
    }

    @Test
    public void tapPlaysTheVideoAndMoreOpensThePopup() throws Exception {
        // With a single file no ad position is reached, so the grid holds exactly one item.
        File v = video("a.mp4", 5, 10, 1);
        open(1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(v), play.getData());
        assertEquals("video/*", play.getType());

        // The more button opens a popup window whose content includes a play entry.
        click(0, R.id.video_grid_more);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.popupMorePlay) != null);
    }

    @Test
    public void aTapWhileARescanWaitsToBeShownPlaysTheVideoTheGridShows() throws Exception {
        // Five videos give six items, newest first with the ad at 3, so position 4 is v1.
        for (int i = 0; i < 5; i++) {
            video("v" + i + ".mp4", 5, 10, i);
        }
        open(6);
        // The loop below spins while the main looper is idle, which ends once a task has been
        // posted to it but not yet run, and fails after 15 seconds.
        activity.refreshVideoDatas();
        // the rescan is done; its list waits on the main thread to be shown
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The tap lands before that posted task runs; the played URI must be the file the adapter
        // holds at position 4 at tap time.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        File shown = new File(((Map) grid.getAdapter().getItem(4)).get("filePath").toString());
        assertEquals(Uri.fromFile(shown), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void renameRefusesAnEmptyNameThenRenamesAndTheGridShowsIt() throws Exception {
        File v = video("old.mp4", 5, 10, 1);
        open(1);
        click(0, R.id.video_grid_modify);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.dialogModifyNameEdit);
        // The edit box starts with the name without its .mp4 extension.
        assertEquals("old", edit.getText().toString());

        // A name of only spaces counts as empty: a toast appears, the file stays, and the dialog
        // remains open for another try.
        edit.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.dialog_modify_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(v.exists());
        assertTrue(dialog.isShowing());

        edit.setText("new");
        // The positive button renames old.mp4 to new.mp4, with the extension added back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(v.exists());
        assertTrue(new File(folder, "new.mp4").exists());
        // The grid refreshes asynchronously, so the new name is polled for; the count stays 1,
        // with no row left for the old name.
        waitFor(() -> "new.mp4".equals(shown(0, R.id.video_grid_name)));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void deleteAsksFirstThenDeletesRefreshesAndToasts() throws Exception {
        video("keep.mp4", 5, 10, 1);
        // gone has the later minute, so it sits at position 0 and receives the delete clicks.
        File gone = video("12日10时30分05秒.mp4", 5, 10, 2);
        open(2);
        click(0, R.id.video_grid_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the file name between brackets.
        assertEquals("确定删除 [ 12日10时30分05秒.mp4 ]", shadowOf(dialog).getMessage().toString());
        // Negative cancels; idling runs any posted work before checking that the file still
        // exists.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gone.exists());

        click(0, R.id.video_grid_delete);
        // Positive deletes the file, shows a toast and refreshes the grid, which then shows only
        // keep.mp4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gone.exists());
        assertEquals("视频已删除", ShadowToast.getTextOfLatestToast());
        waitFor(() -> grid.getAdapter().getCount() == 1 && "keep.mp4".equals(shown(0, R.id.video_grid_name)));
    }

    @Test
    public void shareHandsTheFileToTheSystemShareSheet() throws Exception {
        File v = video("a.mp4", 5, 10, 1);
        open(1);
        click(0, R.id.video_grid_share);
        // Share starts a chooser wrapping a SEND intent whose stream extra is the file URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(v), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
