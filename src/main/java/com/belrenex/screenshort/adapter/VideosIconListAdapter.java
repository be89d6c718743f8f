/*
 * Backs a GridView of screen recordings mixed with native ad views, where each list entry is
 * either an ad view or a map with the keys image, imageId, fileName, duration, size and filePath.
 * getView chooses the ad or video layout per entry. A video thumbnail comes from the map, then
 * from an LRU memory cache keyed by imageId, and otherwise from a BitmapWorkerTask that asks the
 * media store for a micro thumbnail and caches it. The icon's tag holds the imageId, which is how
 * the finished task finds the matching ImageView in the grid after rows have been recycled. Each
 * video row wires more-options, rename, delete and share buttons to its file path.
 */
package com.belrenex.screenshort.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.activity.VideosIconActivity;
import com.belrenex.screenshort.utils.CommonDialogMessage;
import com.belrenex.screenshort.utils.CommonUtils;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideosIconListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Entries are either NativeExpressADView or Map<String, Object>, and getView casts every
	 * non-ad entry to a Map.
	 */
	private List<Object> fileList;
	/**
	 * Budget and entry sizes are both in bytes, through the sizeOf override below.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Holds each started thumbnail task until its onPostExecute removes it.
	 */
	private Set<BitmapWorkerTask> taskCollection;
	/**
	 * Searched by tag in onPostExecute to find the row that asked for a thumbnail.
	 */
	GridView gridView;

	static class ViewHolder {
		ImageView icon;
		TextView text_name;
		TextView text_time;
		TextView text_size;
		TextView text_address;
		ImageView more;
		ImageView modify;
		ImageView delete;
		ImageView share;

		LinearLayout normalLayout;
		FrameLayout adLayout;
	}

	/**
	 * Accepts only positions 0 to size-1, so an ad cannot be appended at the end, and a null view
	 * is ignored. The grid is not notified here, so the new item shows up after the next
	 * notifyDataSetChanged or refresh.
	 */
	public void addADViewToPosition(int position, NativeExpressADView adView) {
		if (position >= 0 && position < fileList.size() && adView != null) {
			fileList.add(position, adView);
		}
	}

	/**
	 * Removes the first entry equal to adView and redraws; if none matches, the list is unchanged
	 * but the grid still redraws.
	 */
	public void removeADView(int position, NativeExpressADView adView) {
		fileList.remove(adView);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so inserting an ad shifts the id of every later item.
		return position;
	}

	public VideosIconListAdapter(Context context, List<Object> fileList, GridView gridView) {
		this.gridView=gridView;
		this.context = context;
		this.fileList = fileList;
		taskCollection = new HashSet<BitmapWorkerTask>();
		// Example: a 256 MB heap gives 268435456 bytes, and a quarter of that budget is not used;
		// one eighth is 33554432 bytes (32 MB) of bitmaps.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Swaps in the caller's list object, so later ad insertions change that list directly.
	 */
	public void refresh(List<Object> fileList) {
		this.fileList = fileList;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates and looks up child views only for a new row, then reuses them from the tag when
		// the view is recycled.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.videos_icon_item_layout, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.video_grid_icon);
			viewHolder.text_name = (TextView) convertView.findViewById(R.id.video_grid_name);
			viewHolder.text_time = (TextView) convertView.findViewById(R.id.video_grid_time);
			viewHolder.text_size = (TextView) convertView.findViewById(R.id.video_grid_size);
			viewHolder.text_address = (TextView) convertView.findViewById(R.id.video_grid_address);
			viewHolder.more = (ImageView) convertView.findViewById(R.id.video_grid_more);
			viewHolder.modify = (ImageView) convertView.findViewById(R.id.video_grid_modify);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.video_grid_delete);
			viewHolder.share = (ImageView) convertView.findViewById(R.id.video_grid_share);
				
			viewHolder.normalLayout=(LinearLayout) convertView.findViewById(R.id.normalDataLinearLayout);
			viewHolder.adLayout=(FrameLayout) convertView.findViewById(R.id.adDataLayout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (fileList.get(position) instanceof NativeExpressADView) {
			final NativeExpressADView adView = (NativeExpressADView) fileList.get(position);
			viewHolder.normalLayout.setVisibility(View.GONE);
			viewHolder.adLayout.setVisibility(View.VISIBLE);
			// Only re-attach the ad view when it is not already shown in this slot
			if (viewHolder.adLayout.getChildCount() <= 0
					|| viewHolder.adLayout.getChildAt(0) != adView) {
				if (viewHolder.adLayout.getChildCount() > 0) {
					viewHolder.adLayout.removeAllViews();
				}
				// A view can have only one parent, so it is detached from any earlier slot first;
				// otherwise addView would throw IllegalStateException.
				if (adView.getParent() != null) {
					((ViewGroup) adView.getParent()).removeView(adView);
				}
				viewHolder.adLayout.addView(adView);
				adView.render();
			}
		} else {
			// Both visibilities are reset because a recycled row may last have shown an ad.
			viewHolder.normalLayout.setVisibility(View.VISIBLE);
			viewHolder.adLayout.setVisibility(View.GONE);
			
			Map<String, Object> map = (Map<String, Object>) fileList.get(position);
			Bitmap bitmap=(Bitmap) map.get("image");
			String imageId=map.get("imageId").toString();
			// The tag is set before any async load so that onPostExecute can find this ImageView,
			// and once the row is reused for another video its tag changes.
			viewHolder.icon.setTag(imageId);
			if(bitmap!=null){
				viewHolder.icon.setImageBitmap(bitmap);
			}else{
				Bitmap bitmap1 = getBitmapFromMemoryCache(imageId);
				if (bitmap1 != null) {
					viewHolder.icon.setImageBitmap(bitmap1);
				} else {
					BitmapWorkerTask task = new BitmapWorkerTask();
					taskCollection.add(task);
					// Starts a task only on a cache miss; the task fills the cache on success.
					task.execute(imageId);
				}
			}
			
			final String fileName=map.get("fileName").toString();
			viewHolder.text_name.setText(fileName);
			// Duration and size are appended to localized prefixes, and each map value must be
			// non-null for toString.
			viewHolder.text_time.setText(context.getResources().getString(R.string.video_time)+map.get("duration").toString());
			viewHolder.text_size.setText(context.getResources().getString(R.string.video_size)+map.get("size").toString());
			final String videoPath=map.get("filePath").toString();
			viewHolder.text_address.setText(videoPath);
			// Listeners are rebound on every call so that a recycled row acts on its current path
			// and position.
			viewHolder.more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context, "more..."+position, Toast.LENGTH_SHORT).show();
					CommonUtils.showMoreOperWin(context, v, videoPath);
				}
			});
			viewHolder.modify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonDialogMessage.showModifyNameWin(context, new CommonDialogMessage.DialogCallBack() {
						@Override
						public void sureOk() {
							
						}
					}, videoPath);
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name=new File(videoPath).getName();
					// Drops the extension and cuts long names to 15 characters:
					// "my_very_long_recording.mp4" becomes "my_very_long_re...".
					name=name.substring(0, name.lastIndexOf("."));
					if(name.length()>15){
						name=name.substring(0, 15)+"...";
					}
					
					// The label always ends in ".mp4", whatever the file's real extension.
					CommonDialogMessage.showDeleteDialog(context, context.getResources().getString(R.string.video_delete)+" [ "+ name+ ".mp4 ]", new CommonDialogMessage.DialogCallBack() {
						@Override
						public void sureOk() {
							// After deleting, the hosting activity reloads the list, so context
							// must be a VideosIconActivity.
							CommonUtils.deleteFile(videoPath);
							((VideosIconActivity)context).refreshVideoDatas();
							Toast.makeText(context, context.getResources().getString(R.string.video_delete_ok), Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing needs context to be an Activity.
					CommonUtils.shareTargetFile((Activity) context, new File(videoPath));
				}
			});
		}
		return convertView;
	}

	/**
	 * The first bitmap stored for a key wins, and later ones are not cached.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Loads one video thumbnail by media-store id off the UI thread, then shows it on the UI
	 * thread.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String imageId;

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept in a field so onPostExecute can find the view tagged with it.
			imageId = params[0];
			Log.i("----", "生成图片"+imageId);
			String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
			Bitmap bitmap = null;
			// Makes the media store create the thumbnail so it can be queried below
			MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
																		Integer.parseInt(imageId), 
																		MediaStore.Video.Thumbnails.MICRO_KIND, null);
			// Looks up the thumbnail file for this video id; imageId must be numeric, as parseInt
			// above already requires.
			Cursor thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, 
					MediaStore.Video.Thumbnails.VIDEO_ID + "=" + imageId, null, null);
			String filePath="";
			// With no thumbnail row, bitmap stays null and nothing is cached.
			if (thumbCursor.moveToFirst()) {
				filePath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
		        bitmap=BitmapFactory.decodeFile(filePath);
			}
			if (bitmap != null) {
				addBitmapToMemoryCache(imageId, bitmap);
			}
			if(thumbCursor!=null){
				thumbCursor.close();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// Returns null if the row scrolled away or was reused for another id; the bitmap then
			// stays only in the cache for the next getView.
			ImageView imageView = (ImageView) gridView.findViewWithTag(imageId);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}

		/**
		 * Fetches an image over HTTP with 5 s connect and 10 s read timeouts, returning null after
		 * any exception.
		 */
		private Bitmap downloadBitmap(String imageUrl) {
			Bitmap bitmap = null;
			HttpURLConnection con = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(5 * 1000);
				con.setReadTimeout(10 * 1000);
				bitmap = BitmapFactory.decodeStream(con.getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			return bitmap;
		}
	}
}
