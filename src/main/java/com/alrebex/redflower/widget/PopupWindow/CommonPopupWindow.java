/*
 * A focusable popup set up from a Builder. The constructor applies the size, the animation, a
 * transparent background and outside touch. showAsDropDown dims the host Activity's window before
 * showing, and the dismiss listener sets its alpha back to 1. The Builder's context must be an
 * Activity, because the constructor casts it to reach the window.
 */
package com.alrebex.redflower.widget.PopupWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 通用弹出窗口, built with {@link Builder}. With a background level below 1 the host Activity's
 * window is dimmed to that alpha while the popup shows and restored when it is dismissed.
 */
public class CommonPopupWindow extends android.widget.PopupWindow {

    private final Window hostWindow;
    private final float backGroundLevel;

    private CommonPopupWindow(Builder builder) {
        // The last argument makes the popup focusable.
        super(builder.view, builder.width, builder.height, true);
        hostWindow = ((Activity) builder.context).getWindow();
        backGroundLevel = builder.backGroundLevel;

        // 0 keeps the platform's default animation.
        if (builder.animationStyle != 0) {
            setAnimationStyle(builder.animationStyle);
        }
        // A background is needed for the outside touch to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(builder.outsideTouchable);

        // Runs on every dismiss, so the host window does not stay dimmed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    private void setWindowAlpha(float alpha) {
        // At level 1 or above, the host window is never touched, either on showing or on dismiss.
        if (backGroundLevel >= 1.0f) {
            return;
        }
        WindowManager.LayoutParams params = hostWindow.getAttributes();
        params.alpha = alpha;
        hostWindow.setAttributes(params);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Dimming happens only in this override; the inherited show methods leave the window as it
        // is.
        setWindowAlpha(backGroundLevel);
        super.showAsDropDown(anchor);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int animationStyle = 0;
        /**
         * The default of 1.0 means no dimming.
         */
        private float backGroundLevel = 1.0f;
        /**
         * True by default, so a tap outside the popup closes it.
         */
        private boolean outsideTouchable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        /**
         * Alpha of the host window while the popup shows, e.g. 0.75f; 1 leaves it undimmed.
         */
        public Builder setBackGroundLevel(float level) {
            this.backGroundLevel = level;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            return new CommonPopupWindow(this);
        }
    }
}
