/*
 * Feeds a grouped RecyclerView of album photos. Each ChildAlbumGroupPhotoInfo is a section headed
 * by its groupDate, with one thumbnail per PhotoAttachInfo child. setData replaces the groups and
 * setEdited switches selection mode; both refresh the whole list so the bind methods read the
 * shared fields again. In selection mode each thumbnail shows a check mark that follows the
 * photo's checked flag, which this adapter reads but never changes.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.ChildAlbumGroupPhotoInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;

import java.util.List;

public class GroupPhotosAdapter extends GroupedRecyclerViewAdapter {
    private final static String TAG = GroupPhotosAdapter.class.getSimpleName();
    List<ChildAlbumGroupPhotoInfo> mGroups = null;
    Context mContext = null;
    /**
     * Starts false, so check marks stay hidden until setEdited(true) is called.
     */
    boolean bEdited = false;
    public GroupPhotosAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public void setData(List<ChildAlbumGroupPhotoInfo> groups){
        mGroups = groups;
        notifyDataChanged();
    }

    public void setEdited(boolean bEdited){
        this.bEdited = bEdited;
        notifyDataChanged();
    }

    @Override
    public int getGroupCount() {
        if(mGroups == null)
            return 0;

        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with null groupPhotos renders only its header.
        if(mGroups.get(groupPosition).groupPhotos == null)
            return 0;

        return mGroups.get(groupPosition).groupPhotos.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int groupPosition) {
        return R.layout.layout_groupitem;
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildLayout(int groupPosition) {
        return R.layout.layout_childitem;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder baseViewHolder, int groupPosition) {
        baseViewHolder.setText(R.id.groupname, mGroups.get(groupPosition).groupDate);
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder baseViewHolder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder baseViewHolder, int groupPosition, int childPosition) {
        ChildAlbumGroupPhotoInfo childAlbumGroupPhotoInfo = mGroups.get(groupPosition);
        ImageView imageView = baseViewHolder.get(R.id.imageview);
        PhotoAttachInfo photoAttachInfo = childAlbumGroupPhotoInfo.groupPhotos.get(childPosition);
        // All three URLs are built up front but only one is loaded. The emptiness tests below look
        // at the raw fields, because the host prefix alone keeps these prefixed strings from ever
        // being empty.
        String composePath = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCompose;
        String cutPath = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCut;
        String originalPath = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageOriginal;
        // Prefer the composed image, then the cut image, then the original
        String imagePath = composePath;
        // Example: if imageCompose is "" and imageCut is "c.jpg", the first choice is skipped and
        // HOST_ADDRESS + "c.jpg" is loaded.
        if(TextUtils.isEmpty(photoAttachInfo.imageCompose)){
            if(TextUtils.isEmpty(photoAttachInfo.imageCut)){
                imagePath = originalPath;
            }
            else{
                imagePath = cutPath;
            }
        }
        Log.i(TAG, "photo:" + imagePath);
        // centerCrop fills the thumbnail cell and trims the overflow, unlike the fitCenter used
        // for the flower logos.
        Glide.with(mContext).load(imagePath)
                .centerCrop()
                .into(imageView);

        ImageView checkView = baseViewHolder.get(R.id.checkimage);
        if (bEdited) {
            checkView.setVisibility(View.VISIBLE);
            // The check state comes from the model object, so a change to checked made elsewhere
            // shows only once this item is bound again.
            if(photoAttachInfo.checked) {
                checkView.setImageResource(R.mipmap.ic_check_selected);
            }
            else{
                checkView.setImageResource(R.mipmap.ic_check_unselected);
            }

        } else {
            checkView.setVisibility(View.GONE);
        }
    }
}
