/*
 * Renders message entries as single text rows and passes row taps to a listener along with the
 * adapter position. setData replaces the backing list and redraws all rows. The list stays null,
 * giving zero rows, until it is first set.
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
import com.alrebex.redflower.model.MessageInfo;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<MessageInfo> messageInfoList = null;
    public MessageAdapter(
            Context context,
            OnItemClickListener onItemClickListener
    ){
        mContext = context;
        itemClickListener = onItemClickListener;
    }

    public void setData(List<MessageInfo> infoList){
        messageInfoList = infoList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_messageitem, viewGroup, false), itemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        MessageInfo messageInfo = messageInfoList.get(i);
        String titleText = messageInfo.title + "　　" + messageInfo.createDate;
        viewHolder.titleView.setText(titleText);
    }

    @Override
    public int getItemCount() {
        if(messageInfoList == null) {
            return 0;
        }
        else {
            return messageInfoList.size();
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
            titleView = itemView.findViewById(R.id.tvmessage);
            this.mListener = listener;
            // The whole row takes clicks, not just the text view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition includes pending data changes. It returns
                // RecyclerView.NO_POSITION (-1) while a change is not yet laid out, so the
                // listener can receive -1.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
