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
 * The goods of FaxianActivity: each good's "title" and "zk_final_price". FaxianTitleRecyclerViewAdapter
 * shows the categories through the same rows with its own item layout and bind.
 */
public class FaxianRecyclerViewAdapter extends RecyclerView.Adapter<FaxianRecyclerViewAdapter.MyViewHolder> {

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;
    Context context;
    private JSONArray datas;
    private final int itemLayout;

    public FaxianRecyclerViewAdapter(Context context, JSONArray datas) {
        this(context, datas, R.layout.faxian_item);
    }

    FaxianRecyclerViewAdapter(Context context, JSONArray datas, int itemLayout) {
        this.context = context;
        this.datas = datas;
        this.itemLayout = itemLayout;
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
        return new MyViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        bind(holder, datas.optJSONObject(position));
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

    void bind(MyViewHolder holder, JSONObject good) {
        holder.title.setText(good.optString("title"));
        holder.price.setText(context.getString(R.string.faxian_price, good.optString("zk_final_price")));
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView price;

        MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.faxianGoodsTitle);
            price = (TextView) view.findViewById(R.id.faxianGoodsPrice);
        }
    }
}
