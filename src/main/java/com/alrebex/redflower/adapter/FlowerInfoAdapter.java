/*
 * Shows a grid of flowers; each cell draws the flower's icon, a team badge and, in edit mode, a
 * delete icon. A flower record carries only a safflowerId, so the icon URLs come from a
 * SchoolSafflower looked up through FLStorageUtil. Which of the two lookups runs is fixed by the
 * type passed to the constructor. setData replaces the list and the edit flag in one step, which
 * is how ClassFlowersAdapter drives it from each expanded row. Cell taps report the cell position
 * to the listener.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.FlowerDetailInfo;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.util.FLStorageUtil;

import java.util.List;

/**
 * 鲜花列表
 */
public class FlowerInfoAdapter extends RecyclerView.Adapter<FlowerInfoAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    private List<FlowerDetailInfo> flowerDetailInfoList = null;
    /**
     * Public edit flag; setData and setEdited both rebind after changing it.
     */
    public boolean isEdited = false;
    /**
     * Set once in the constructor and read on every bind.
     */
    int mType = 0;

    public FlowerInfoAdapter(Context context, int type, OnItemClickListener mitemClickListener) {
        mContext = context;
        mType = type;  //0. 使用getSafflower 其他使用getAdminSafflower
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<FlowerDetailInfo> mlist, boolean edited) {
        // Setting the list and the flag together means the grid rebinds once each time a parent
        // row binds it.
        flowerDetailInfoList = mlist;
        isEdited = edited;
        notifyDataSetChanged();
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_floweritem, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FlowerDetailInfo item = flowerDetailInfoList.get(position);
        SchoolSafflower safflower = null;

        // Type 0 looks the flower up with getSafflower, any other type with getAdminSafflower.
        if (mType == 0) {
            safflower = FLStorageUtil.getSafflower(item.safflowerId);
        } else {
            safflower = FLStorageUtil.getAdminSafflower(item.safflowerId);
        }

        // When the lookup returns null, no load starts, and the cell keeps whatever image its
        // holder last showed.
        if (safflower != null) {
            String url = "";
            // An empty or null attachId selects noPhotoIco and anything else selects photoIco, so
            // the icon shows whether the flower came with a photo.
            if (TextUtils.isEmpty(item.attachId)) //无照片
                url = UrlUtil.HOST_ADDRESS + safflower.noPhotoIco;
            else
                url = UrlUtil.HOST_ADDRESS + safflower.photoIco;
            Glide.with(mContext).load(url).fitCenter().into(holder.imageView);
        }

        // busiType 2 shows the team badge; every other value hides it.
        if (item.busiType == 2) { //团队鲜花
            holder.teamImageView.setVisibility(View.VISIBLE);
        } else
            holder.teamImageView.setVisibility(View.GONE);

        if (isEdited) {  //编辑状态显示删除图标
            holder.delImageView.setVisibility(View.VISIBLE);
        } else {
            holder.delImageView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        if (flowerDetailInfoList == null) {
            return 0;
        } else {
            return flowerDetailInfoList.size();
        }
    }

    //item点击事件
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public ImageView delImageView;
        public ImageView teamImageView;
        private OnItemClickListener mListener = null;

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
            delImageView = (ImageView) itemView.findViewById(R.id.delimageview);
            teamImageView = (ImageView) itemView.findViewById(R.id.teamimageview);
            mListener = tlistener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // ClassFlowersAdapter pairs this cell position with its own row position.
                mListener.onItemClick(v, getPosition());
            }
        }
    }
}
