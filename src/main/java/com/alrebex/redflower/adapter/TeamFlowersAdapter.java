/*
 * Shows one row per team in a RecyclerView, with the team name and today's flower count, and lets
 * a row expand into a five-column grid of either that day's flowers or the team's members. The
 * caller supplies the list through setData and switches edit mode through setEdited, and each of
 * these rebinds every row. On bind, each row's isExpend value picks which grid is shown. The
 * ViewHolder sends taps on the info area, the icon, the send button or a flower cell to one
 * OnItemClickListener with the row's position, and leaves any change of state to that listener.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrebex.redflower.R;
import com.alrebex.redflower.model.TeamfloweModelInfo;
import com.alrebex.redflower.util.DisplayUtil;

import java.util.List;

public class TeamFlowersAdapter extends RecyclerView.Adapter<TeamFlowersAdapter.ViewHolder>
{
    private Context mContext=null;
    OnItemClickListener itemClickListener=null;
    private List<TeamfloweModelInfo> teamfloweModelInfoList=null;
    /**
     * Only the flower grid receives this flag; the member grid is always bound with false.
     */
    private boolean isEdited=false;

    public TeamFlowersAdapter(Context context, OnItemClickListener listener){
        mContext=context;
        itemClickListener=listener;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later edits to that list show
     * only after another notify call; a null list makes getItemCount return 0.
     */
    public void setData(List<TeamfloweModelInfo> list){
        teamfloweModelInfoList=list;
        this.notifyDataSetChanged();
    }

    public void setEdited(boolean isedited){
        isEdited=isedited;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TeamFlowersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_teamflowerinfo, viewGroup,false),itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamFlowersAdapter.ViewHolder viewHolder, int i)
    {
        TeamfloweModelInfo info= teamfloweModelInfoList.get(i);
        viewHolder.tvName.setText(info.name);
        // The count prefers the size of dayflowers over safflowerTotal, so a row with three
        // entries in dayflowers shows 3 whatever safflowerTotal holds.
        if(info.dayflowers!=null){
            viewHolder.tvCount.setText("今日已得："+ info.dayflowers.size()+"朵");
        }else {
            viewHolder.tvCount.setText("今日已得："+ info.safflowerTotal+"朵");
        }

        // isExpend 0 collapses the row, 1 opens the flower grid with a down arrow, and 2 opens the
        // member grid while keeping the right arrow. Each branch sets both grids because a
        // recycled holder keeps the visibility its previous row left behind.
        if(info.isExpend==0)
        {
            Drawable drawableright = mContext.getResources().getDrawable(R.mipmap.ic_lookflowerright);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set first;
            // the right arrow is 6 by 12 dp, converted to pixels for the screen density.
            drawableright.setBounds(0, 0, DisplayUtil.dip2px(mContext,6), DisplayUtil.dip2px(mContext,12));
            viewHolder.tvCount.setCompoundDrawables(null, null, drawableright, null);
            viewHolder.recyclerView_flower.setVisibility(View.GONE);
            viewHolder.recyclerView_student.setVisibility(View.GONE);
        }else
        {
            if(info.isExpend==1)
            {
                Drawable drawableDown = mContext.getResources().getDrawable(R.mipmap.ic_look_flower_down);
                // The down arrow swaps the sizes to 12 by 6 dp.
                drawableDown.setBounds(0, 0, DisplayUtil.dip2px(mContext,12), DisplayUtil.dip2px(mContext,6));
                viewHolder.tvCount.setCompoundDrawables(null, null, drawableDown, null);
                viewHolder.recyclerView_flower.setVisibility(View.VISIBLE);
                viewHolder.recyclerView_student.setVisibility(View.GONE);
            }else if(info.isExpend==2)
            {
                Drawable drawableright = mContext.getResources().getDrawable(R.mipmap.ic_lookflowerright);
                drawableright.setBounds(0, 0, DisplayUtil.dip2px(mContext,6), DisplayUtil.dip2px(mContext,12));
                viewHolder.tvCount.setCompoundDrawables(null, null, drawableright, null);
                viewHolder.recyclerView_flower.setVisibility(View.GONE);
                viewHolder.recyclerView_student.setVisibility(View.VISIBLE);
            }
            // Child grids are filled only for expanded rows, and the holder's setData picks the
            // grid by the same isExpend value.
            viewHolder.setData(info, isEdited);
        }
    }

    @Override
    public int getItemCount()
    {
        if(teamfloweModelInfoList==null){
            return 0;
        }
        return teamfloweModelInfoList.size();
    }

    /**
     * An inner, non-static class, so it uses the adapter's mContext; the grid layouts and child
     * adapters are created once per holder and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private OnItemClickListener mListener=null;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvCount;
        public LinearLayout btnSendflower;
        public LinearLayout llinfo;
        public RecyclerView recyclerView_flower;
        public RecyclerView recyclerView_student;
        FlowerInfoAdapter flowerInfoAdapter;
        StudentInfoAdapter studentInfoAdapter;

        public ViewHolder(View view, OnItemClickListener listener){
            super(view);
            this.ivIcon=view.findViewById(R.id.ivusericon);
            llinfo=view.findViewById(R.id.llinfo);
            this.tvName=view.findViewById(R.id.tvname);
            this.tvCount=view.findViewById(R.id.tvcount);
            this.btnSendflower=view.findViewById(R.id.btn_sendflower);
            recyclerView_flower=(RecyclerView)view.findViewById(R.id.recycleview);
            recyclerView_flower.setLayoutManager(new GridLayoutManager(mContext, 5));
            recyclerView_student=(RecyclerView)view.findViewById(R.id.recycleviewmember);
            recyclerView_student.setLayoutManager(new GridLayoutManager(mContext, 5));
            btnSendflower.setOnClickListener(this);
            ivIcon.setOnClickListener(this);
            llinfo.setOnClickListener(this);
            mListener=listener;

            // A tap on a flower cell reports this row's current position together with the cell's
            // index in the grid.
            flowerInfoAdapter=new FlowerInfoAdapter(mContext, 0, new FlowerInfoAdapter.OnItemClickListener()  {
                @Override public void onItemClick(View view, int childPosition) {
                    if(mListener!=null){
                        mListener.OnItemClick(getPosition(), childPosition);
                    }
                }
            });
            recyclerView_flower.setAdapter(flowerInfoAdapter);

            // Starts with no members; they arrive through setData when the row is bound with
            // isExpend 2.
            studentInfoAdapter=new StudentInfoAdapter(mContext, null, 0);
            recyclerView_student.setAdapter(studentInfoAdapter);
        }

        public void setData(TeamfloweModelInfo modelinfo, boolean isEdited)
        {
            if(modelinfo.isExpend==1){
                flowerInfoAdapter.setData(modelinfo.dayflowers, isEdited);
            }else if(modelinfo.isExpend==2){
                studentInfoAdapter.setData(modelinfo.members, false);
            }
        }

        /**
         * Views are told apart by id: the info area requests child type 1 and the icon type 2, the
         * same values onBindViewHolder reads from isExpend as the flower and member grids.
         */
        @Override public void onClick(View view) {
            if(mListener!=null){
                if(view.getId()==llinfo.getId()){
                    mListener.onShowChildItem(1, getPosition());
                }else if(view.getId()==ivIcon.getId()){
                    mListener.onShowChildItem(2, getPosition());
                }else if(view.getId()==btnSendflower.getId()){
                    mListener. onSendflower(getPosition());
                }
            }
        }
    }

    /**
     * Every callback carries the row position taken from the holder; OnItemClick adds the flower's
     * index within the expanded grid.
     */
    public interface OnItemClickListener{
        void OnItemClick(int position, int childPosition);
        void onSendflower(int position);
        void onShowChildItem(int type,int position);
    }
}
