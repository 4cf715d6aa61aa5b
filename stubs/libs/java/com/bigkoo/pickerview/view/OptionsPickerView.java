// A small working replacement for the Android-PickerView library (com.bigkoo.pickerview,
// com.contrarywind), written for this app from how the app calls it; it is not the library's code.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column options picker shown as a dialog at the bottom of the screen: a bar with the
 * cancel and submit buttons over a list of the items. Tapping an item marks it; submit reports
 * the marked position to the listener.
 */
public class OptionsPickerView {

    private static final int SELECTED_BG = 0xFFFFE7BA;

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private final String mSubmitText;
    private final String mCancelText;
    private int mSelected;
    private final List<TextView> mItemViews = new ArrayList<>();
    private List<?> mItems = new ArrayList<>();

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String submitText,
                             String cancelText, int selectOption) {
        mContext = context;
        mListener = listener;
        mSubmitText = submitText;
        mCancelText = cancelText;
        mSelected = selectOption;
    }

    public void setPicker(List<?> items) {
        mItems = items;
    }

    public void show() {
        float dp = mContext.getResources().getDisplayMetrics().density;
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(mContext);
        bar.setBackgroundColor(0xFFF5F5F5);
        TextView cancel = barButton(mCancelText, dp);
        TextView submit = barButton(mSubmitText, dp);
        bar.addView(cancel);
        bar.addView(new View(mContext), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        mItemViews.clear();
        for (int i = 0; i < mItems.size(); i++) {
            Object item = mItems.get(i);
            TextView row = new TextView(mContext);
            row.setText(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            mItemViews.add(row);
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        select(mSelected);
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * dp)));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null listener throws here in this stub, unlike the library, which skips the
                // call when no listener is set.
                mListener.onOptionsSelect(mSelected, 0, 0, v);
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mItemViews.size(); i++) {
            mItemViews.get(i).setBackgroundColor(i == position ? SELECTED_BG : Color.TRANSPARENT);
        }
    }

    private TextView barButton(String text, float dp) {
        TextView button = new TextView(mContext);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(0xFF057DFF);
        button.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        return button;
    }
}
