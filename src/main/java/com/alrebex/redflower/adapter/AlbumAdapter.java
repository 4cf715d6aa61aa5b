/*
 * Binds a list of AlbumInfo records to RecyclerView rows that show a cover image, a name and a
 * count line. The cover is loaded by Glide from UrlUtil.HOST_ADDRESS plus the item's cover path.
 * setData swaps in the whole list and triggers a full rebind; until it is called, getItemCount
 * reports zero. Each ViewHolder passes row taps, with the row's position, to the listener given to
 * the adapter's constructor.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.AlbumInfo;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

/**
 * 相册列表
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Null until setData is called. The caller's list is kept by reference, so later changes to it
     * show only after another notify call.
     */
    private List<AlbumInfo> albumInfoList = null;

    public AlbumAdapter(Context context, OnItemClickListener mitemClickListener) {
        mContext = context;
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<AlbumInfo> mlist) {
        albumInfoList = mlist;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_albumitem, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Expects setData to have supplied a list with more than position items; getItemCount
        // keeps the RecyclerView inside that range.
        AlbumInfo item = albumInfoList.get(position);
        String url = UrlUtil.HOST_ADDRESS + item.cover;
        Glide.with(mContext).load(url).into(holder.imageView);
        holder.titleView.setText(item.name);

        // Joins whichever counts are positive, with no separator. For example, number 2 and
        // photoNumber 5 give "2个相册5个照片". When both are zero the text is empty, which also clears
        // text left over from a recycled row.
        String descriptionStr = "";
        if (item.number > 0)
            descriptionStr = item.number + "个相册";
        if (item.photoNumber > 0)
            descriptionStr = descriptionStr + item.photoNumber + "个照片";
        holder.descriptionView.setText(descriptionStr);
    }

    @Override
    public int getItemCount() {
        if (albumInfoList == null) {
            return 0;
        } else {
            return albumInfoList.size();
        }
    }

    //item点击事件
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RoundAngleImageView imageView;
        public TextView titleView;
        public TextView descriptionView;
        private OnItemClickListener mListener = null;

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            imageView = (RoundAngleImageView) itemView.findViewById(R.id.imageview);
            titleView = (TextView) itemView.findViewById(R.id.titleview);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionview);

            mListener = tlistener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Passes the row's position at tap time, so the listener can index the list it
                // gave to setData.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
