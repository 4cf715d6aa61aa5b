/*
 * Lists school photo template categories by name in a RecyclerView and keeps one position
 * selected. setData swaps the list and setIndex moves the selection, each redrawing every row.
 * Binding sets the text and marks the row at mIndex as selected. A row click stores its position
 * in mIndex, redraws all rows, then reports the click to the listener from the constructor, and
 * getIndex lets callers read the selection back.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrebex.redflower.R;
import com.alrebex.redflower.model.SchoolPhotoTemplate;

import java.util.List;

public class PhotoTemplateTypeAdapter extends RecyclerView.Adapter<PhotoTemplateTypeAdapter.ViewHolder> {
    private Context mContext = null;

    private List<SchoolPhotoTemplate> schoolPhotoTemplateList = null;
    OnItemClickListener onItemClickListener = null;
    //定义选中的下标
    private int mIndex = 0;

    public PhotoTemplateTypeAdapter(Context context, OnItemClickListener itemClickListener) {
        mContext = context;
        this.onItemClickListener = itemClickListener;
    }

    /**
     * Leaves mIndex unchanged; a stale index past the new list's end selects no row.
     */
    public void setData(List<SchoolPhotoTemplate> list) {
        schoolPhotoTemplateList = list;
        notifyDataSetChanged();
    }

    /**
     * Any int is accepted; a value outside 0 to size - 1 leaves every row unselected.
     */
    public void setIndex(int index) {
        this.mIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Returns the position last chosen by a click or setIndex, or 0 before either.
     */
    public int getIndex() {
        return mIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_phototmptype, viewGroup, false);
        return new ViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        SchoolPhotoTemplate schoolPhotoTemplate = schoolPhotoTemplateList.get(i);
        viewHolder.textView.setText(schoolPhotoTemplate.name);
        // Set in both branches so a recycled view drops the selected state of its previous row.
        if (mIndex == i) {
            viewHolder.textView.setSelected(true);
        } else {
            viewHolder.textView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows while the list is null, which keeps onBindViewHolder from reading it.
        if (schoolPhotoTemplateList == null) return 0;
        return schoolPhotoTemplateList.size();
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        OnItemClickListener mListener = null;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textview);
            itemView.setOnClickListener(this);
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Writes the adapter's mIndex because ViewHolder is an inner class; a NO_POSITION (-1)
            // result selects no row.
            mIndex = getAdapterPosition();
            //刷新数据
            notifyDataSetChanged();

            if (mListener != null) {
                // Called after mIndex is updated, so getIndex already returns the clicked position
                // inside the callback.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
