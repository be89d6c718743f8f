/*
 * Shows the videos that MediaStore knows under the folder from the intent's "fileName" extra as a
 * grid, newest first, and mixes native ads into the grid. Each resume starts a thread that queries
 * the video rows and their thumbnails and posts the list to mHandler. The handler swaps it into
 * videosList_get and the adapter on the main thread. The same thread then requests three ads.
 * onADLoaded places each ad at a fixed spacing inside the current list and remembers its position,
 * so that onADClosed can remove it. onDestroy destroys the loaded ads.
 */
package com.belrenex.screenshort.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.adapter.VideosIconListAdapter;
import com.belrenex.screenshort.utils.CommonUtils;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideosIconActivity extends Activity implements
		NativeExpressAD.NativeExpressADListener {

	private VideosIconListAdapter adapter;
	private List<NativeExpressADView> mAdViewList;

	private SharedPreferences sp;
	/**
	 * The list the grid shows. It is replaced as a whole in mHandler, and both taps and ad
	 * placement read it.
	 */
	private List<Object> videosList_get = new ArrayList<Object>();
	/**
	 * Maps each placed ad to the grid position it was inserted at, so a closed ad can be removed
	 * from the right place.
	 */
	private HashMap<NativeExpressADView, Integer> mAdViewPositionMap = new HashMap<NativeExpressADView, Integer>();
	private NativeExpressAD mADManager;

	public static int FIRST_AD_POSITION = 3;
	public static int ITEMS_PER_AD = 8;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// The message carries a finished scan. It becomes videosList_get and the adapter's list
		// here, on the main thread, so taps and ads read the list the grid shows.
		public void handleMessage(Message msg) {
			videosList_get = (List<Object>) msg.obj;
			adapter.refresh(videosList_get);
		};
	};
	File parentFile;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos_icon_layout);
		sp = getSharedPreferences("record", Activity.MODE_PRIVATE);
		CommonUtils.videoActivity2 = this;
		// 取到文件夹名
		parentFile = new File(this.getIntent().getStringExtra("fileName"));

		initLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.setTitle(this, this.getIntent()
				.getStringExtra("shortName")
				+ getString(R.string.video_file_list), View.VISIBLE, View.VISIBLE, sp);
		// Every resume rescans the folder and requests new ads.
		refreshVideoDatas();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void initLayout() {
		// 视频文件所有图片列表
		GridView videosIconGridView = (GridView) findViewById(R.id.videosIconGridView);

		adapter = new VideosIconListAdapter(VideosIconActivity.this,
				videosList_get, videosIconGridView);
		videosIconGridView.setAdapter(adapter);

		// 打开视频
		videosIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Grid rows are maps, and "filePath" holds the path that getVideoList stored.
				String filePath = ((Map<String, Object>) videosList_get.get(position))
						.get("filePath").toString();
				CommonUtils.play(VideosIconActivity.this, filePath);
			}
		});
	}

	/**
	 * 得到视频文件列表
	 */
	private List<Object> getVideoList(boolean createThumbnails) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		List<Object> videoList = new ArrayList<Object>();

		String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID };
		String[] mediaColumns = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE };

		// The pattern "<folder>/%" also matches files in subfolders, because % matches "/" too;
		// for example, folder /a matches both /a/x.mp4 and /a/b/y.mp4. Rows come back sorted by
		// modification date, newest first.
		Cursor cursor = this.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
				MediaStore.Video.Media.DATA + " like ?",
				new String[] { parentFile.getAbsolutePath() + "/%" },
				MediaStore.Video.Media.DATE_MODIFIED + " desc");

		// If the query returns no cursor, the result is an empty list.
		if (cursor == null) {
			return videoList;
		}
		if (cursor.moveToFirst()) {
			do {
				Map<String, Object> map = new HashMap<String, Object>();
				int videoId = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));
				// getThumbnail asks MediaStore to generate a thumbnail and its return value is
				// discarded. The query that follows reads the path MediaStore stored.
				// refreshVideoDatas passes false.
				if (createThumbnails) {
					MediaStore.Video.Thumbnails
							.getThumbnail(VideosIconActivity.this
									.getContentResolver(), videoId,
									MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}
				// The thumbnail path is taken from the first row matching this video's id. If
				// there is no row, it stays "".
				Cursor thumbCursor = VideosIconActivity.this
						.getContentResolver()
						.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
								thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID
										+ "=" + videoId, null, null);
				String imagePath = "";
				if (thumbCursor.moveToFirst()) {
					imagePath = thumbCursor.getString(thumbCursor
							.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
				}
				if (thumbCursor != null) {
					thumbCursor.close();
				}

				// 文件路径
				String videoFilePath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				// 标题
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				// 时长
				long duration = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				// 文件名称
				String fileName = cursor
						.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				// 大小
				long size = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				String fileSize = CommonUtils.FormetFileSize(size);
				// A row with no thumbnail gets a null "image". Otherwise the thumbnail file is
				// decoded into a bitmap.
				if ("".equals(imagePath)) {
					map.put("smallImage", null);
					map.put("image", null);
				} else {
					map.put("image", BitmapFactory.decodeFile(imagePath));
				}
				// 文件路径
				map.put("filePath", videoFilePath);
				// 缩略图路径
				map.put("smallImage", imagePath);
				// 文件名称
				map.put("fileName", fileName);
				// 标题
				map.put("title", title);
				// 大小
				map.put("size", fileSize);
				// 时长
				map.put("duration", CommonUtils.formatTime(duration));
				// 视频原始Id
				map.put("imageId", videoId);

				// MediaStore rows whose file is no longer on disk are dropped.
				if (new File(videoFilePath).exists()) {
					videoList.add(map);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return videoList;
	}

	private List<Object> getVideoImageList(List<Object> videoList) {
		// The list is posted to the main thread before ads are requested.
		mHandler.obtainMessage(1, videoList).sendToTarget();
		// 初始化3个ad的对象
		initNativeExpressAD();
		return videoList;
	}

	public void refreshVideoDatas() {
		// 刷新文件列表
		new Thread(new Runnable() {
			@Override
			public void run() {
				getVideoImageList(getVideoList(false));
			}
		}).start();
	}

	@Override
	public void onNoAD(AdError adError) {
		System.out.println(String.format("onNoAD, error code: %d, error msg: %s",
            adError.getErrorCode(), adError.getErrorMsg()));		
	}

	@Override
	public void onADLoaded(List<NativeExpressADView> list) {
		System.out.println("onADLoaded: " + list.size());
		mAdViewList = list;
		for (int i = 0; i < mAdViewList.size(); i++) {
			// Ad i goes to position 3 + 8i: 3, 11, 19. It is placed only if that position is below
			// the list size, so with 10 videos only the first ad is shown.
			int position = FIRST_AD_POSITION + i * ITEMS_PER_AD;
			if (position < videosList_get.size()) {
				NativeExpressADView ad = mAdViewList.get(i);
				mAdViewPositionMap.put(ad, position); // 广告在列表中的位置参数在回调时会用到
				adapter.addADViewToPosition(position, ad);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 当你不再使用NativeExpressADView时，建议将其显式销毁
		if (mAdViewList != null) {
			for (NativeExpressADView ad : mAdViewList) {
				ad.destroy();
			}
		}
	}

	private void initNativeExpressAD() {
	    float density =  getResources().getDisplayMetrics().density;
	    // The width in dp is the screen width in pixels divided by density; for example, 1080 /
	    // 3.0 gives 360. The height is 300.
	    ADSize adSize = new ADSize((int) (getResources().getDisplayMetrics().widthPixels / density), 300);
	    mADManager = new NativeExpressAD(this, adSize, "YOUR_AD_APP_ID",
	        "YOUR_NATIVE_POS_ID", this);
	    // Requests three ads. They arrive in onADLoaded.
	    mADManager.loadAD(3);
	 }

	@Override
	public void onRenderFail(NativeExpressADView arg0) {
	}

	@Override
	public void onRenderSuccess(NativeExpressADView arg0) {
	}

	@Override
	public void onADClicked(NativeExpressADView arg0) {
	}

	@Override
	public void onADClosed(NativeExpressADView view) {
		System.out.println("onADClosed: " + view.toString());		
		if (adapter != null) {
		    // Looks up the position the ad was placed at in onADLoaded.
		    int removedPosition = mAdViewPositionMap.get(view);
		    adapter.removeADView(removedPosition, view);
		}
	}

	@Override
	public void onADExposure(NativeExpressADView arg0) {
	}

	@Override
	public void onADLeftApplication(NativeExpressADView arg0) {
	}

	@Override
	public void onADOpenOverlay(NativeExpressADView arg0) {
	}
}
