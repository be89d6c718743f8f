package com.belrenex.screenshort.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of VideoListActivity: a file's "name" and "size", and its "image" thumbnail when the map
 * holds one.
 */
public class VideoListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> fileList;

	static class ViewHolder {
		ImageView image;
		TextView name;
		TextView size;
	}

	public VideoListAdapter(Context context, List<Map<String, Object>> fileList) {
		this.context = context;
		this.fileList = fileList;
	}

	public void refresh(List<Map<String, Object>> fileList) {
		this.fileList = fileList;
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.video_list_item_layout, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.video_list_image);
			viewHolder.name = (TextView) convertView.findViewById(R.id.video_list_name);
			viewHolder.size = (TextView) convertView.findViewById(R.id.video_list_size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = fileList.get(position);
		Bitmap bitmap = (Bitmap) map.get("image");
		if (bitmap != null) {
			viewHolder.image.setImageBitmap(bitmap);
			viewHolder.image.setVisibility(View.VISIBLE);
		} else {
			viewHolder.image.setVisibility(View.GONE);
		}
		viewHolder.name.setText(map.get("name").toString());
		viewHolder.size.setText(context.getString(R.string.video_size) + map.get("size").toString());
		return convertView;
	}
}
