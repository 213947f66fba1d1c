package com.veltedor.MyAppUI.Extensions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.veltedor.MyAppAPI.Utilities.AppContext;

/**
 * Resource look-ups by name, for art a build may or may not ship. Needs AppContext.context.
 */
public class ResourceHelper {

    /**
     * The app's drawable with this name, or null when there is none.
     */
    public static Drawable getDrawable(String name) {
        Context context = AppContext.context;
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return (id == 0) ? null : ContextCompat.getDrawable(context, id);
    }

    /**
     * Tints the view's background, so a button keeps its shape and pressed state. A view without a
     * background gets the plain color.
     */
    public static void setBackgroundColorForDrawable(View view, int color) {
        if (view.getBackground() == null)
            view.setBackgroundColor(color);
        else
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }
}
