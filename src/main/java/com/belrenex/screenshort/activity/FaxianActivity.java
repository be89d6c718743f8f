/*
 * Shows a categorised product grid fetched from a remote server. onCreate wires the views, and
 * getTitleDatas requests the category list. On success, one category is picked at random, marked
 * selected and passed to initTbData, which loads page 1 of its items into the grid. Both requests
 * run on OkHttp threads through clients derived from the application's shared client, and their
 * callbacks post all view changes through mHandler. Tapping an item opens its click_url in
 * ShowTbUrlActivity, a long press shares it, tapping a category reloads its items, and tapping the
 * error panel restarts from the category request.
 */
package com.belrenex.screenshort.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.FaxianRecyclerViewAdapter;
import com.belrenex.screenshort.adapter.FaxianTitleRecyclerViewAdapter;
import com.belrenex.screenshort.utils.CommonUtils;
import com.belrenex.screenshort.view.SpaceItemDecoration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class FaxianActivity extends AppCompatActivity {

    private static final String TAG = "fliao";
    private RecyclerView faxianListView;
    private ProgressBar faxianProgressBar;
    private RecyclerView faxianTitleListView;
    private FaxianTitleRecyclerViewAdapter adapterTitle;

    /**
     * Holds the items currently shown. It is replaced as a whole on the main thread after each
     * successful item load, and the click handlers index it by adapter position.
     */
    private JSONArray datas = new JSONArray();
    /**
     * Holds the category list, each entry carrying a favorites_id. It is replaced after the
     * category request succeeds.
     */
    private JSONArray typeDatas = new JSONArray();
    private FaxianRecyclerViewAdapter adapter;
    private LinearLayout errorLinearLayout;
    private SharedPreferences sp;
    /**
     * This is created when the activity is constructed on the main thread, so posted runnables run
     * on the UI thread, where views may be touched.
     */
    private Handler mHandler = new Handler();
    private LinearLayout moreFaxianLayout;
    private Button nextPageBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faxian);
        sp = getSharedPreferences("record",
                MODE_PRIVATE);
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.setTitle(FaxianActivity.this, "发现· 逛", View.VISIBLE, View.GONE, sp);
    }

    public void initLayout() {
        this.moreFaxianLayout = (LinearLayout) this.findViewById(R.id.moreFaxianLayout);
        this.nextPageBtn = (Button) this.findViewById(R.id.nextPageBtn);
        this.errorLinearLayout = (LinearLayout) this.findViewById(R.id.errorLinearLayout);
        this.faxianProgressBar = (ProgressBar) this.findViewById(R.id.faxianProgressBar);
        this.faxianListView = (RecyclerView) this.findViewById(R.id.faxianRecyclerview);
        // The grid has two columns in portrait, and onConfigurationChanged switches it to four in
        // landscape.
        faxianListView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        faxianListView.setItemAnimator(new DefaultItemAnimator());
        faxianListView.addItemDecoration(new SpaceItemDecoration(10));
        adapter = new FaxianRecyclerViewAdapter(this, datas);
        faxianListView.setAdapter(adapter);
        adapter.setOnItemClickLitener(new FaxianRecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The position maps directly into datas, which relies on the adapter showing
                    // the same array that datas holds. If the click_url key is missing, a
                    // JSONException is thrown and the tap does nothing.
                    String click_url = datas.getJSONObject(position).getString("click_url");
                    Intent intent = new Intent();
                    intent.putExtra("click_url", click_url);
                    intent.setClass(FaxianActivity.this, ShowTbUrlActivity.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                try {
                    String click_url = datas.getJSONObject(position).getString("click_url");
                    CommonUtils.shareTargetText(FaxianActivity.this, "请使用浏览器打开链接查看商品详情： " + click_url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        this.errorLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts again from the category list, because this panel is shown after a
                // failure of either request.
                getTitleDatas();
            }
        });
        this.nextPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only flips the label and the tag between two states and sends no page
                // request. getTag() must already be non-null on the first click, or the equals
                // call throws.
                if (nextPageBtn.getTag().equals("next")) {
                    nextPageBtn.setTag("up");
                    nextPageBtn.setText("上一页");
                } else {
                    nextPageBtn.setText("下一页");
                    nextPageBtn.setTag("next");
                }
            }
        });
        initTitleAdapterListView();
    }

    public void initTitleAdapterListView() {
        this.faxianTitleListView = (RecyclerView) this.findViewById(R.id.faxianTitleRecyclerview);
        faxianTitleListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        faxianTitleListView.setItemAnimator(new DefaultItemAnimator());
        faxianTitleListView.addItemDecoration(new SpaceItemDecoration(5));
        adapterTitle = new FaxianTitleRecyclerViewAdapter(this, typeDatas);
        faxianTitleListView.setAdapter(adapterTitle);
        adapterTitle.setOnItemClickLitener(new FaxianTitleRecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Loads page 1 of the tapped category. The selected flags in typeDatas are
                    // left as they are.
                    long favorites_id = typeDatas.getJSONObject(position).getLong("favorites_id");
                    initTbData(favorites_id, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        getTitleDatas();
    }

    public void getTitleDatas() {
        Log.i(TAG, "get tb title");
        OkHttpClient okHttpClient = ((MainApplication) this.getApplication()).getOkHttpClient();
        // newBuilder shares the application client's connection pool and dispatcher but adds a
        // 15-second read timeout for this call only.
        Request request = new Request.Builder()
                .url("http://demo-server.example:65525/fliao_web/tbGoods/getTBGameGoodsTypeList")
                .build();
        //设置超时
        OkHttpClient client = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build();

        Call call = client.newCall(request);

        //异步调用,并设置回调函数
        call.enqueue(new Callback() {
            // This runs on an OkHttp thread, so the toast and view changes are posted. The
            // category row is hidden because no categories were loaded.
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(TAG, e.getLocalizedMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FaxianActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                        faxianProgressBar.setVisibility(View.GONE);
                        errorLinearLayout.setVisibility(View.VISIBLE);
                        moreFaxianLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the response is closed. The HTTP status is not
                // checked, so a non-JSON body ends in the JSONException branch below.
                final String ResponseStr = response.body().string();
                response.close();
                Log.i(TAG, "tb title onResponse");
                try {
                    final JSONArray array = new JSONArray(ResponseStr);
                    // 随机选中一个分类并加载其商品
                    int random = (int) (Math.random() * array.length());
                    // random falls in [0, length): with 5 categories, Math.random()*5 stays below
                    // 5 and truncates to 0–4. An empty array gives 0, and getJSONObject(0) then
                    // throws, which shows the error panel.
                    final long favorites_id = array.getJSONObject(random).getLong("favorites_id");
                    // The flag is set before posting, so the title adapter receives the array with
                    // one entry already marked selected.
                    array.getJSONObject(random).put("selected", true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // typeDatas is assigned on the main thread, the same thread that reads
                            // it in the category click handler.
                            typeDatas = array;
                            moreFaxianLayout.setVisibility(View.VISIBLE);
                            adapterTitle.refreshAdapter(array);
                            initTbData(favorites_id, 1);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            faxianProgressBar.setVisibility(View.GONE);
                            errorLinearLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only for configuration changes the activity handles itself. A new layout
        // manager re-lays the existing adapter with 4 columns in landscape or 2 in portrait, and
        // other orientations are left unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//判断是否横屏
            faxianListView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//判断是否竖屏
            faxianListView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    public LinearLayout getMoreFaxianLayout() {
        return moreFaxianLayout;
    }

    /**
     * Requests one page of one category. The progress bar is shown directly here, so this must be
     * called on the main thread. For example, favorites_id 42 with pageNo 1 sends the query
     * pageNo=1&favorites_id=42.
     */
    public void initTbData(long favorites_id, int pageNo) {
        Log.i(TAG, "开始加载淘宝数据");
        faxianProgressBar.setVisibility(View.VISIBLE);
        String url = "http://demo-server.example:65525/fliao_web/tbGoods/getTBGameGoodsList?pageNo=" + pageNo + "&favorites_id=" + favorites_id;
        OkHttpClient okHttpClient = ((MainApplication) this.getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        //设置超时
        OkHttpClient client = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build();

        Call call = client.newCall(request);

        //异步调用,并设置回调函数
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(TAG, e.getLocalizedMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FaxianActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                        faxianProgressBar.setVisibility(View.GONE);
                        errorLinearLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String ResponseStr = response.body().string();
                response.close();
                Log.i(TAG, "onResponse");
                try {
                    final JSONArray array = new JSONArray(ResponseStr);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // datas and the adapter are swapped in the same runnable, so click
                            // positions match what is drawn. Scrolling to 0 shows the new page
                            // from its top.
                            datas = array;
                            faxianProgressBar.setVisibility(View.GONE);
                            errorLinearLayout.setVisibility(View.GONE);
                            adapter.refreshAdapter(array);
                            faxianListView.scrollToPosition(0);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A parse failure hides the spinner and shows the retry panel, and
                            // tapping that panel restarts from the category request.
                            faxianProgressBar.setVisibility(View.GONE);
                            errorLinearLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }
}
