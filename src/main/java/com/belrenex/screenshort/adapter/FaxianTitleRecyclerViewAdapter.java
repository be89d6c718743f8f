package com.belrenex.screenshort.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrenex.screenshort.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The goods categories of FaxianActivity: each one's "favorites_title", the one with "selected" true marked.
 */
public class FaxianTitleRecyclerViewAdapter extends RecyclerView.Adapter<FaxianTitleRecyclerViewAdapter.MyViewHolder> {

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;
    private Context context;
    private JSONArray datas;

    public FaxianTitleRecyclerViewAdapter(Context context, JSONArray datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public void refreshAdapter(JSONArray datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.faxian_title_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        JSONObject type = datas.optJSONObject(position);
        boolean selected = type.optBoolean("selected");
        holder.title.setText(type.optString("favorites_title"));
        holder.title.setSelected(selected);
        holder.title.setBackgroundColor(context.getResources().getColor(
                selected ? R.color.faxian_title_selected : R.color.faxian_title_normal));
        holder.title.setTextColor(context.getResources().getColor(
                selected ? android.R.color.white : R.color.faxian_title_text));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickLitener.onItemClick(holder.itemView, holder.getLayoutPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnItemClickLitener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.length();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.faxianTitleText);
        }
    }
}
