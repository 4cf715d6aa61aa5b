// A small working replacement for the SVProgressHUD library (com.bigkoo.svprogresshud), written
// for this app from how the app calls it; it is not the library's code.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A HUD laid over the activity's content view: a dark rounded box with a spinner, a progress bar
 * or a ✓ / ✕ mark, and the status text. Success and error messages dismiss themselves.
 */
public class SVProgressHUD {

    public enum SVProgressHUDMaskType {
        None,   // touches reach the screen below, no dimming
        Black   // the screen below is dimmed and does not take touches
    }

    private static final long AUTO_DISMISS_MS = 1500;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout mOverlay;
    private final ProgressBar mSpinner;
    private final ProgressBar mProgressBar;
    private final TextView mMark;
    private final TextView mText;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissImmediately();
        }
    };

    public SVProgressHUD(Context context) {
        mContext = context;
        float dp = context.getResources().getDisplayMetrics().density;

        mOverlay = new FrameLayout(context);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * dp);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (120 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * dp);
        box.setBackground(bg);

        mSpinner = new ProgressBar(context);
        box.addView(mSpinner, new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        box.addView(mProgressBar, new LinearLayout.LayoutParams((int) (100 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));

        mMark = new TextView(context);
        mMark.setTextColor(Color.WHITE);
        mMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        mMark.setGravity(Gravity.CENTER);
        box.addView(mMark);

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (8 * dp);
        box.addView(mText, textParams);

        mOverlay.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showWithStatus(String status) {
        show(status, mSpinner, null, SVProgressHUDMaskType.None, false);
    }

    public void showWithProgress(String status, SVProgressHUDMaskType maskType) {
        show(status, mProgressBar, null, maskType, false);
    }

    public void showSuccessWithStatus(String status) {
        show(status, mMark, "✓", SVProgressHUDMaskType.None, true);
    }

    public void showErrorWithStatus(String status) {
        show(status, mMark, "✕", SVProgressHUDMaskType.None, true);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * In this stub dismiss() removes the HUD at once, just as dismissImmediately() does, unlike
     * the library, whose dismiss() first plays an exit animation.
     */
    public void dismiss() {
        dismissImmediately();
    }

    public void dismissImmediately() {
        mHandler.removeCallbacks(mDismissRunnable);
        ViewGroup parent = (ViewGroup) mOverlay.getParent();
        if (parent != null) {
            parent.removeView(mOverlay);
        }
    }

    private void show(String status, View indicator, String mark, SVProgressHUDMaskType maskType, boolean autoDismiss) {
        mHandler.removeCallbacks(mDismissRunnable);
        mSpinner.setVisibility(indicator == mSpinner ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(indicator == mProgressBar ? View.VISIBLE : View.GONE);
        mMark.setVisibility(indicator == mMark ? View.VISIBLE : View.GONE);
        mMark.setText(mark);
        mText.setText(status);

        boolean black = maskType == SVProgressHUDMaskType.Black;
        mOverlay.setBackgroundColor(black ? 0x66000000 : Color.TRANSPARENT);
        mOverlay.setClickable(black);

        if (mOverlay.getParent() == null) {
            Activity activity = findActivity(mContext);
            if (activity != null) {
                ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                content.addView(mOverlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            mOverlay.bringToFront();
        }

        if (autoDismiss) {
            mHandler.postDelayed(mDismissRunnable, AUTO_DISMISS_MS);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
