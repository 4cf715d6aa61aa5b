/*
 * Binds ChildAlbumInfo records to rows that show a cover, a name and a photo count, plus a delete
 * icon that appears in edit mode. setData replaces the list and setEdited flips the mode; both
 * rebind every row. onBindViewHolder reads the mode for each row, so all rows show or hide the
 * icon together. Row taps go to the listener given at construction, together with the row
 * position.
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
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

/**
 * 学校相册里面的所有相册
 */
public class ChildAlbumAdapter extends RecyclerView.Adapter<ChildAlbumAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<ChildAlbumInfo> childAlbumInfoList = null;
    /**
     * Edit-mode flag that is read on every bind. Because the field is public, writing it directly
     * skips the rebind that setEdited triggers.
     */
    public boolean bEdited = false;

    public ChildAlbumAdapter(Context context, OnItemClickListener mitemClickListener) {
        mContext = context;
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<ChildAlbumInfo> mlist) {
        childAlbumInfoList = mlist;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows so the rows on screen pick up the new delete-icon visibility.
     */
    public void setEdited(boolean edited) {
        bEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_childalbumitem, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChildAlbumInfo item = childAlbumInfoList.get(position);
        String url = UrlUtil.HOST_ADDRESS + item.cover;
        Glide.with(mContext).load(url).into(holder.imageView);
        holder.titleView.setText(item.name);

        // Only the photo count is shown. For example, number 3 gives "3个照片"; zero or a negative
        // number leaves the text empty.
        String descriptionStr = "";
        if (item.number > 0)
            descriptionStr = item.number + "个照片";
        // Both branches set the visibility, so a recycled holder never keeps the icon state of the
        // row it showed before.
        if (bEdited) {
            holder.delimageView.setVisibility(View.VISIBLE);
        } else {
            holder.delimageView.setVisibility(View.GONE);
        }
        holder.descriptionView.setText(descriptionStr);
    }

    @Override
    public int getItemCount() {
        if (childAlbumInfoList == null) {
            return 0;
        } else {
            return childAlbumInfoList.size();
        }
    }

    //item点击事件
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RoundAngleImageView imageView;
        public ImageView delimageView;
        public TextView titleView;
        public TextView descriptionView;
        private OnItemClickListener mListener = null;

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            imageView = (RoundAngleImageView) itemView.findViewById(R.id.imageview);
            delimageView = (ImageView) itemView.findViewById(R.id.delimageview);
            titleView = (TextView) itemView.findViewById(R.id.titleview);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionview);

            mListener = tlistener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tap goes to the same callback in both modes, and the edit flag is not passed
            // with it; the listener decides what a tap means while editing.
            if (mListener != null) {
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
