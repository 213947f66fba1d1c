package com.veltedor.MyAppUI.Events;

import android.content.Context;
import android.util.AttributeSet;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppUI.Shared.SimpleListHeader;

/**
 * Section header of the events list, showing a day such as "04 March" in the accent color.
 */
public class EventsListHeader extends SimpleListHeader {

    public EventsListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        titleTextView.setTextColor(ThemeManager.currentTheme.accentColor);
    }
}
