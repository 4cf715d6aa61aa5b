/*
 * Lists students with portrait, name and today's flower count, and lets each row expand into a
 * five-column grid of that student's flowers. setData and setEdited redraw every row; binding
 * reads each model's isExpend to choose the arrow icon and whether to show and fill the nested
 * grid. The adapter never changes isExpend itself: a tap on the info area only calls
 * onShowChildItem, so the listener must update the model and refresh for a row to expand or
 * collapse. Taps on the send button and on a nested flower also go to the listener, as row
 * positions.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.FlowerDetailInfo;
import com.alrebex.redflower.model.StudentfloweModelInfo;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

public class StudentFlowersAdapter extends RecyclerView.Adapter<StudentFlowersAdapter.ViewHolder> {

    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Public so callers can map a reported position back to its student; null until setData, which
     * gives zero rows.
     */
    public List<StudentfloweModelInfo> studentfloweModelInfoList = null;
    /**
     * Not used for this row's own views; it is handed to each expanded row's nested
     * FlowerInfoAdapter.
     */
    private boolean isEdited = false;

    public StudentFlowersAdapter(Context context, OnItemClickListener itemClickListener) {
        mContext = context;
        this.itemClickListener = itemClickListener;
    }

    public void setData(List<StudentfloweModelInfo> list) {
        studentfloweModelInfoList = list;
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows so every expanded grid is rebound with the new flag.
     */
    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_studentflowerinfo, viewGroup, false);
        return new ViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        StudentfloweModelInfo studentfloweModelInfo = studentfloweModelInfoList.get(i);
        String imageUrl = UrlUtil.HOST_ADDRESS + studentfloweModelInfo.portrait;
        // The default head icon shows while the portrait loads, and centerCrop fills the view.
        Glide.with(mContext).load(imageUrl)
                .placeholder(R.mipmap.ic_default_headicon)
                .centerCrop()
                .into(viewHolder.ivIcon);
        viewHolder.tvName.setText(studentfloweModelInfo.name);
        // Counts the dayflowers list when present, otherwise falls back to safflowerTotal; for
        // example three entries in dayflowers give 今日已得：3朵.
        if(studentfloweModelInfo.dayflowers !=null) {
            viewHolder.tvCount.setText("今日已得：" + studentfloweModelInfo.dayflowers.size() + "朵");
        }else{
            viewHolder.tvCount.setText("今日已得：" + studentfloweModelInfo.safflowerTotal + "朵");
        }
        // setCompoundDrawables uses the drawable's own bounds, so setBounds must come first;
        // expanded rows get a 12x6 dp down arrow, collapsed rows a 6x12 dp right arrow.
        if(studentfloweModelInfo.isExpend){
            Drawable drawable= mContext.getResources().getDrawable(R.mipmap.ic_look_flower_down);
            drawable.setBounds(0, 0, DisplayUtil.dip2px(mContext, 12), DisplayUtil.dip2px(mContext,6));
            viewHolder.tvCount.setCompoundDrawables(null, null,drawable,null);
            viewHolder.recyclerView.setVisibility(View.VISIBLE);
            // Only expanded rows rebind the nested adapter, so each expansion shows the model's
            // current dayflowers with the current isEdited flag.
            viewHolder.setData(studentfloweModelInfo.dayflowers, isEdited);
        }else{
            Drawable drawable= mContext.getResources().getDrawable(R.mipmap.ic_lookflowerright);
            drawable.setBounds(0, 0, DisplayUtil.dip2px(mContext, 6),DisplayUtil.dip2px(mContext,12));
            viewHolder.tvCount.setCompoundDrawables(null,null,drawable,null);
            // A collapsed row keeps whatever the nested grid held before, hidden and not rebound.
            viewHolder.recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (studentfloweModelInfoList == null) return 0;
        return studentfloweModelInfoList.size();
    }


    /**
     * All callbacks identify the student by row position. This adapter always passes 0 as
     * type to onShowChildItem.
     */
    public interface OnItemClickListener {
        /**
         * 展开项目
         */
        void onShowChildItem(int type, int position);

        /**
         * 打开礼物列表
         */
        void onSendflower(int position);

        /**
         * 给学生发放物品
         *
         */
        void OnItemClick(int studentPosition, int flowerPosition);
    }

    /**
     * Each holder builds its nested grid and FlowerInfoAdapter once in the constructor; rebinding
     * only swaps the nested data, and the adapter's listener serves all three kinds of tap.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mListener = null;
        public RoundAngleImageView ivIcon;
        public LinearLayout llinfo;
        public TextView tvName;
        public TextView tvCount;
        public LinearLayout btnSendflower;
        public RecyclerView recyclerView;
        FlowerInfoAdapter flowerInfoAdapter;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            ivIcon = (RoundAngleImageView) itemView.findViewById(R.id.ivusericon);
            llinfo = (LinearLayout)itemView.findViewById(R.id.llinfo);
            tvName = (TextView) itemView.findViewById(R.id.tvname);
            tvCount = (TextView) itemView.findViewById(R.id.tvcount);
            btnSendflower = (LinearLayout) itemView.findViewById(R.id.btn_sendflower);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycleview);
            // Five flowers per grid row.
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 5));
            btnSendflower.setOnClickListener(this);
            llinfo.setOnClickListener(this);
            mListener = listener;
            // The nested click handler reads the holder's position at tap time, so after recycling
            // it reports the student the row shows now, paired with the tapped flower's position.
            flowerInfoAdapter = new FlowerInfoAdapter(mContext, 0, new FlowerInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if(mListener !=null) {
                        mListener.OnItemClick(getPosition(), position);
                    }
                }
            });
            recyclerView.setAdapter(flowerInfoAdapter);
        }

        public void setData(List<FlowerDetailInfo> list, boolean isEdited){
            flowerInfoAdapter.setData(list,isEdited);
        }

        /**
         * The info area and the send button share this handler; the view id decides which callback
         * runs, and other ids are ignored.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (v.getId() == R.id.llinfo) {
                    mListener.onShowChildItem(0, getPosition());
                } else if (v.getId() == R.id.btn_sendflower) {
                    mListener.onSendflower(getPosition());
                }
            }
        }
    }
}
