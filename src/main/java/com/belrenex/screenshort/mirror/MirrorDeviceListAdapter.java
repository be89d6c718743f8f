/*
 * Backs an adapter view with a list of device maps, showing each entry's "name" and "address" in a
 * mirror_device_item row. refresh swaps in a new list and notifies observers, and rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.belrenex.screenshort.mirror;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import java.util.List;
import java.util.Map;

public class MirrorDeviceListAdapter extends BaseAdapter {

    private List<Map<String, Object>> devices = null;
    private Context context;

    public MirrorDeviceListAdapter(Context context, List<Map<String, Object>> devices) {
        this.context = context;
        this.devices = devices;

    }

    @Override
    public final int getCount() {
        return devices.size();
    }

    @Override
    public final Object getItem(int position) {
        return devices.get(position);
    }

    public void refresh(List<Map<String, Object>> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when refresh reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each map must hold non-null "name" and "address" values, since toString is called on
        // them directly.
        String name = devices.get(position).get("name").toString();
        String address = devices.get(position).get("address").toString();

        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.mirror_device_item, null);
            holder.address = (TextView) convertView
                    .findViewById(R.id.mirrorAddress);
            holder.name = (TextView) convertView
                    .findViewById(R.id.mirrorName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.address.setText(address);
        holder.name.setText(name);

        return convertView;
    }


    static class ViewHolder {
        TextView address;
        TextView name;
    }

}
