/*
 * Renders one feed row for a news or event item. onFinishInflate looks up the subviews and tints
 * the separator with the current theme. configCell then fills them from one NewsEvent and keeps
 * that item for NewsFragment's click listener.
 */
package com.veltedor.MyAppUI.News;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;

public class NewsView extends RelativeLayout {

    private FrameLayout separator;
    private ImageAssetImageView imageView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView dayTextView;
    private TextView monthTextView;
    private TextView timePostedTextView;

    /**
     * Read by NewsFragment's item click listener to decide what a tap opens.
     */
    public NewsEvent newsEvent;

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.separator = (FrameLayout)findViewById(R.id.separator);
        this.imageView = (ImageAssetImageView)findViewById(R.id.imageView);
        this.titleTextView = (TextView)findViewById(R.id.titleTextView);
        this.descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        this.dayTextView = (TextView)findViewById(R.id.dayTextView);
        this.monthTextView = (TextView)findViewById(R.id.monthTextView);
        this.timePostedTextView = (TextView)findViewById(R.id.timePostedTextView);
        // The theme is read once at inflation, so a row that already exists keeps the accent color
        // it was given then.
        applyTheme();
    }

    private void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;

        this.separator.setBackgroundColor(theme.accentColor);
    }

    public void configCell(NewsEvent newsEvent) {
        this.newsEvent = newsEvent;
        // The row is marked as a container for the icon font each time it is configured.
        Typeface iconsTypeface = FontManager.getTypeface(getContext(), "fonts/fontello.ttf");
        FontManager.markAsIconContainer(this, iconsTypeface);

        titleTextView.setText(newsEvent.title);
        descriptionTextView.setText(newsEvent.longDescription);

        if (newsEvent.postedDate != null) {
            dayTextView.setText(DateFormat.format("d", newsEvent.postedDate));
            monthTextView.setText(DateFormat.format("MMM", newsEvent.postedDate));
            timePostedTextView.setText(DateAgo.timeAgoSimple(newsEvent.postedDate));
        }

        // For events that have a start date, the day and month show the start date instead of the
        // posted date, and the description is replaced by the start time plus the location name
        // when there is one, for example "7:30PM Main Hall".
        if (newsEvent.newsFeedType == NewsEvent.NewsEventType.Event && newsEvent.startDate != null) {
            dayTextView.setText(DateFormat.format("d", newsEvent.startDate));
            monthTextView.setText(DateFormat.format("MMM", newsEvent.startDate));
            String buildDate = "";
            buildDate += DateFormat.format("h:mma", newsEvent.startDate);
            if (newsEvent.orgLocation != null && newsEvent.orgLocation.name != null) {
                buildDate += " " + newsEvent.orgLocation.name;
            }

            descriptionTextView.setText(buildDate);
        }

        imageView.setAsset(newsEvent.photo, 8);
    }
}
