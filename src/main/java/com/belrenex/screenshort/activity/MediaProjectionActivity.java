/*
 * Shows the recorded-video folders under DEFAULT_VIDEO_PATH in a swipe-to-delete list, and starts
 * or stops screen recording through ScreenRecordUtil from two controls: a draggable button in the
 * layout and a button in a system overlay window. Both controls carry a "start" or "stop" tag, and
 * every toggle path updates both tags together, so either control can stop a recording the other
 * began. A broadcast receiver supplies the folder names, filters them, and passes the list through
 * the main-thread handler to the adapter. onResume asks for capture permission, and
 * onActivityResult either starts the pending recording or only reports that permission was
 * granted.
 */
package com.belrenex.screenshort.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.screenshort.MainApplication;
import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.VideoFileListAdapter;
import com.belrenex.screenshort.mirror.BackNettyService;
import com.belrenex.screenshort.mirror.ClientStartActivity;
import com.belrenex.screenshort.service.BackgroundService;
import com.belrenex.screenshort.utils.CommonUtils;
import com.belrenex.screenshort.utils.ScreenRecordUtil;
import com.belrenex.screenshort.widget.SwipeMenu;
import com.belrenex.screenshort.widget.SwipeMenuCreator;
import com.belrenex.screenshort.widget.SwipeMenuItem;
import com.belrenex.screenshort.widget.SwipeMenuListView;
import com.belrenex.screenshort.widget.floatpermission.FloatWindowManager;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaProjectionActivity extends Activity {

    /**
     * 广播信息
     */
    public static final String BROADCAST_MSG_FILE_LIST = "broadcast.msg.file.list";
    public static final String BROADCAST_MSG_FILE_LIST_VIDEO = "broadcast.msg.file.list.video";

    /**
     * Built once when the class loads, with a trailing slash, so folder names from broadcasts can
     * be appended directly and isInsideVideoDir can resolve them against it.
     */
    public static final String DEFAULT_VIDEO_PATH = Environment.getExternalStorageDirectory() + "/feifei_videoRecord/";

    /**
     * 设置二级文件列表
     */
    private static final int HANDLER_MSG_SHOW_FILE_DIR_LIST = 2;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_SHOW_FILE_DIR_LIST:
                    // msg.obj is the same list object stored in resultDir, so row positions in the
                    // adapter match indexes into resultDir used by the click and menu listeners.
                    adapter.refresh((List<Map<String, Object>>) msg.obj);
                    break;
            }
        }
    };

    private ToolBroadcastReceive toolBroadcastReceive;
    /**
     * Rows built by the receiver, each a map with "icon", "text" (folder name shown and passed as
     * shortName) and "FText" (full path used for opening and deleting); null until the first
     * file-list broadcast.
     */
    private List<Map<String, Object>> resultDir;
    private VideoFileListAdapter adapter;
    private SharedPreferences sp;
    /**
     * Set only after the overlay view has been added, so onResume's delayed check does not add a
     * second overlay.
     */
    private boolean isAdded = false;
    /**
     * Public and static so the overlay button's tag and look can be read and changed from outside
     * this instance; null until createFloatView runs, which is why every use is null-checked.
     */
    public static Button btn_floatView;
    private LinearLayout linerView;
    /**
     * Kept static together with params so the overlay drag listener and onDestroy use the same
     * window manager and layout parameters the overlay was added with.
     */
    private static WindowManager wm;
    ScreenRecordUtil recordUtil;

    private static WindowManager.LayoutParams params;

    private TextView timeText;

    private Timer recordTimer;

    private CountDownTimer countDownTimer;

    private Button recordFixedBtn;
    BannerView bv;

    /**
     * Public static copies of the display size taken in onCreate, readable by other classes
     * without an instance of this screen.
     */
    public static int sW;
    public static int sH;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.projection_screen);

        sp = getSharedPreferences("record", MODE_PRIVATE);
        // A screen recreated while the capture dialog is up gets its result before onResume.
        recordUtil = ScreenRecordUtil.getInstance(this);

        toolBroadcastReceive = new ToolBroadcastReceive();
        IntentFilter filter = new IntentFilter(BROADCAST_MSG_FILE_LIST);
        filter.addAction(BROADCAST_MSG_FILE_LIST_VIDEO);
        filter.addAction("msg.accept.change.wh");
        filter.addAction("msg.refresh.vido.file.list");
        // One receiver handles four actions, but only the file-list action and the size-change
        // action have handling in onReceive; the others are accepted and fall through without
        // effect.
        registerReceiver(toolBroadcastReceive, filter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Read once here; the fixed button's drag clamp uses these values, so a later rotation is
        // not reflected until the screen is recreated.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sW = screenWidth;
        sH = screenHeight;

        recordFixedBtn = (Button) findViewById(R.id.recordFixedBtn);
        // Returns false, so the button's own click handling still sees the events; a tap is
        // recognised here by duration instead of by a click listener.
        recordFixedBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down time is kept in the startFix field so ACTION_UP can tell a tap from
                        // a drag by elapsed time alone.
                        startFix = System.currentTimeMillis();
                        //获取触摸点坐标
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动后的位置减去最后一次的位置
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        //获取控件当前位置
                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;
                        //如果控件移动后的坐标小于0,则不移动
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }
                        //如果控件移动后的坐标大于屏幕的宽度,则不移动
                        if (right > screenWidth) {
                            right = screenWidth;
                            left = right - v.getWidth();
                        }
                        //如果控件移动后的坐标小于0,则不移动
                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }
                        //如果控件移动后的坐标大于屏幕的高度,则不移动
                        if (bottom > screenHeight) {
                            bottom = screenHeight;
                            top = bottom - v.getHeight();
                        }
                        //layout()指定左上右下的坐标来展示这个控件
                        v.layout(left, top, right, bottom);
                        //记录移动后的位置
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:
                        long overTime = System.currentTimeMillis();
                        // Releases within 200 ms of the press count as a tap and toggle recording;
                        // for example a press at 1000 ms and release at 1150 ms gives 150 and
                        // toggles, while a slower release after a drag does nothing.
                        if (overTime - startFix < 200) {
                            if ("start".equals(v.getTag())) {
                                // Starts recording straight away, without the optional countdown
                                // that the overlay button uses through startScreenCapture.
                                startRealScreenCapture();
                                recordFixedBtn.setText(getString(R.string.record_fixed_stop));
                                recordFixedBtn.setTag("stop");
                                recordFixedBtn.setTextColor(Color.RED);

                                // The overlay controls are mirrored only when they exist, which is
                                // when overlay permission allowed createFloatView to run.
                                if (btn_floatView != null && timeText != null) {
                                    timeText.setVisibility(View.VISIBLE);
                                    btn_floatView.setBackgroundResource(R.drawable.quitlink);
                                    btn_floatView.setTag("stop");
                                }
                            } else {
                                stopScreenCapture();
                                recordFixedBtn.setText(getString(R.string.record_fixed_start));
                                recordFixedBtn.setTag("start");
                                recordFixedBtn.setTextColor(Color.WHITE);

                                if (btn_floatView != null && timeText != null) {
                                    timeText.setVisibility(View.GONE);
                                    btn_floatView.setBackgroundResource(R.drawable.screenshot);
                                    btn_floatView.setTag("start");
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });

        SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.recordList);
        adapter = new VideoFileListAdapter(this, new ArrayList<Map<String, Object>>());
        listView.setAdapter(adapter);
        //设置每项左滑删除
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                //删除
                SwipeMenuItem deleteItem = new SwipeMenuItem(MediaProjectionActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // The menu width is given in dp and converted, so the delete item has the same
                // physical width across screen densities.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_action_discard);
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        });

        /**
         * 设置点击事件
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reads the row's map from resultDir by position; "text" is the short folder name
                // and "FText" the full path built by the receiver.
                String fileName = resultDir.get(position).get("text").toString();
                String pathName = resultDir.get(position).get("FText").toString();

                Intent intent = new Intent();
                intent.putExtra("fileName", pathName);
                intent.putExtra("shortName", fileName);
                intent.setClass(MediaProjectionActivity.this, VideosIconActivity.class);
                startActivity(intent);
            }

        });

        // 设置监听
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Index 0 is the only item, the delete item added by the menu creator.
                    case 0://删除
                        String str = resultDir.get(position).get("FText").toString();
                        // A path contained in MainApplication.SHARE_PATH is refused with a toast
                        // and nothing is deleted.
                        if (MainApplication.SHARE_PATH.contains(str)) {
                            Toast.makeText(MediaProjectionActivity.this, getString(R.string.share_folder_delete), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //删除文件和文件夹
                        CommonUtils.deleteFile(str);

                        //发送刷新通知
                        Intent intent = new Intent("refresh.file.broadcast.info");
                        sendBroadcast(intent);
                        break;
                }
            }
        });

        //启动后台服务
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, BackgroundService.class));
        } else {
            startForegroundService(new Intent(this, BackgroundService.class));
        }

        //后台netty服务
        Intent intent = new Intent(this, BackNettyService.class);
        startService(intent);

        setBannerAds();

        // With overlay permission the overlay button is shown and the fixed button hidden; without
        // it the permission request is launched and the fixed button stays visible as the only
        // recording control.
        boolean permission = FloatWindowManager.getInstance().checkPermission(this);
        if (!permission) {
            FloatWindowManager.getInstance().applyPermission(this);
        } else {
            if (!isAdded) {
                createFloatView();
            }
        }

        recordFixedBtn.setVisibility(permission ? View.GONE : View.VISIBLE);

        findViewById(R.id.mirrorLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MediaProjectionActivity.this, ClientStartActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.faxianLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MediaProjectionActivity.this, FaxianActivity.class);
                startActivity(intent);
            }
        });

        TextView mirrorShowText = (TextView) findViewById(R.id.mirrorShowText);
        mirrorShowText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mirrorShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MediaProjectionActivity.this, getString(R.string.mirror_title), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("type", "mirror");
                intent.setClass(MediaProjectionActivity.this, DemoShowActivity.class);
                startActivity(intent);
            }
        });

        TextView recordShowText = (TextView) findViewById(R.id.recordShowText);
        recordShowText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        recordShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "record");
                intent.setClass(MediaProjectionActivity.this, DemoShowActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommonUtils.setTitle(this, getString(R.string.video_folder_list), View.GONE, View.GONE, sp);

        // The "enableGg" preference decides each time this screen resumes whether the banner
        // container is shown.
        if (sp.getBoolean("enableGg", false)) {
            findViewById(R.id.banner_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.banner_container).setVisibility(View.VISIBLE);
        }

        // The check runs 2000 ms after resuming so that a permission granted in the system
        // settings screen is picked up when the user comes back; if it was granted meanwhile, the
        // overlay is created then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean permission = FloatWindowManager.getInstance().checkPermission(MediaProjectionActivity.this);
                if (permission) {
                    if (!isAdded) {
                        createFloatView();
                        btn_floatView.setVisibility(View.VISIBLE);
                    } else if (btn_floatView != null) {
                        btn_floatView.setVisibility(View.VISIBLE);
                    }
                }
                recordFixedBtn.setVisibility(permission ? View.GONE : View.VISIBLE);

                Log.i("recdebug", permission + "---onResume");
            }
        }, 2000);

        recordUtil = ScreenRecordUtil.getInstance(this);
        // Asked on every resume; the answer comes back through onActivityResult, which then
        // decides whether a pending recording starts.
        recordUtil.getPermissionForCapture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int res = recordUtil.doActivityResult(requestCode, resultCode, data);
        // -1 and -2 are the two failure results from doActivityResult; each shows its own message
        // and returns the overlay button to its idle look and "start" tag.
        if (res == -1) {
            Toast.makeText(this, getString(R.string.no_auth), Toast.LENGTH_SHORT).show();

            if (btn_floatView != null) {
                btn_floatView.setBackgroundResource(R.drawable.screenshot);
                btn_floatView.setTag("start");
            }
        } else if (res == -2) {
            Toast.makeText(this, getString(R.string.refuse_auth), Toast.LENGTH_LONG).show();

            if (btn_floatView != null) {
                btn_floatView.setBackgroundResource(R.drawable.screenshot);
                btn_floatView.setTag("start");
            }
        } else {
            // Either button still tagged "start" means capture permission arrived without a
            // pending recording, so only a toast is shown. Otherwise the pending recording starts
            // now and the task moves to the back so the recording shows other apps rather than
            // this screen.
            if (recordFixedBtn.getTag().equals("start") || (btn_floatView != null && btn_floatView.getTag().equals("start"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.auth_ok), Toast.LENGTH_SHORT).show();
            } else {
                recordUtil.setUpVirtualDisplay();
                moveTaskToBack(true);
            }
        }
        // Logs the raw result code, including the success values not handled above.
        System.out.println("onActivityResult----" + res);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options-menu key opens the app's popup instead, and returning false keeps the system
        // options menu from showing.
        CommonUtils.showPopUp(this, (Button) findViewById(R.id.title_about), sp);
        return false;
    }

    /**
     * Shared by the fixed button's touch listener between its down, move and up events.
     */
    long startFix;
    int lastX, lastY;
    /**
     * With the "enableTime" preference on, recording begins after a 6000 ms countdown that ticks
     * every 1000 ms; without it, recording starts at once.
     */
    public void startScreenCapture() {
        if (sp.getBoolean("enableTime", false)) {
            countDownTimer = new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (btn_floatView != null) {
                        // Shows whole seconds left, truncated by integer division; for example
                        // 4999 ms left shows "4".
                        btn_floatView.setText((millisUntilFinished / 1000) + "");
                    }
                }

                @Override
                public void onFinish() {
                    if (btn_floatView != null) {
                        btn_floatView.setText("");
                    }
                    // Recording starts only if the countdown ran to the end; stopScreenCapture
                    // cancels it, so onFinish is not reached after a stop.
                    startRealScreenCapture();
                }
            }.start();
        } else {
            startRealScreenCapture();
        }
    }

    public void startRealScreenCapture() {
        recordUtil.startRealScreenCapture();
        startRecordTime();
    }

    public void startRecordTime() {
        // A new Timer is made for each recording; it fires first after 1000 ms and then every 1000
        // ms, so the overlay clock first changes one second in.
        recordTimer = new Timer();
        final long startTime = System.currentTimeMillis();
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the text update is posted to the
                // main-thread handler before touching the view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timeText != null) {
                            // Elapsed time is measured from the start time captured when the timer
                            // was scheduled, so a late tick does not add drift to the displayed
                            // value.
                            timeText.setText(CommonUtils.formatTime(System.currentTimeMillis() - startTime));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    public void stopScreenCapture() {
        // Stopping always goes through ScreenRecordUtil first; the overlay clock is reset to
        // "00:00" so the next recording starts its display from zero.
        recordUtil.stopScreenCapture();
        if (timeText != null) {
            timeText.setText("00:00");
        }
        // 倒计时未结束时计时器尚未创建
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        // 倒计时中停止时取消倒计时，之后不再开始录屏
        if (countDownTimer != null) {
            countDownTimer.cancel();
            if (btn_floatView != null) {
                btn_floatView.setText("");
            }
        }
        // The stop toast appears even when the stop only cancelled a countdown and no recording
        // had begun.
        Toast.makeText(getApplicationContext(), getString(R.string.record_stop), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toolBroadcastReceive != null) {
            unregisterReceiver(toolBroadcastReceive);
        }

        if (wm != null && linerView != null) {
            // The overlay window lives in the window manager, not in this activity's layout, so it
            // stays on screen unless removed here.
            wm.removeView(linerView);
        }

        // The timers and the delayed overlay check would otherwise still run after this screen is
        // gone.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);

        //关闭后台服务
        stopService(new Intent(this, BackgroundService.class));
        // Lets ScreenRecordUtil free what it holds for capture once this screen is gone.
        recordUtil.release();
    }

    /**
     * Inflates the overlay layout, sizes its button and clock in raw pixels (80×80 and 70×80), and
     * adds it as a 150×80 window that other apps' screens can show behind.
     */
    private void createFloatView() {
        linerView = (LinearLayout) getLayoutInflater().inflate(R.layout.float_button, null);

        btn_floatView = (Button) linerView.findViewById(R.id.floatBtn);
        ViewGroup.LayoutParams lp = btn_floatView.getLayoutParams();
        lp.width = 80;
        lp.height = 80;
        btn_floatView.setLayoutParams(lp);

        timeText = (TextView) linerView.findViewById(R.id.floatTime);
        ViewGroup.LayoutParams lp2 = timeText.getLayoutParams();
        lp2.width = 70;
        lp2.height = 80;
        timeText.setLayoutParams(lp2);

        //获取WindowManager
        wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

        //设置LayoutParams(全局变量）相关参数
        params = new WindowManager.LayoutParams();

        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.RGBA_8888; //设置图片格式，效果为背景透明
        /**
         * FLAG_NOT_FOCUSABLE  不能获得按键输入焦点
         * FLAG_NOT_TOUCH_MODAL  不阻塞事件传递到后面的窗口
         */
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //设置悬浮窗的长得宽
        params.width = 150;
        params.height = 80;

        linerView.setOnTouchListener(new View.OnTouchListener() {
            // These fields belong to this listener alone and shadow the activity's lastX and
            // lastY, so the two draggable buttons track separate positions.
            int lastX, lastY;
            int paramX, paramY;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        // The window position at the press is saved so each move sets an absolute
                        // position from the total finger travel, not from per-event steps that
                        // could accumulate rounding.
                        paramX = params.x;
                        paramY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        params.x = paramX + dx;
                        params.y = paramY + dy;
                        // 更新悬浮窗位置
                        wm.updateViewLayout(linerView, params);
                        break;
                    case MotionEvent.ACTION_UP:
                        dx = (int) event.getRawX() - lastX;
                        dy = (int) event.getRawY() - lastY;
                        // A tap needs zero movement in both axes; any drag, even one pixel, leaves
                        // the recording state unchanged.
                        if (dx == 0 && dy == 0) {
                            if (btn_floatView.getTag().equals("start")) {
                                // Builds below API 21 get only a toast, and no state changes.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Toast.makeText(MediaProjectionActivity.this, "对不起，录屏只支持Android版本5.0及以上", Toast.LENGTH_SHORT).show();
                                } else {
                                    btn_floatView.setBackgroundResource(R.drawable.quitlink);
                                    btn_floatView.setTag("stop");
                                    recordFixedBtn.setText(getString(R.string.record_fixed_stop));
                                    recordFixedBtn.setTag("stop");
                                    recordFixedBtn.setTextColor(Color.RED);
                                    timeText.setVisibility(View.VISIBLE);

                                    // The UI switches to the stop state before startScreenCapture,
                                    // so during an optional countdown the overlay already shows
                                    // "stop" and a second tap cancels the countdown.
                                    startScreenCapture();
                                }
                            } else {
                                btn_floatView.setBackgroundResource(R.drawable.screenshot);
                                btn_floatView.setTag("start");
                                recordFixedBtn.setText(getString(R.string.record_fixed_start));
                                recordFixedBtn.setTag("start");
                                recordFixedBtn.setTextColor(Color.WHITE);
                                timeText.setVisibility(View.GONE);

                                stopScreenCapture();
                            }
                        }
                        break;
                }
                // Returning true consumes every event, so the overlay button's own click handling
                // never runs and taps are handled only here.
                return true;
            }
        });
        // Adding the view requires the overlay permission checked before createFloatView is
        // called.
        wm.addView(linerView, params);
        isAdded = true;
    }

    @Override
    public void onBackPressed() {
        // A second back press within 3000 ms of the first finishes the screen; for example presses
        // at 0 ms and 2000 ms finish it, while a press at 5000 ms shows the hint again and
        // restarts the window from 5000 ms.
        exit++;
        System.out.println("###############exit" + exit);
        if (exit == 1) {
            start = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.back_tips), Toast.LENGTH_SHORT).show();
        } else {
            end = System.currentTimeMillis();
            if (end - start < 3000) {
                finish();
            } else {
                Toast.makeText(this, getString(R.string.back_tips), Toast.LENGTH_SHORT).show();
                start = System.currentTimeMillis();
            }
        }
    }

    /**
     * Static, so the press count and times persist across instances of this screen for the life of
     * the process.
     */
    private static Long start, end;
    private static int exit;

    class ToolBroadcastReceive extends BroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "FileList" extra holds folder names relative to DEFAULT_VIDEO_PATH, not full
            // paths.
            if (intent.getAction().equals(BROADCAST_MSG_FILE_LIST)) {
                List<String> text = intent.getStringArrayListExtra("FileList");
                System.out.println("-----------" + text);

                resultDir = new ArrayList<Map<String, Object>>();
                for (String content : text) {
                    // Names that do not resolve to a path below the video folder are skipped, so
                    // only such entries reach the list and can later be opened or deleted.
                    if (!isInsideVideoDir(content)) {
                        continue;
                    }
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("icon", R.drawable.folder);
                    item.put("text", content);
                    item.put("FText", DEFAULT_VIDEO_PATH + content);
                    resultDir.add(item);
                }
                //将item加入Message中
                handler.obtainMessage(HANDLER_MSG_SHOW_FILE_DIR_LIST, resultDir).sendToTarget();
            } else if (intent.getAction().equals("msg.accept.change.wh")) {
                // Only logs the width and height extras, defaulting to 0 when missing.
                Log.i("MediaProjectionActivity", "w:" + intent.getIntExtra("W", 0) + " h: " + intent.getIntExtra("H", 0));
            }
        }
    }

    /**
     * applyDimension returns a float and the cast truncates; for example 90 dp at density 2.0
     * gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Compares canonical paths so names with ".." or symbolic links are judged by where they
     * really resolve; for example "clip" resolves to base/clip and passes, while "../x" or "."
     * resolve outside or to base itself and fail.
     */
    private static boolean isInsideVideoDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(DEFAULT_VIDEO_PATH).getCanonicalPath();
            String target = new File(DEFAULT_VIDEO_PATH, name).getCanonicalPath();
            // The separator appended to base stops a sibling folder such as "feifei_videoRecord2"
            // from passing a plain prefix match.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the name is treated as outside the folder.
            return false;
        }
    }

    /**
     * Compares the class name of the top activity in the most recent running task with className;
     * a null context or empty class name returns false without querying.
     */
    private boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    //广点通banner广告
    public void setBannerAds() {
        ViewGroup bannerContainer = this.findViewById(R.id.banner_container);
        // Creates a standard-size banner; the listener only logs, so a failed load leaves the
        // container without an ad.
        bv = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i("AD_DEMO", String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        // The view is added to the container before loading so the banner can display as soon as
        // an ad arrives.
        bannerContainer.addView(bv);
        bv.loadAD();
    }

}
