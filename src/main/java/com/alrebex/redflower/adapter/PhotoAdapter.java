/*
 * Shows a flat list of photo thumbnails that is always in selection mode: every row shows a check
 * mark whose image follows the photo's checked flag. The image URL is chosen from the composed,
 * cut and original paths in that order, each prefixed with the server host. Taps are passed on
 * with the adapter position. The adapter itself never changes checked, so the caller must update
 * the model and bind the row again.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.PhotoAttachInfo;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<PhotoAttachInfo> photoAttachInfoList = null;
    public PhotoAdapter(
            Context context,
            OnItemClickListener onItemClickListener
    ){
        mContext = context;
        itemClickListener = onItemClickListener;
    }

    public void setData(List<PhotoAttachInfo> list){
        photoAttachInfoList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Reuses layout_childitem, the same item layout the grouped photo adapter uses for its
        // children, so both rely on the imageview and checkimage ids.
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_childitem, viewGroup, false), itemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        PhotoAttachInfo photoAttachInfo = photoAttachInfoList.get(i);
        String compose = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCompose;
        String cut = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCut;
        String original = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageOriginal;
        // Prefer the composed image, then the cut image, then the original
        String imageStr = compose;
        // Only the raw fields are tested, because the prefixed strings are never empty. For
        // example, imageCompose null and imageCut "x.jpg" load the cut URL, since
        // TextUtils.isEmpty treats null as empty.
        if(TextUtils.isEmpty(photoAttachInfo.imageCompose)){
            if(TextUtils.isEmpty(photoAttachInfo.imageCut)){
                imageStr = original;
            }
            else {
                imageStr = cut;
            }
        }
        Glide.with(mContext).load(imageStr).into(viewHolder.imageView);
        // Made visible on every bind, unlike the grouped photo adapter, where visibility depends
        // on edit mode.
        viewHolder.checkView.setVisibility(View.VISIBLE);
        if(photoAttachInfo.checked) {
            viewHolder.checkView.setImageResource(R.mipmap.ic_check_selected);
        }
        else{
            viewHolder.checkView.setImageResource(R.mipmap.ic_check_unselected);
        }
    }

    @Override
    public int getItemCount() {
        if(photoAttachInfoList == null) {
            return 0;
        }
        else {
            return photoAttachInfoList.size();
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView = null;
        public ImageView checkView = null;
        private OnItemClickListener mListener = null;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageview);
            checkView = itemView.findViewById(R.id.checkimage);
            this.mListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition can be -1 while a data change is pending, and the listener
                // then receives -1.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
