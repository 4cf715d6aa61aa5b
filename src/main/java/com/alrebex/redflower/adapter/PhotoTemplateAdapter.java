/*
 * Shows photo templates as thumbnail images in a RecyclerView and keeps one position marked as
 * selected. setData replaces the list, optionally with a new selected index, and redraws every
 * row. Binding marks the row whose position equals mIndex as selected and loads its thumbnail
 * through Glide. Clicking a row moves mIndex to that row, redraws all rows so the old highlight
 * clears, then passes the click to the listener given at construction. The inner ViewHolder shares
 * mIndex with the adapter.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.PhotoTemplate;

import java.util.List;

public class PhotoTemplateAdapter extends RecyclerView.Adapter<PhotoTemplateAdapter.ViewHolder> {
    private Context mContext = null;

    private List<PhotoTemplate> photoTemplateList = null;
    OnItemClickListener onItemClickListener = null;
    //定义选中的下标
    private int mIndex = 0;

    public PhotoTemplateAdapter(Context context, OnItemClickListener itemClickListener) {
        mContext = context;
        this.onItemClickListener = itemClickListener;
    }

    /**
     * Keeps the current mIndex, so if the new list has mIndex or fewer entries, no row shows as
     * selected.
     */
    public void setData(List<PhotoTemplate> list) {
        photoTemplateList = list;
        notifyDataSetChanged();
    }

    public void setData(List<PhotoTemplate> list,int index) {
        photoTemplateList = list;
        mIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_phototmp, viewGroup, false);
        return new ViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        PhotoTemplate photoTemplate = photoTemplateList.get(i);
        // Both branches are needed because a recycled view keeps the selected state of the row it
        // showed before.
        if(mIndex == i){
            viewHolder.imageView.setSelected(true);
        }else{
            viewHolder.imageView.setSelected(false);
        }
        // Plain concatenation: the thumbnail path is appended to the host address with nothing
        // added between them.
        String imageUrl = UrlUtil.HOST_ADDRESS + photoTemplate.imageThumbnail;
        Glide.with(mContext).load(imageUrl)
                .fitCenter()
                .into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setData, gives zero rows, so binding never reads a null
        // list.
        if (photoTemplateList == null) return 0;
        return photoTemplateList.size();
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * An inner class rather than a static one, so a click can write the adapter's mIndex and call
     * its notifyDataSetChanged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        OnItemClickListener mListener = null;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
            itemView.setOnClickListener(this);
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            //更新下标，刷新数据
            mIndex = getAdapterPosition();
            // Redrawing all rows clears the highlight on the previously selected row; if
            // getAdapterPosition gave RecyclerView.NO_POSITION (-1), no row ends up selected.
            notifyDataSetChanged();

            if (mListener != null) {
                // The listener runs after the selection has already moved, so the redraw is
                // requested before the callback sees the click.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
