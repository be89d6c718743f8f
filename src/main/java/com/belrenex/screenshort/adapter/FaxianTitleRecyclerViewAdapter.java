package com.belrenex.screenshort.adapter;

import android.content.Context;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The goods categories of FaxianActivity: each one's "favorites_title", the one with "selected" true marked.
 */
public class FaxianTitleRecyclerViewAdapter extends FaxianRecyclerViewAdapter {

    public FaxianTitleRecyclerViewAdapter(Context context, JSONArray datas) {
        super(context, datas, R.layout.faxian_title_item);
    }

    @Override
    void bind(MyViewHolder holder, JSONObject type) {
        // the row is the category's TextView itself
        TextView title = (TextView) holder.itemView;
        boolean selected = type.optBoolean("selected");
        title.setText(type.optString("favorites_title"));
        title.setSelected(selected);
        title.setBackgroundColor(context.getResources().getColor(
                selected ? R.color.faxian_title_selected : R.color.faxian_title_normal));
        title.setTextColor(context.getResources().getColor(
                selected ? android.R.color.white : R.color.faxian_title_text));
    }
}
