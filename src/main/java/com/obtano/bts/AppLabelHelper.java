package com.obtano.bts;

import android.content.Context;

/**
 * The app's label, as the launcher shows it.
 */
final class AppLabelHelper {
    private AppLabelHelper() {
    }

    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label of that string resource, or the application's own label when the id is not a
     * resource (0 or -1).
     */
    static String getLabel(Context context, int labelResId) {
        if (labelResId > 0)
            return context.getString(labelResId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
