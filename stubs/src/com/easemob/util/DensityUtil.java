// Stand-in for the easemob chat SDK's density helper: dip to pixel conversion.
package com.easemob.util;

import android.content.Context;

public class DensityUtil {
    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
