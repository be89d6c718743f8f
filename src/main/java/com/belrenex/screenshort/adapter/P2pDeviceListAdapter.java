package com.belrenex.screenshort.adapter;

import android.content.Context;

import com.belrenex.screenshort.mirror.MirrorDeviceListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of nearby devices, each with its "name" and "address": the rows of MirrorDeviceListAdapter.
 * The int is the list's kind, kept as given (0 in VideoListActivity's share dialog).
 */
public class P2pDeviceListAdapter extends MirrorDeviceListAdapter {
	private int type;

	public P2pDeviceListAdapter(Context context, List<Map<String, Object>> devicesList, int type) {
		super(context, devicesList);
		this.type = type;
	}
}
