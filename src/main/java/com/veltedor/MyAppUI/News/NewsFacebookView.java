/*
 * Row view for Facebook news items, created from a layout. onFinishInflate finds the child views
 * and wires the share button once, and configCell runs on every bind to set the event's text and
 * image. The share listener reads the newsEvent field at click time, so a recycled row shares
 * whichever event was bound to it last.
 */
package com.veltedor.MyAppUI.News;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ShareManager.ShareManager;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.GlideApp;

public class NewsFacebookView extends RelativeLayout {

    public NewsEvent newsEvent;
    private ImageView imageView;
    private TextView descriptionTextView;

    public NewsFacebookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (ImageView) findViewById(R.id.imageView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        Button facebookShareButton = (Button) findViewById(R.id.facebookShareButton);

        // Set once per view; because it reads the field when clicked, configCell does not need to
        // rewire it.
        facebookShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareManager.shareFacebook(getContext(), newsEvent);
            }
        });

        FontManager.markAsIconContainer(this, FontManager.getTypeface(getContext(), "fonts/fontello.ttf"));

        applyTheme();
    }

    public void configCell(NewsEvent newsEvent) {
        this.newsEvent = newsEvent;

        descriptionTextView.setText(newsEvent.longDescription);

        // With no photo, Glide's load into this view is cleared before hiding it, so a recycled
        // row does not show the previous event's picture.
        if (ApiUtilities.isStringNullOrEmpty(newsEvent.photoURI)) {
            GlideApp.with(getContext()).clear(imageView);
            imageView.setVisibility(GONE);
        }
        else {
            imageView.setVisibility(VISIBLE);
            // Glide replaces any earlier request aimed at the same ImageView, so quick rebinds end
            // with this event's image.
            GlideApp.with(getContext()).asBitmap().load(newsEvent.photoURI).into(imageView);
        }
    }

    /**
     * Left empty: this row takes no theme colours, although onFinishInflate still calls it.
     */
    private void applyTheme() {}
}
