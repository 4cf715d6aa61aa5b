/*
 * Lists the flowers a user can pick in a selection dialog, each cell showing a logo and a name.
 * The logo is loaded by Glide from UrlUtil.HOST_ADDRESS plus the item's logo path. setData swaps
 * in the SchoolSafflower list and rebinds every cell; until then getItemCount is zero. Taps report
 * the cell position, which the listener applies to the list it supplied.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.SchoolSafflower;

import java.util.List;

/**
 * 鲜花选择弹窗
 */
public class FlowerdialogAdapter extends RecyclerView.Adapter<FlowerdialogAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Null until setData is called; the caller's list is kept by reference.
     */
    private List<SchoolSafflower> schoolSafflowerList = null;

    public FlowerdialogAdapter(Context context, OnItemClickListener mitemClickListener) {
        mContext = context;
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<SchoolSafflower> mlist) {
        schoolSafflowerList = mlist;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_floweritem2, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SchoolSafflower item = schoolSafflowerList.get(position);
        // A null entry is still counted by getItemCount but is skipped here, leaving the holder as
        // it was last bound.
        if (item != null) {
            String url = UrlUtil.HOST_ADDRESS + item.logo;
            Glide.with(mContext).load(url).fitCenter().into(holder.imageView);
            holder.textView.setText(item.name);
        }
    }

    @Override
    public int getItemCount() {
        if (schoolSafflowerList == null) {
            return 0;
        } else {
            return schoolSafflowerList.size();
        }
    }

    //item点击事件
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public TextView textView;
        private OnItemClickListener mListener = null;

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
            textView = (TextView) itemView.findViewById(R.id.tvtitle);
            mListener = tlistener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Passes the cell's position at tap time.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
