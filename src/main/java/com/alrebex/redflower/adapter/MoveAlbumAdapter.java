/*
 * Lists albums as rows of cover image, name and photo count, and reports which row was tapped.
 * setData replaces the list and redraws every row. onBindViewHolder builds the cover URL from the
 * server host and fills the three views of the holder.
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
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

public class MoveAlbumAdapter  extends RecyclerView.Adapter<MoveAlbumAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<ChildAlbumInfo> childAlbumInfoList = null;
    public MoveAlbumAdapter(
            Context context,
            OnItemClickListener onItemClickListener
    ){
        mContext = context;
        itemClickListener = onItemClickListener;
    }

    public void setData(List<ChildAlbumInfo> list){
        childAlbumInfoList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_albumitem2, viewGroup, false), itemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        ChildAlbumInfo childAlbumInfo = childAlbumInfoList.get(i);
        // cover is joined to HOST_ADDRESS exactly as stored, so any slash between them must come
        // from one of the two strings.
        String imageUrl = UrlUtil.HOST_ADDRESS + childAlbumInfo.cover;
        Glide.with(mContext).load(imageUrl)
                .fitCenter()
                .into(viewHolder.imageView);
        viewHolder.titleView.setText(childAlbumInfo.name);
        // Starts empty, so a recycled row never keeps the count text of the album it showed
        // before.
        String descriptionStr = "";
        // A count of zero or less leaves the description blank; a count of 5 gives "5个照片".
        if(childAlbumInfo.number > 0){
            descriptionStr = childAlbumInfo.number + "个照片";
        }
        viewHolder.descriptionView.setText(descriptionStr);
    }

    @Override
    public int getItemCount() {
        if(childAlbumInfoList == null) {
            return 0;
        }
        else {
            return childAlbumInfoList.size();
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RoundAngleImageView imageView = null;
        public TextView titleView = null;
        public TextView descriptionView = null;
        private OnItemClickListener mListener = null;
        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageview);
            titleView = itemView.findViewById(R.id.titleview);
            descriptionView = itemView.findViewById(R.id.descriptionview);
            this.mListener = listener;
            // The whole row takes clicks, so the cover, title and description all report the same
            // position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition is -1 (NO_POSITION) while a data change is pending, and in
                // that case -1 is what the listener receives.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
