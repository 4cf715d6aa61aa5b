/*
 * Shows students as portrait and name rows, using one of two layouts for the whole list. The
 * viewType passed to the constructor picks the layout once, and onCreateViewHolder applies it to
 * every row. setData replaces the list and the edit flag together in one redraw, while setEdited
 * changes only the flag. A tap on a row reports the view and its position to the listener given at
 * construction.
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
import com.alrebex.redflower.model.StudentInfo;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

public class StudentInfoAdapter extends RecyclerView.Adapter<StudentInfoAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<StudentInfo> studentInfoList = null;
    public boolean isEdited = false;
    /**
     * Fixed at construction; every row uses the layout it selects because onCreateViewHolder
     * ignores its own view type argument.
     */
    int mType = 0;

    public StudentInfoAdapter(Context context, OnItemClickListener itemClickListener, int viewType) {
        mContext = context;
        this.itemClickListener = itemClickListener;
        mType = viewType;
    }

    /**
     * Replaces list and flag with a single redraw; a null list gives zero rows.
     */
    public void setData(List<StudentInfo> list, boolean edited) {
        studentInfoList = list;
        isEdited = edited;
        notifyDataSetChanged();
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        // Only the value 1 selects the dialog layout; 0 and every other value fall back to the
        // standard one.
        if (mType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_studentdialogitem, viewGroup, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_studentitem, viewGroup, false);
        }
        return new ViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        StudentInfo studentInfo = studentInfoList.get(i);
        // The portrait path is appended to the host address; the default head icon shows while
        // loading and centerCrop fills the round-cornered view.
        String imageUrl = UrlUtil.HOST_ADDRESS + studentInfo.portrait;
        Glide.with(mContext).load(imageUrl)
                .placeholder(R.mipmap.ic_default_headicon)
                .centerCrop()
                .into(viewHolder.imageView);
        viewHolder.tvTitle.setText(studentInfo.name);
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
            // Both layouts must provide the imageview and tvtitle ids, since the same holder reads
            // them from either one and binding writes to both.
            imageView = (RoundAngleImageView) itemView.findViewById(R.id.imageview);
            tvTitle = (TextView) itemView.findViewById(R.id.tvtitle);
            this.mListener = listener;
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
