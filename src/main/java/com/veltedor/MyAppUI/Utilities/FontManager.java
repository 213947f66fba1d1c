package com.veltedor.MyAppUI.Utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Icon fonts from the assets. Icons are private-use characters in a TextView's text, drawn by
 * giving the view the icon font.
 */
public class FontManager {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * The font at this asset path, loaded once per process. null when the asset cannot be read,
     * which leaves a view's font unchanged.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(assetPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // Missing or unreadable font.
                }
                typefaces.put(assetPath, typeface);
            }
            return typefaces.get(assetPath);
        }
    }

    /**
     * Gives every TextView (buttons included) in the view's tree the typeface, the view itself
     * when it is one.
     */
    public static void markAsIconContainer(View view, Typeface typeface) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                markAsIconContainer(group.getChildAt(i), typeface);
        }
        else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
