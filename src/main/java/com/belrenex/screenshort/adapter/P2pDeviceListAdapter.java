package com.belrenex.screenshort.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of nearby devices, each with its "name" and "address". The int is the list's kind, kept as
 * given (0 in VideoListActivity's share dialog).
 */
public class P2pDeviceListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> devicesList;
	private int type;

	static class ViewHolder {
		TextView name;
		TextView address;
	}

	public P2pDeviceListAdapter(Context context, List<Map<String, Object>> devicesList, int type) {
		this.context = context;
		this.devicesList = devicesList;
		this.type = type;
	}

	public void refresh(List<Map<String, Object>> devicesList) {
		this.devicesList = devicesList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devicesList.size();
	}

	@Override
	public Object getItem(int position) {
		return devicesList.get(position);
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
			convertView = View.inflate(context, R.layout.p2p_device_item_layout, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.p2p_device_name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.p2p_device_address);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = devicesList.get(position);
		viewHolder.name.setText(String.valueOf(map.get("name")));
		viewHolder.address.setText(String.valueOf(map.get("address")));
		return convertView;
	}
}
