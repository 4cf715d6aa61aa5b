/*
 * Shows one row per class with the class name, this week's score and, when the row is expanded, a
 * photo panel for the week's score activity. Rows are bound from ClassfloweModelInfo items
 * supplied to setData. An item's isExpend flag controls both the arrow beside the score and
 * whether the panel is visible. The panel shows the composed image when an attachment exists and
 * an upload prompt when it does not. Taps on the info strip, the send-flower button and the photo
 * panel go to one listener, each with the row position.
 */
package com.alrebex.redflower.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.ClassfloweModelInfo;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.util.List;

/**
 * 班级本周得分
 */
public class ClassScoreAdapter extends RecyclerView.Adapter<ClassScoreAdapter.ViewHolder> {
    private Context mContext = null;
    OnItemClickListener itemClickListener = null;
    /**
     * Public, so callers can reach items by the positions the listener reports.
     */
    public List<ClassfloweModelInfo> classfloweModelInfoList = null;
    private boolean isEdited = false;

    public ClassScoreAdapter(Context context, OnItemClickListener mitemClickListener) {
        mContext = context;
        itemClickListener = mitemClickListener;
    }

    //设置数据
    public void setData(List<ClassfloweModelInfo> mlist) {
        classfloweModelInfoList = mlist;
        notifyDataSetChanged();
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_classscoreinfo, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ClassfloweModelInfo item = classfloweModelInfoList.get(position);
        holder.tvName.setText(item.name);  //班级名称
        // A null or empty score shows a placeholder and removes the arrow. The panel below still
        // follows isExpend.
        if (TextUtils.isEmpty(item.currWeekScore)) {
            holder.tvCount.setText("本周得分：- -");
            holder.tvCount.setCompoundDrawables(null, null, null, null);
        } else {
            holder.tvCount.setText("本周得分：" + item.currWeekScore);
            // Bounds are set by hand because setCompoundDrawables draws a drawable at the given
            // size. The arrow is 12x6 dp pointing down when expanded and 6x12 dp pointing right
            // when collapsed.
            if (item.isExpend) { //展开
                Drawable down = mContext.getResources().getDrawable(R.mipmap.ic_look_flower_down);
                down.setBounds(0, 0, DisplayUtil.dip2px(mContext, 12), DisplayUtil.dip2px(mContext, 6));
                holder.tvCount.setCompoundDrawables(null, null, down, null);
            } else {  //隐藏
                Drawable right = mContext.getResources().getDrawable(R.mipmap.ic_lookflowerright);
                right.setBounds(0, 0, DisplayUtil.dip2px(mContext, 6), DisplayUtil.dip2px(mContext, 12));
                holder.tvCount.setCompoundDrawables(null, null, right, null);
            }

        }
        // Panel visibility is decided apart from the score, so a row with no score but with
        // isExpend set still shows the panel.
        if (item.isExpend) {
            holder.llphotoInfo.setVisibility(View.VISIBLE);
        } else {
            holder.llphotoInfo.setVisibility(View.GONE);
        }

        // With an attachment, the upload button is hidden and the composed image is loaded, with a
        // placeholder and center crop. Without one, a load a reused holder started is cancelled and
        // the empty upload background replaces any image it showed, and the upload button is shown.
        if (item.currWeekScoreActivityAttach != null) {
            holder.btnupload.setVisibility(View.GONE);
            String url = UrlUtil.HOST_ADDRESS + item.currWeekScoreActivityAttach.imageCompose;
            Glide.with(mContext).load(url).placeholder(R.drawable.drawable_classuploadbg_selector).centerCrop().into(holder.photoView);
        } else {
            Glide.clear(holder.photoView);
            holder.photoView.setImageResource(R.drawable.shape_classupload);
            holder.btnupload.setVisibility(View.VISIBLE);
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

        public void OnItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout llinfo; //获取详细信息
        public TextView tvName;  //班级名称
        public TextView tvCount; //本周得分
        public LinearLayout btnSendflower;  //送鲜花
        public LinearLayout llphotoInfo;
        /**
         * A reused holder may still show an earlier row's image until the attachment branch below
         * replaces or clears it.
         */
        public RoundAngleImageView photoView;
        private OnItemClickListener mListener = null;
        /**
         * Visible only when the bound item has no score attachment.
         */
        public  LinearLayout btnupload; //上传照片

        public ViewHolder(View itemView, OnItemClickListener tlistener) {
            super(itemView);
            llinfo = (LinearLayout) itemView.findViewById(R.id.llinfo);
            tvName = (TextView) itemView.findViewById(R.id.tvname);
            tvCount = (TextView) itemView.findViewById(R.id.tvcount);
            btnSendflower = (LinearLayout) itemView.findViewById(R.id.btn_sendflower);
            btnSendflower.setOnClickListener(this);
            llinfo.setOnClickListener(this);
            llphotoInfo = (LinearLayout) itemView.findViewById(R.id.llphotoinfo);
            // Tapping the panel reports OnItemClick whether it shows an image or the upload
            // prompt.
            llphotoInfo.setOnClickListener(this);
            photoView = (RoundAngleImageView) itemView.findViewById(R.id.ivphoto);
            btnupload=(LinearLayout) itemView.findViewById(R.id.ll_upload);
            mListener = tlistener;
        }

        @Override
        public void onClick(View v) {
            // Views are told apart by id. Each callback receives the row position, and
            // onShowChildItem always receives type 0.
            if (mListener != null) {
                if (v.getId() == R.id.llinfo) {
                    mListener.onShowChildItem(0, getPosition());
                } else if (v.getId() == R.id.btn_sendflower) {
                    mListener.onSendflower(getPosition());
                } else if (v.getId() == R.id.llphotoinfo) {
                    mListener.OnItemClick(getPosition());
                }
            }
        }
    }
}
