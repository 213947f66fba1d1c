package com.veltedor.MyAppUI.Utilities;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Help overlays for a MaterialShowcaseSequence: each highlights a view with a short text and goes
 * away on a tap. A null target shows the text alone.
 */
public class HelpOverlayUtilities {

    public static MaterialShowcaseView createCircleHelpOverlay(FragmentActivity activity, View target, String text) {
        return builder(activity, target, text).withCircleShape().build();
    }

    public static MaterialShowcaseView createRectangleHelpOverlay(FragmentActivity activity, View target, String text) {
        return builder(activity, target, text).withRectangleShape().build();
    }

    private static MaterialShowcaseView.Builder builder(FragmentActivity activity, View target, String text) {
        return new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setDismissOnTouch(true)
                .setContentText(text);
    }
}
