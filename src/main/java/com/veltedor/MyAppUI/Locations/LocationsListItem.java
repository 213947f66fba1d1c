/*
 * A list row that shows a location's name and, when tapped, pushes a LocationDetailsFragment for
 * that location. Child views are found in onFinishInflate, so configCell works only on a row
 * inflated from its layout, as LocationsAdapter.getView does.
 */
package com.veltedor.MyAppUI.Locations;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Models.OrganizationLocation;
import com.veltedor.MyAppUI.R;

public class LocationsListItem extends FrameLayout {
    private FrameLayout frameLayout;
    private TextView textView;

    public LocationsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation has finished, which is why they are looked up
        // here rather than in the constructor.
        frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        textView = (TextView)findViewById(R.id.textView);
    }

    public void configCell(final Fragment fragment, final OrganizationLocation location) {
        textView.setText(location.name);
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationDetailsFragment split = new LocationDetailsFragment();
                // The location is handed over through the public field, which the details fragment
                // reads in onCreateView.
                split.location = location;
                // The details fragment is added to the container that holds the list fragment,
                // found as the parent of the list's view, so it stacks above the list. The
                // back-stack entry lets Back remove it, playing the last two animations as the pop
                // animations.
                fragment.getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(((ViewGroup)fragment.getView().getParent()).getId(), split, split.toString())
                    .addToBackStack(split.toString())
                    .commit();
            }
        });
    }
}
