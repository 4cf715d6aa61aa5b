/*
 * Lists text templates as single-choice rows. Tapping a row stores its position in mIndex, redraws
 * the list so only that row's text view is marked selected, and then tells the listener. getIndex
 * exposes the current choice. setData replaces the templates without resetting it, so a stored
 * index carries over to the new list.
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
import com.alrebex.redflower.model.SchoolContentTemplate;

import java.util.List;

public class PhotoContentAdapter extends RecyclerView.Adapter<PhotoContentAdapter.ViewHolder> {
    private Context mContext = null;
    private List<SchoolContentTemplate> schoolContentTemplateList = null;
    OnItemClickListener onItemClickListener = null;
    /**
     * -1 means no row is selected, so before the first tap no position matches in
     * onBindViewHolder.
     */
    private int mIndex = -1;
    public PhotoContentAdapter(
            Context context,
            OnItemClickListener itemClickListener
    ){
        mContext = context;
        onItemClickListener = itemClickListener;
    }

    public void setData(List<SchoolContentTemplate> list){
        schoolContentTemplateList = list;
        notifyDataSetChanged();
    }

    public int getIndex(){
        return this.mIndex;
    }
    private void setIndex(int index) {
        mIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_contentemplate, viewGroup, false), onItemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        SchoolContentTemplate template = schoolContentTemplateList.get(i);
        viewHolder.textView.setText(template.content);
        // The selected state drives any state-list drawable or color on the text view. Every other
        // row is set back to unselected because holders are recycled and would keep a stale
        // highlight.
        if(mIndex == i){
            viewHolder.textView.setSelected(true);
        }
        else{
            viewHolder.textView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        if(schoolContentTemplateList == null)
            return 0;
        else
            return schoolContentTemplateList.size();
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView = null;
        OnItemClickListener mListener = null;
        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            textView = itemView.findViewById(R.id.textview);
            itemView.setOnClickListener(this);
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // The whole list is refreshed, not just the old and new rows; this is what clears the
            // highlight from the previously selected row.
            mIndex = getAdapterPosition();
            notifyDataSetChanged();
            if (mListener != null) {
                // The listener gets getPosition, the layout position, while mIndex holds
                // getAdapterPosition. The two agree unless a data change is pending.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
