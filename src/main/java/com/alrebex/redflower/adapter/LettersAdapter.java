/*
 * Shows a flat list of strings, one TextView row per entry, and reports row taps to the listener
 * given at construction. setData replaces the list and refreshes every row. Each ViewHolder keeps
 * its own reference to the listener and passes it the tapped view with its position.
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

import java.util.List;

public class LettersAdapter extends RecyclerView.Adapter<LettersAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Null until setData is called. getItemCount then reports zero rows, so onBindViewHolder is
     * never reached.
     */
    private List<String> letterList = null;
    public LettersAdapter(
            Context context,
            OnItemClickListener onItemClickListener
    ){
        mContext = context;
        itemClickListener = onItemClickListener;
    }

    public void setData(List<String> letters){
        letterList = letters;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false so that RecyclerView attaches the row itself. The listener
        // captured here stays with the holder as it is recycled.
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_letteritem, viewGroup, false), itemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String str = letterList.get(i);
        viewHolder.titleView.setText(str);
    }

    @Override
    public int getItemCount() {
        if(letterList == null) {
            return 0;
        }
        else {
            return letterList.size();
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView = null;
        private OnItemClickListener mListener = null;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleview);
            this.mListener = listener;
            // The whole row takes clicks, not just the text.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getPosition gives the holder's current layout position, which the listener
                // receives as pos.
                mListener.onItemClick(v, getPosition());
            }
        }

    }

}
