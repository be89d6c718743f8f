package com.belrenex.screenshort.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import java.util.List;
import java.util.Map;

/**
 * The launcher's folder list: each map holds the "icon" drawable id and the folder name "text".
 */
public class VideoFileListAdapter extends BaseAdapter {

    private List<Map<String, Object>> folders;
    private Context context;

    public VideoFileListAdapter(Context context, List<Map<String, Object>> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void refresh(List<Map<String, Object>> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.video_file_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.videoFileIcon);
            holder.name = (TextView) convertView.findViewById(R.id.videoFileName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource((Integer) folders.get(position).get("icon"));
        holder.name.setText(folders.get(position).get("text").toString());
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
