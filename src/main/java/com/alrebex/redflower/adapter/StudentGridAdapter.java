/*
 * Shows students in a RecyclerView as portrait, name and a check mark whose selected state follows
 * each model's checked flag. setData and setEdited store their value and redraw every row. A tap
 * on a row only reports the view and its position to the listener given at construction. The
 * adapter does not flip checked itself, so the listener must change the model and refresh for the
 * mark to change.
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
import com.alrebex.redflower.model.StudentfloweModelInfo;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

public class StudentGridAdapter extends RecyclerView.Adapter<StudentGridAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;

    /**
     * Null until setData; getItemCount then returns 0, so binding never reads it.
     */
    private List<StudentfloweModelInfo> studentInfoList = null;
    public boolean isEdited = true;
    public StudentGridAdapter(Context context, OnItemClickListener itemClickListener) {
        mContext = context;
        this.itemClickListener = itemClickListener;
    }

    public void setData(List<StudentfloweModelInfo> list) {
        studentInfoList = list;
        notifyDataSetChanged();
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_studentcheckitem, viewGroup, false);
        return new ViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        StudentfloweModelInfo studentInfo = studentInfoList.get(i);
        // The portrait path is appended straight to the host address; the default head icon shows
        // until the image loads.
        String imageUrl = UrlUtil.HOST_ADDRESS + studentInfo.portrait;
        Glide.with(mContext).load(imageUrl)
                .placeholder(R.mipmap.ic_default_headicon)
                .centerCrop()
                .into(viewHolder.imageView);
        viewHolder.tvTitle.setText(studentInfo.name);
        // Set on every bind, so a recycled view never carries the previous student's check state.
        viewHolder.checkView.setSelected(studentInfo.checked);
    }

    @Override
    public int getItemCount() {
        if (studentInfoList == null) return 0;
        return studentInfoList.size();
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RoundAngleImageView imageView;
        public TextView tvTitle;
        public ImageView checkView;
        private OnItemClickListener mListener = null;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = (RoundAngleImageView) itemView.findViewById(R.id.imageview);
            tvTitle = (TextView) itemView.findViewById(R.id.tvtitle);
            checkView = (ImageView) itemView.findViewById(R.id.checkimage);
            this.mListener = listener;
            // The whole row is the click target; checkView has no listener of its own and only
            // displays the model state.
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read at tap time, so it matches the student this holder
                // currently shows.
                mListener.onItemClick(v, getPosition());
            }
        }

    }
}
