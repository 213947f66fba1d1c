/*
 * A list section header that applies the current theme once after inflation and then only sets its
 * title per row; configCell and applyTheme need onFinishInflate to have found titleTextView.
 */
package com.veltedor.MyAppUI.Shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppUI.R;

/**
 * A section header of a list: one line of title text.
 */
public class SimpleListHeader extends FrameLayout {

    protected TextView titleTextView;

    public SimpleListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        // The colours are set once here, not in configCell, so a header reused for another title
        // keeps them.
        applyTheme();
    }

    protected void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;
        setBackgroundColor(theme.mediumBGColor);
        titleTextView.setTextColor(theme.darkTextColor);
    }

    public void configCell(String title) {
        titleTextView.setText(title);
    }
}
