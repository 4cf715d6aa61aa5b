// A small working replacement for the GroupedRecyclerViewAdapter library
// (com.donkingliang.groupedadapter), written for this app from how the app calls it; it is not
// the library's code.
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

/**
 * A RecyclerView adapter over groups: each group is laid out as its header (if it has one), its
 * children, then its footer (if it has one). The subclass supplies the counts, the layouts and
 * the binding; the view type of a row is its layout id.
 */
public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int HEADER = 0;
    private static final int CHILD = 1;
    private static final int FOOTER = 2;

    protected Context mContext;
    private OnChildClickListener mOnChildClickListener;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int groupPosition);

    public abstract int getFooterLayout(int groupPosition);

    public abstract int getChildLayout(int groupPosition);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public interface OnChildClickListener {
        void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition);
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        mOnChildClickListener = listener;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        int position = 0;
        for (int g = 0; g < groupPosition; g++) {
            position += groupSize(g);
        }
        if (hasHeader(groupPosition)) {
            position++;
        }
        notifyItemChanged(position + childPosition);
    }

    /** True when the row at this adapter position is a child (not a header or footer). */
    public boolean isChildPosition(int position) {
        return locate(position)[0] == CHILD;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += groupSize(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at[0] == HEADER) {
            return getHeaderLayout(at[1]);
        } else if (at[0] == FOOTER) {
            return getFooterLayout(at[1]);
        }
        return getChildLayout(at[1]);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[0] == HEADER) {
            holder.itemView.setOnClickListener(null);
            onBindHeaderViewHolder(holder, at[1]);
        } else if (at[0] == FOOTER) {
            holder.itemView.setOnClickListener(null);
            onBindFooterViewHolder(holder, at[1]);
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int now = holder.getAdapterPosition();
                    if (mOnChildClickListener != null && now != RecyclerView.NO_POSITION) {
                        int[] clicked = locate(now);
                        mOnChildClickListener.onChildClick(GroupedRecyclerViewAdapter.this, holder, clicked[1], clicked[2]);
                    }
                }
            });
            onBindChildViewHolder(holder, at[1], at[2]);
        }
    }

    private int groupSize(int groupPosition) {
        return (hasHeader(groupPosition) ? 1 : 0) + getChildrenCount(groupPosition)
                + (hasFooter(groupPosition) ? 1 : 0);
    }

    /** Returns {kind, groupPosition, childPosition} for an adapter position. */
    private int[] locate(int position) {
        for (int g = 0; g < getGroupCount(); g++) {
            if (hasHeader(g)) {
                if (position == 0) {
                    return new int[]{HEADER, g, -1};
                }
                position--;
            }
            int children = getChildrenCount(g);
            if (position < children) {
                return new int[]{CHILD, g, position};
            }
            position -= children;
            if (hasFooter(g)) {
                if (position == 0) {
                    return new int[]{FOOTER, g, -1};
                }
                position--;
            }
        }
        throw new IndexOutOfBoundsException("no row at this position");
    }
}
