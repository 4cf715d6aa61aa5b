/*
 * Feeds a grouped RecyclerView of flower entries. Each SafflowerGroupInfo becomes a section: its
 * header shows the group name, and its children show each SchoolSafflower's logo and name. setData
 * swaps in the group list and setEdited toggles the badge on every child. Both call the grouped
 * adapter's full refresh, so the count and bind callbacks below read the shared fields again.
 * Every group has a header and none has a footer.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.SafflowerGroupInfo;
import com.alrebex.redflower.model.SchoolSafflower;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;

import java.util.List;

public class GroupFlowersAdapter extends GroupedRecyclerViewAdapter {
    /**
     * Held by reference, not copied. It stays null until setData is called, and getGroupCount
     * reports that as zero groups.
     */
    List<SafflowerGroupInfo> mGroups = null;
    Context mContext = null;
    /**
     * Starts true, so badges show until setEdited(false) is called.
     */
    boolean bEdited = true;
    public GroupFlowersAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public void setData(List<SafflowerGroupInfo> groups){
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
        // A group whose schoolSafflowerList is null is shown as a header with no children.
        if(mGroups.get(groupPosition).schoolSafflowerList == null)
            return 0;

        return mGroups.get(groupPosition).schoolSafflowerList.size();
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
        return R.layout.layout_flowergroupitem;
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildLayout(int groupPosition) {
        return R.layout.layout_flowerchilditem;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder baseViewHolder, int groupPosition) {
        baseViewHolder.setText(R.id.tvtitle, mGroups.get(groupPosition).groupName);
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder baseViewHolder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder baseViewHolder, int groupPosition, int childPosition) {
        SafflowerGroupInfo safflowerGroupInfo = mGroups.get(groupPosition);
        ImageView logoimageView = baseViewHolder.get(R.id.imageview);
        SchoolSafflower schoolSafflower = safflowerGroupInfo.schoolSafflowerList.get(childPosition);
        // The logo field is a path on the server, and prefixing the host gives the URL Glide
        // loads. For example, a logo of "/a.png" becomes HOST_ADDRESS + "/a.png".
        String logo = UrlUtil.HOST_ADDRESS + schoolSafflower.logo;
        Glide.with(mContext).load(logo)
                .fitCenter()
                .into(logoimageView);

        // The first group shows a "remove" badge, all other groups an "add" badge
        ImageView imageView = baseViewHolder.get(R.id.checkimage);
        if (bEdited) {
            imageView.setVisibility(View.VISIBLE);
            if(groupPosition == 0){
                imageView.setImageResource(R.mipmap.ic_reduce_flower);
            }
            else{
                imageView.setImageResource(R.mipmap.ic_add_flower);
            }
        } else {
            // GONE rather than INVISIBLE, so the badge takes no space in the row when editing is
            // off.
            imageView.setVisibility(View.GONE);
        }
        // The header layout also uses the tvtitle id and is filled by onBindHeaderViewHolder; here
        // the lookup runs inside the child item view, so it gets the child's own title.
        TextView textView = baseViewHolder.get(R.id.tvtitle);
        textView.setText(schoolSafflower.name);

    }
}
