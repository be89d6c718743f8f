/*
 * Lists the entries of the folder named by the launching intent's "fileName" extra, and lets the
 * user play, delete or share each one. While the activity is resumed, a background loop rebuilds
 * the list every 10 seconds. The receiver rebuilds it once more whenever a
 * "refresh.file.broadcast.info" broadcast arrives. Each rebuilt list goes through the handler, so
 * videoList and its adapter change only on the main thread. Sharing opens a dialog of devices
 * whose contents come from "refresh.device.broadcast.info" broadcasts. A tap on a device starts a
 * file server on the video's folder and sends that device a URL. A banner ad sits in
 * banner_container and is hidden when the "enableGg" preference is true.
 */
package com.belrenex.screenshort.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.P2pDeviceListAdapter;
import com.belrenex.screenshort.adapter.VideoListAdapter;
import com.belrenex.screenshort.utils.CommonUtils;
import com.belrenex.screenshort.utils.WifiControl;
import com.belrenex.screenshort.utils.WifiP2pUtils;
import com.belrenex.screenshort.widget.SwipeMenu;
import com.belrenex.screenshort.widget.SwipeMenuCreator;
import com.belrenex.screenshort.widget.SwipeMenuItem;
import com.belrenex.screenshort.widget.SwipeMenuListView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListActivity extends Activity {
	private SwipeMenuListView videoListView;	
	private VideoListAdapter adapter;
	private List<Map<String, Object>> videoList = new ArrayList<>();
	/**
	 * Folder whose entries are listed. It is built once in onCreate and rescanned by both the loop
	 * and the receiver.
	 */
	private File file;
	private boolean flag = true;
	private SharedPreferences sp;
	
	private P2pDeviceListAdapter p2pAdapter;
	private ListView p2pDevicesList;
	/**
	 * Replaced as a whole by each device broadcast. A tap in the share dialog reads its rows by
	 * position.
	 */
	private List<Map<String, Object>> p2pList = new ArrayList<>();
		
	private ToolBroadcastReceive broadcast;
	private ProgressBar progressBar;
	BannerView bv;	
	
	// 扫描接收设备progress和提示linearLayout
	private ProgressBar p2pScanProgressBar;
	private LinearLayout scanAcceptDeviceLinear;
	/**
	 * The loop that is currently allowed to run. Each resume creates a new one, and an older loop
	 * sees it no longer matches and exits.
	 */
	private Thread refreshThread;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// Background threads post what == 1 with a new list, so videoList and the adapter only
		// take it on the main thread, and taps read the list the rows show.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {				
				videoList = (List<Map<String, Object>>) msg.obj;
				adapter.refresh(videoList);
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.video_list_layout);
		// The "record" preferences supply "enableGg" and are passed to the title and popup
		// helpers.
		sp = getSharedPreferences("record", Activity.MODE_PRIVATE);
		CommonUtils.videoActivity = this;	
		setBannerAds();	
		broadcast = new ToolBroadcastReceive();
		IntentFilter refreshIntentFilter = new IntentFilter();
		refreshIntentFilter.addAction("refresh.file.broadcast.info");
		refreshIntentFilter.addAction("refresh.device.broadcast.info");
	    // The receiver stays registered from onCreate until onDestroy. A delete broadcast sent
	    // while the activity is paused still triggers a rescan.
	    registerReceiver(broadcast, refreshIntentFilter);
	    progressBar = (ProgressBar)findViewById(R.id.loadProgressBar);
		// The launching intent must carry "fileName"; a null path makes the File constructor throw
		// NullPointerException.
		file = new File(this.getIntent().getStringExtra("fileName"));	
		videoListView = (SwipeMenuListView) findViewById(R.id.videoList);
		// The adapter starts on the empty list. From then on the handler hands it each replacement
		// list through refresh.
		adapter = new VideoListAdapter(VideoListActivity.this, videoList);		
		videoListView.setAdapter(adapter);	

		// The order in which items are added sets the index the click listener gets: share is 0
		// and delete is 1.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0x5c, 0xac,
						0xee)));
				// set item width
				openItem.setWidth(dp2px(90));
				// set a icon
				openItem.setIcon(R.drawable.ic_action_share);
				// add to menu
				menu.addMenuItem(openItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						VideoListActivity.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_action_discard);
				// 设置title字号
				deleteItem.setTitleSize(18);
				// 设置字体颜色
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		
		// set creator
		videoListView.setMenuCreator(creator);
		// 打开视频
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position matches the row because videoList and the adapter's list are always
				// swapped together in the handler.
				String filePath = videoList.get(position).get("address").toString();				
				CommonUtils.play(VideoListActivity.this, filePath);
			}
		});
		
		videoListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,	int index) {
							String name = videoList.get(position).get("name").toString();
							String size = videoList.get(position).get("size").toString();
							String address = videoList.get(position).get("address").toString();							

							// Any index other than 0 or 1 matches no case and does nothing.
							switch (index) {
								// 分享
								case 0:
									showP2pDeviceWindow(name, size, address);								
									return;
								// 删除
								case 1:
									// After deleting, the code does not edit the list in place. It
									// sends the broadcast the receiver listens for, which rebuilds
									// the list on a worker thread.
									CommonUtils.deleteFile(address);
									Intent intent = new Intent("refresh.file.broadcast.info");
									sendBroadcast(intent);						
								return;
							}
					}

				}
		);
		
		// This posts the still-empty list. Real rows first arrive from the loop that onResume
		// starts.
		handler.obtainMessage(1, videoList).sendToTarget();
		
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing. The CommonUtils popup appears in
		// its place each time the menu would open.
		Button titleAbout = (Button)findViewById(R.id.title_about);
		CommonUtils.showPopUp(this, titleAbout, sp);
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.setTitle(this, this.getIntent().getStringExtra("shortName")+getString(R.string.video_file_list), View.VISIBLE, View.VISIBLE, sp);
		if(sp.getBoolean("enableGg", false)){
			findViewById(R.id.banner_container).setVisibility(View.GONE);
		}else{
			findViewById(R.id.banner_container).setVisibility(View.VISIBLE);
		}
		// onPause sets flag to false, so it must be set back to true before the new loop starts.
		// The loop checks flag only after each 10 s sleep, so stopping can lag by up to 10 s; a
		// loop that a later resume replaced ends after its sleep too.
		flag = true;
		// 刷新文件列表
		refreshThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(flag && refreshThread == Thread.currentThread()){
					// The scan runs without thumbnails off the main thread. Only the finished list
					// crosses to the handler.
					handler.obtainMessage(1, refreshVideoFile(file, false)).sendToTarget();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
			}			
		});
		refreshThread.setDaemon(true);
		refreshThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		flag = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		flag = false;
		// The interrupt wakes the loop from its sleep, so it ends without waiting out the 10
		// seconds.
		refreshThread.interrupt();
		if(broadcast!=null)
			unregisterReceiver(broadcast);
	}

	// 获取视频文件列表
	public List<Map<String, Object>> refreshVideoFile(File videoFile, boolean withThumbnails){
		List<Map<String, Object>> videoList_get = new ArrayList<Map<String, Object>>();		
		List<String> videosFileList = CommonUtils.getDirFiles(videoFile,this);
		String parentFilePath = "";
		String filePath = "";
		File currentFile;		
		for(String videoFileName: videosFileList){
            parentFilePath = videoFile.getAbsolutePath();
            filePath = parentFilePath + "/" + videoFileName;
            currentFile = new File(filePath);
            Map<String, Object> eachFile = new HashMap<>();
			if(withThumbnails)
				eachFile.put("image", CommonUtils.getVideoThumbnail(filePath, 96, 96, MediaStore.Images.Thumbnails.MICRO_KIND));
            eachFile.put("name", videoFileName);
            eachFile.put("size", CommonUtils.FormetFileSize(CommonUtils.getFileSize(currentFile)));
            eachFile.put("address", filePath);
            videoList_get.add(eachFile);
		}
		return videoList_get;
	} 
	
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	@SuppressLint("InflateParams")
	public void showP2pDeviceWindow(String fileName, String fileSize, final String fileAddress) {
		// 获取屏幕宽度和高度
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// show() runs before the window's content is set, so the dialog has installed its own
		// layout before p2p_devices_layout replaces it.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// The dialog fills the screen width and half the height; for example, a 1920 px tall
		// screen gives 960 px.
		dialog.getWindow().setLayout(width, height*2/4);
		dialog.getWindow().setContentView(R.layout.p2p_devices_layout);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.i("====", "dismiss");
			}
		});		

		TextView sendFileNameText = (TextView) dialog.findViewById(R.id.sendFileNameText);
		sendFileNameText.setText(getString(R.string.file_share_file_name) + fileName + "\n" + getString(R.string.video_size) + fileSize);
		// 显示查找进度条
		p2pScanProgressBar = (ProgressBar) dialog.findViewById(R.id.p2pScanProgressBar);
		// 当未扫到设备提示文字信息可见
		scanAcceptDeviceLinear = (LinearLayout)dialog.findViewById(R.id.scanAcceptDeviceLinear);
		
		p2pDevicesList = (ListView) dialog.findViewById(R.id.p2pDevicesList);
		// The adapter and the hint views are stored in fields so the receiver can update this
		// dialog when device broadcasts arrive. They stay set after the dialog is dismissed.
		p2pAdapter = new P2pDeviceListAdapter(this, p2pList, 0);
		p2pDevicesList.setAdapter(p2pAdapter);	
		
		ImageView closeP2pWindow = (ImageView)dialog.findViewById(R.id.closeP2pWindow);
		closeP2pWindow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}		
		});
				
		p2pDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {	
					WifiControl wifiControl = WifiControl.getInstance(VideoListActivity.this);
				    String address;
				    // When Wi-Fi is off and the hotspot status equals 13, a fixed address is used.
				    // Otherwise the current Wi-Fi IP, converted by intToIp, is used.
				    if(!wifiControl.checkWifiEnable() && wifiControl.getWifiHotspotStatue() == 13){
				    	address = "192.168.43.1";				    	
				    }else{
				    	wifiControl.updateNewestScanInfo();
					    address = wifiControl.intToIp(wifiControl.getWifiInfo().getIpAddress());
				    }					    
				    // The server is started on the video's parent folder, so the URL only needs
				    // the bare file name after the fixed port.
				    WifiP2pUtils.getInstance(VideoListActivity.this).startHttpdService(new File(fileAddress).getParentFile().getAbsolutePath());
				    final String info = "http://" + address + ":23459/" + fileName;				    
					// The send runs on its own thread so that it stays off the main thread. The
					// dialog is dismissed right away without waiting for it.
					new Thread(new Runnable(){					
							@Override
							public void run() {
								WifiP2pUtils.getInstance(VideoListActivity.this).sendOpenAlertWindow(p2pList.get(position).get("address").toString(), info);
							}
						}).start();
				dialog.dismiss();
			}
		});						
	}
	
	class ToolBroadcastReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A file broadcast only triggers a rescan on a new thread. The result then reaches the
			// list through the handler, like the loop's results do.
			if(action.equals("refresh.file.broadcast.info")){		
				new Thread(new Runnable(){
					@Override
					public void run() {
						handler.obtainMessage(1, refreshVideoFile(file, false)).sendToTarget();
					}
				}).start();
			}
			else if(action.equals("refresh.device.broadcast.info")){
				// A non-empty device list hides the "no device" hint and an empty one shows it.
				// The null checks cover broadcasts that arrive before any share dialog has been
				// opened.
				p2pList = (List<Map<String, Object>>)intent.getSerializableExtra("deviceList");
				if(p2pList.size() > 0){
					if(scanAcceptDeviceLinear != null)
						scanAcceptDeviceLinear.setVisibility(View.GONE);
				}else{
					if(scanAcceptDeviceLinear != null)
						scanAcceptDeviceLinear.setVisibility(View.VISIBLE);
				}
				System.out.println(p2pList);
				if(p2pAdapter != null)
					p2pAdapter.refresh(p2pList);				
			}
		}		
	}
	
	public void setBannerAds(){
		LinearLayout bannerContainer;
		bannerContainer = (LinearLayout)this.findViewById(R.id.banner_container);
		//设置广告商为腾讯
		bv = new BannerView(this, ADSize.BANNER,"YOUR_AD_APP_ID","YOUR_BANNER_POS_ID");
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(AdError error) {
				Log.i("AD_DEMO", String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(),
						error.getErrorMsg()));
			}

			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}
		});
		// The banner is added once here. onResume only toggles its container's visibility.
		bannerContainer.addView(bv);
		bv.loadAD();
		
	}
	
}
