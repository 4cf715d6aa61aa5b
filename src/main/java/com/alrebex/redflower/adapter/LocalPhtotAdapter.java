/*
 * Lists locally stored photos; each row shows the composed image of a LocalPhotoInfo record and
 * its text content. Taps on either the image or the text go to one listener. The tapped row's
 * position is stored in mIndex so getIndex can report it later. The tag set on each clickable view
 * lets the listener tell which part was touched.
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
import com.alrebex.redflower.db.LocalPhotoInfo;

import java.util.List;

public class LocalPhtotAdapter extends RecyclerView.Adapter<LocalPhtotAdapter.ViewHolder> {
    Context mContext = null;
    OnItemClickListener onItemClickListener = null;
    List<LocalPhotoInfo> localPhotoInfoList = null;
    /**
     * Holds the last tapped position. It is 0 before any tap, so getIndex cannot tell "first row
     * tapped" apart from "nothing tapped yet".
     */
    private int mIndex = 0;
    public LocalPhtotAdapter(
            Context context,
            OnItemClickListener itemClickListener
    ){
        mContext = context;
        onItemClickListener = itemClickListener;
    }

    public void setData(List<LocalPhotoInfo> list){
        localPhotoInfoList = list;
        notifyDataSetChanged();
    }

    public int getIndex(){
        return mIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_localphotoitem, viewGroup, false), onItemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        LocalPhotoInfo localPhotoInfo = localPhotoInfoList.get(i);
        // The composed path is passed to Glide as it is, with no host prefix, unlike the adapters
        // that build server URLs.
        String imagePath = localPhotoInfo.getComposepath();
        Glide.with(mContext).load(imagePath).into(viewHolder.imageView);
        viewHolder.contentView.setText(localPhotoInfo.getContent());
    }

    @Override
    public int getItemCount() {
        if(localPhotoInfoList == null){
            return 0;
        }
        else{
            return localPhotoInfoList.size();
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView = null;
        public TextView contentView = null;
        private OnItemClickListener mListener = null;
        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageview);
            contentView = itemView.findViewById(R.id.contentview);
            this.mListener = listener;
            // Tag each clickable view so the listener can tell the image (1) from the text (2)
            imageView.setTag(imageView.getId(), 1);
            imageView.setOnClickListener(this);
            contentView.setTag(contentView.getId(), 2);
            contentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Stored before the callback, so the listener can already read the new position
            // through getIndex.
            mIndex = getPosition();
            if (mListener != null) {
                mListener.onItemClick(v, mIndex);
            }
        }
    }
}
