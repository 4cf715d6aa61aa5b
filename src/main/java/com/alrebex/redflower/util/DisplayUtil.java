package com.alrebex.redflower.util;

import android.content.Context;

public class DisplayUtil {
    /**
     * dp to px, rounded to the nearest pixel. For example, 5 dp at density 3.0 gives 15 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
