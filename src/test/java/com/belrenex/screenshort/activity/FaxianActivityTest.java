/*
 * Drives FaxianActivity under Robolectric against GoodsServer, whose data is faxian-goods.json. It
 * checks that goods load for the marked category, that tapping another category switches the list,
 * and that tapping and long-pressing a good open its page and share its link. It also checks that
 * a failed load shows an error view that retries on tap, and that the page button and column count
 * react. Each test opens the screen through open or openLoaded, which fill the controller and the
 * two RecyclerView fields the helpers read. waitFor runs the main looper while the app's loading
 * threads post back, and the server is stopped after every test.
 */
package com.belrenex.screenshort.activity;

import static com.belrenex.screenshort.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.host.GoodsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The goods browser against the goods server stand-in (stubs/host, data in faxian-goods.json). */
@RunWith(RobolectricTestRunner.class)
public class FaxianActivityTest {

    /** Each category of faxian-goods.json with its first good: title, price as shown, click_url. */
    private static final String[][] FIRST_GOODS = {
            {"数码", "蓝牙耳机", "¥129.00", "https://item.example/goods/1001"},
            {"服饰", "纯棉T恤", "¥59.00", "https://item.example/goods/1009"},
            {"家居", "保温杯", "¥69.00", "https://item.example/goods/1012"}};

    /**
     * Set by open(); every helper reading titles or goods needs open to have run first.
     */
    private ActivityController<FaxianActivity> controller;
    private RecyclerView titles;
    private RecyclerView goods;

    /**
     * Stopping after each test means withoutServerShowsErrorAndTapRetries, which never starts the
     * server, meets a failed connection whatever test ran before it.
     */
    @After
    public void stopServer() {
        GoodsServer.stop();
    }

    private FaxianActivity open() {
        // setup drives the activity through create, start and resume, so the first load has begun
        // before the views are looked up.
        controller = Robolectric.buildActivity(FaxianActivity.class).setup();
        titles = controller.get().findViewById(R.id.faxianTitleRecyclerview);
        goods = controller.get().findViewById(R.id.faxianRecyclerview);
        return controller.get();
    }

    /**
     * The id must name a TextView inside item: a missing id gives a NullPointerException and
     * another view type a ClassCastException.
     */
    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Maps a category name to its FIRST_GOODS row, e.g. "数码" gives the 蓝牙耳机 row; an unknown name
     * fails the test with the name as message.
     */
    private String[] firstGoodOf(String category) {
        for (String[] row : FIRST_GOODS) {
            if (row[0].equals(category)) {
                return row;
            }
        }
        throw new AssertionError(category);
    }

    /**
     * Null until the layout manager has laid out position 0, so it serves as the "loaded"
     * condition for waitFor; once loaded it reads e.g. "蓝牙耳机 ¥129.00".
     */
    private String firstGoodShown() {
        View first = goods.getLayoutManager().findViewByPosition(0);
        return first == null ? null : text(first, R.id.faxianGoodsTitle) + " " + text(first, R.id.faxianGoodsPrice);
    }

    /**
     * Looks only at the attached children of titles, the rows on screen, and fails if two are
     * selected. It returns null when none is, and text() on that null then throws.
     */
    private View markedCategory() {
        View marked = null;
        for (int i = 0; i < titles.getChildCount(); i++) {
            if (titles.getChildAt(i).isSelected()) {
                assertEquals("one category marked", null, marked);
                marked = titles.getChildAt(i);
            }
        }
        return marked;
    }

    /**
     * The server is started before open so the first load succeeds. The test does not fix which
     * category opens, so it reads the marked one and returns that category's FIRST_GOODS row.
     */
    private String[] openLoaded() throws Exception {
        GoodsServer.start();
        open();
        waitFor(() -> firstGoodShown() != null);
        return firstGoodOf(text(markedCategory(), R.id.faxianTitleText));
    }

    @Test
    public void opensWithRandomCategoryMarkedAndItsGoods() throws Exception {
        String[] category = openLoaded();
        // One title row per category of the data, three here.
        assertEquals(FIRST_GOODS.length, titles.getAdapter().getItemCount());
        assertEquals(category[1] + " " + category[2], firstGoodShown());
        assertEquals(View.GONE, controller.get().findViewById(R.id.faxianProgressBar).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.moreFaxianLayout).getVisibility());
    }

    @Test
    public void tapOnAnotherCategoryShowsItsGoods() throws Exception {
        openLoaded();
        View marked = markedCategory();
        // Takes child 1 when child 0 is the marked one, else child 0, so the tapped row is never
        // the marked one.
        View other = titles.getChildAt(titles.getChildAt(0) == marked ? 1 : 0);
        final String[] category = firstGoodOf(text(other, R.id.faxianTitleText));
        other.performClick();
        // Loading is asynchronous, so the test waits for the other category's first good instead
        // of asserting right after the click.
        waitFor(() -> (category[1] + " " + category[2]).equals(firstGoodShown()));
    }

    @Test
    public void tapOpensGoodsPageAndLongPressSharesItsLink() throws Exception {
        // Index 3 of the row is the good's click_url.
        String url = openLoaded()[3];
        FaxianActivity activity = controller.get();
        View first = goods.getLayoutManager().findViewByPosition(0);

        first.performClick();
        // getNextStartedActivity removes the intent it returns, so the call after the long press
        // sees the chooser, not this page.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowTbUrlActivity.class.getName(), started.getComponent().getClassName());
        ShowTbUrlActivity page = Robolectric.buildActivity(ShowTbUrlActivity.class, started).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.tbWebView)).getLastLoadedUrl());

        first.performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the shared text is fixed: a space, then the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url));
    }

    @Test
    public void withoutServerShowsErrorAndTapRetries() throws Exception {
        // No server is started, so the first load fails.
        open();
        waitFor(() -> "连接服务器失败！".equals(ShadowToast.getTextOfLatestToast()));
        View error = controller.get().findViewById(R.id.errorLinearLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.faxianProgressBar).getVisibility());

        // The server comes up before the tap so the retry it triggers can succeed.
        GoodsServer.start();
        error.performClick();
        waitFor(() -> firstGoodShown() != null);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void nextPageButtonTogglesAndLandscapeHasFourColumnsPortraitTwo() throws Exception {
        openLoaded();
        Button next = controller.get().findViewById(R.id.nextPageBtn);
        // Each click swaps the label between 上一页 and 下一页, so two clicks bring it back.
        next.performClick();
        assertEquals("上一页", next.getText().toString());
        next.performClick();
        assertEquals("下一页", next.getText().toString());

        assertEquals(2, ((StaggeredGridLayoutManager) goods.getLayoutManager()).getSpanCount());
        // goods is not looked up again after configurationChange, so these asserts read the
        // RecyclerView that open found.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(4, ((StaggeredGridLayoutManager) goods.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(2, ((StaggeredGridLayoutManager) goods.getLayoutManager()).getSpanCount());
    }
}
