/*
 * Shows a location's opening hours in two text views, one of day labels and one of times, inflated
 * from a layout into this LinearLayout. The host passes the schedule list to setHours, and a null
 * or empty list hides the whole view.
 */
package com.veltedor.MyAppUI.Locations;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Models.OrganizationLocationHours;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.R;

import java.util.List;

public class HoursView extends LinearLayout {

    private TextView timesTextView;
    private TextView daysTextView;

    public HoursView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added to this view and inflate returns
        // this view, so the lookups below search its own children.
        View rootView = inflater.inflate(R.layout.fragment_location_hours, this, true);
        daysTextView = (TextView)rootView.findViewById(R.id.daysTextView);
        timesTextView = (TextView)rootView.findViewById(R.id.timesTextView);
    }

    public void setHours(List<OrganizationLocationHours> hours) {
        if (ApiUtilities.isCollectionNullOrEmpty(hours)) {
            // GONE removes the view from layout, so it takes no space.
            this.setVisibility(GONE);
        }
        else {
            String times = "";
            String days = "";
            // Each entry adds one line to both strings in the same order, so the nth day lines up
            // with the nth time. For example, two entries give "Mon\nTue\n" and "9-5\n10-4\n",
            // each with a trailing newline.
            for (OrganizationLocationHours schedule : hours) {
                times += schedule.timeText + "\n";
                days += schedule.dayText + "\n";
            }
            daysTextView.setText(days);
            timesTextView.setText(times);
        }
    }
}
