/*
 * Draws one settings or category row, with a name and a checkbox bound to an EventCategory. A
 * click writes the checkbox state straight into that object, which the adapter's lists and the
 * save step share. Views are looked up in onFinishInflate, so configCell only works on inflated
 * rows.
 */
package com.veltedor.MyAppUI.Settings;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppUI.R;

@SuppressWarnings("unused")
public class SettingsListItem extends FrameLayout {
    private AppCompatCheckBox checkbox;
    private TextView nameTextView;
    /**
     * The object bound by the latest configCell. Recycled rows rebind, so a click always changes
     * the current row's data.
     */
    private EventCategory eventCategory;

    public SettingsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // find the subviews and hook up the click event handler
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        checkbox = (AppCompatCheckBox)findViewById(R.id.checkbox);
        checkbox.setOnClickListener(checkBoxOnClickListener);
    }

    public void configCell(EventCategory ec, boolean isEditable) {
        eventCategory = ec;

        nameTextView.setText(ec.name);
        checkbox.setChecked(ec.isMemberCategory);
        // Clicks work only in edit mode and never for guests.
        checkbox.setEnabled(!LocalCacheManager.isGuest && isEditable);
    }

    private final View.OnClickListener checkBoxOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            eventCategory.isMemberCategory = checkbox.isChecked();
        }
    };
}
