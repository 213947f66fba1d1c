package com.veltedor.MyAppUI.News;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ShareManager.ShareManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.GlideApp;

/**
 * A list row for Twitter news items. The adapter recycles it, so configCell must reset every
 * piece of per-item state.
 */
public class NewsTwitterView extends RelativeLayout {

    public NewsEvent newsEvent;
    private FragmentActivity activity;
    private ImageAssetImageView imageView;
    private TextView descriptionTextView;
    private TextView timePostedTextView;
    private Button shareButton;

    public NewsTwitterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (ImageAssetImageView) findViewById(R.id.imageView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        timePostedTextView = (TextView) findViewById(R.id.timePostedTextView);
        shareButton = (Button) findViewById(R.id.shareButton);

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so a recycled row shares the item it currently shows.
                ShareManager.shareTwitter(activity, newsEvent);
            }
        });

        FontManager.markAsIconContainer(shareButton, FontManager.getTypeface(getContext(), "fonts/fontello.ttf"));

        applyTheme();
    }

    /**
     * The activity is what the share button shares from (the share needs an Activity).
     */
    public void configCell(NewsEvent newsEvent, FragmentActivity activity) {
        this.newsEvent = newsEvent;
        this.activity = activity;

        descriptionTextView.setText(newsEvent.longDescription);
        timePostedTextView.setText(DateAgo.timeAgoSimple(newsEvent.postedDate));

        // Cancels any pending load so a recycled row never shows the previous item's image. The
        // post's own image asset is preferred; a bare photo URL is loaded as it is.
        GlideApp.with(getContext()).clear(imageView);
        if (newsEvent.photo != null || ApiUtilities.isStringNullOrEmpty(newsEvent.photoURI)) {
            imageView.setAsset(newsEvent.photo, GONE);
        }
        else {
            imageView.setVisibility(VISIBLE);
            GlideApp.with(getContext()).asBitmap().load(newsEvent.photoURI).into(imageView);
        }
    }

    private void applyTheme() {
        shareButton.setTextColor(ThemeManager.currentTheme.twitterColor);
    }
}
