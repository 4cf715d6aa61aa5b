/*
 * Builds a two-button message dialog from the dialog_popup layout and reports button clicks
 * through MessageDialogListener.
 */
package com.alrebex.redflower.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrebex.redflower.R;

public class DialogUtil {
    /**
     * 弹出提示框
     */
    public static Dialog showMessageDialog(final Activity context, String title, String message,
                                           final MessageDialogListener listener, String clickTextLeft,
                                           String clickTextRight, boolean hideCancel) {
        // With hideCancel true, the left button and its divider are hidden, leaving one button.
        // Either button calls the listener (null allowed), tags popup_content, then dismisses. The
        // dialog is shown only while the activity is not finishing, and is returned either way.
        View frame = context.getLayoutInflater().inflate(R.layout.dialog_popup, null);
        // R.style.Dialog styles the window. Tapping outside dismisses the dialog without calling
        // the listener.
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(frame);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvtitle=(TextView)dialog.findViewById(R.id.tvtitle);
        TextView tvmessage=(TextView)dialog.findViewById(R.id.tvmessage);
        tvtitle.setText(title);
        tvmessage.setText(message);

        Button canclebtn = (Button) dialog.findViewById(R.id.popup_bt_cancle);
        canclebtn.setText(clickTextLeft);
        if (hideCancel) {
            View line = dialog.findViewById(R.id.popup_bt_line);
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            canclebtn.setVisibility(View.GONE);
        }
        else {
            canclebtn.setVisibility(View.VISIBLE);
        }
        canclebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickLeft(v);
                }
                // Setting the tag only in the button handlers tells a button dismissal apart from
                // an outside tap, which leaves the tag unset.
                dialog.findViewById(R.id.popup_content).setTag(true);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // 确认按钮
        Button okbtn = (Button) dialog.findViewById(R.id.popup_bt_ok);
        okbtn.setText(clickTextRight);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRight(v);
                }
                dialog.findViewById(R.id.popup_content).setTag(true);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Any exception from show is swallowed, so the caller still receives the dialog.
        try {
            if (context != null && !context.isFinishing()) {
                dialog.show();
            }
        }
        catch (Exception e) {

        }
        return dialog;
    }

    /**
     * 提示框按钮监听接口
     */
    public interface MessageDialogListener {
        /**
         * 左按钮点击事件
         */
        void onClickLeft(View v);

        /**
         * 右按钮点击事件
         */
        void onClickRight(View v);
    }
}
