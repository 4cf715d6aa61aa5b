// A small working replacement for the GroupedRecyclerViewAdapter library
// (com.donkingliang.groupedadapter), written for this app from how the app calls it; it is not
// the library's code.
package com.donkingliang.groupedadapter.layoutmanger;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;

/** A grid whose group headers and footers take a whole row; children take one cell each. */
public class GroupedGridLayoutManager extends GridLayoutManager {

    public GroupedGridLayoutManager(Context context, final int spanCount, final GroupedRecyclerViewAdapter adapter) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isChildPosition(position) ? 1 : spanCount;
            }
        });
    }
}
