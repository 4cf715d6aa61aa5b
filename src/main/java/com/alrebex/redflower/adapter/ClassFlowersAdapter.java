/*
 * Shows one row per class, with the class name, this week's flower count and an expandable grid of
 * the flowers received. Each ViewHolder owns a nested FlowerInfoAdapter laid out in a five-column
 * grid. When an item's isExpend flag is set, the bind step feeds that item's weekflowers and this
 * adapter's edit flag into the nested grid. Taps on the info strip, the send-flower button and the
 * nested flower cells all go to one listener; nested taps carry both the row position and the
 * flower position. The adapter only reads isExpend and never changes it.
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

import com.alrebex.redflower.R;
import com.alrebex.redflower.model.ClassfloweModelInfo;
import com.alrebex.redflower.model.FlowerDetailInfo;
import com.alrebex.redflower.util.DisplayUtil;

import java.util.List;

/**
 * 个人班级鲜花播报
 */
public class ClassFlowersAdapter extends RecyclerView.Adapter<ClassFlowersAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Public, so callers can reach items by the positions the listener reports.
     */
    public List<ClassfloweModelInfo> classfloweModelInfoList = null;
    /**
     * Edit flag that is handed to the nested grid of each expanded row when it is bound.
     */
    private boolean isEdited = false;

    public ClassFlowersAdapter(Context context, OnItemClickListener mitemClickListener) {
        mContext = context;
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<ClassfloweModelInfo> mlist) {
        classfloweModelInfoList = mlist;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows, so expanded grids receive the new flag through holder.setData.
     */
    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_classflowerinfo, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ClassfloweModelInfo item = classfloweModelInfoList.get(position);
        holder.tvName.setText(item.name);  //班级名称
        // Uses the size of the loaded weekflowers list when there is one. When that list is null
        // it falls back to safflowerNums.weekNum, so a weekNum of 4 shows "本周已得：4朵". An empty list
        // shows 0, not weekNum.
        if (item.weekflowers != null) {
            holder.tvCount.setText("本周已得：" + item.weekflowers.size() + "朵");
        } else {
            holder.tvCount.setText("本周已得：" + item.safflowerNums.weekNum + "朵");
        }

        // Bounds are set by hand because setCompoundDrawables draws a drawable at the bounds it is
        // given. The down arrow is 12x6 dp when the row is expanded; the right arrow is 6x12 dp
        // when it is collapsed.
        if (item.isExpend) { //展开
            Drawable down = mContext.getResources().getDrawable(R.mipmap.ic_look_flower_down);
            down.setBounds(0, 0, DisplayUtil.dip2px(mContext, 12), DisplayUtil.dip2px(mContext, 6));
            holder.tvCount.setCompoundDrawables(null, null, down, null);
            holder.recyclerView.setVisibility(View.VISIBLE);
            // weekflowers may be null here, in which case the nested adapter reports zero cells.
            holder.setData(item.weekflowers, isEdited);
        } else {  //隐藏
            Drawable right = mContext.getResources().getDrawable(R.mipmap.ic_lookflowerright);
            right.setBounds(0, 0, DisplayUtil.dip2px(mContext, 6), DisplayUtil.dip2px(mContext, 12));
            holder.tvCount.setCompoundDrawables(null, null, right, null);
            // While hidden, the nested grid keeps its previous data; it is refreshed only on the
            // next expanded bind.
            holder.recyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        if (classfloweModelInfoList == null) {
            return 0;
        } else {
            return classfloweModelInfoList.size();
        }
    }

    //item点击事件
    public interface OnItemClickListener {
        public void onSendflower(int position); //送鲜花

        public void onShowChildItem(int type, int position); //组号，下标

        /**
         * Receives the class row position and the flower's position inside that row's grid.
         */
        public void OnItemClick(int groupposition, int childposition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout llinfo; //获取详细信息
        public TextView tvName;  //班级名称
        public TextView tvCount; //班级鲜花数
        public LinearLayout btnSendflower;  //送鲜花
        public RecyclerView recyclerView;
        FlowerInfoAdapter flowerInfoAdapter;
        private OnItemClickListener mListener = null;

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            llinfo = (LinearLayout) itemView.findViewById(R.id.llinfo);
            tvName = (TextView) itemView.findViewById(R.id.tvname);
            tvCount = (TextView) itemView.findViewById(R.id.tvcount);
            btnSendflower = (LinearLayout) itemView.findViewById(R.id.btn_sendflower);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycleview);
            // The grid layout and nested adapter are built once per holder and reused for every
            // row the holder is later bound to.
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 5));
            btnSendflower.setOnClickListener(this);
            llinfo.setOnClickListener(this);
            mListener = tlistener;

            // Type 1 makes the nested adapter look flowers up with getAdminSafflower.
            flowerInfoAdapter = new FlowerInfoAdapter(mContext, 1, new FlowerInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (mListener != null) {
                        // Pairs this row's position with the tapped cell's position, so the
                        // listener can find the class item and then its weekflowers entry.
                        mListener.OnItemClick(getPosition(), position);
                    }
                }
            });
            recyclerView.setAdapter(flowerInfoAdapter);
        }

        /**
         * Replaces the nested list and edit flag together, and the nested adapter rebinds its
         * whole grid.
         */
        public void setData(List<FlowerDetailInfo> list, boolean edited) {
            flowerInfoAdapter.setData(list, edited);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Views are told apart by id. This adapter always passes type 0 to
                // onShowChildItem.
                if (v.getId() == R.id.llinfo) {
                    mListener.onShowChildItem(0, getPosition());
                } else if (v.getId() == R.id.btn_sendflower) {
                    mListener.onSendflower(getPosition());
                }
            }
        }
    }
}
