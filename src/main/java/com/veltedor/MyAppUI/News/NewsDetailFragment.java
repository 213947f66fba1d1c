/*
 * Shows one news event in full: title, description, relative post time, photo, and buttons to open
 * its album, view its PDF and share it. The caller has to set the public newsEvent field before
 * the view is created, because onCreateView reads it directly. The album button starts hidden and
 * appears only after the current member's asynchronous check allows viewing the album.
 */
package com.veltedor.MyAppUI.News;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.ShareManager.ShareManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

public class NewsDetailFragment extends Fragment {

    /**
     * Assigned by the caller before the fragment is shown; it is not read from arguments or saved
     * state.
     */
    public NewsEvent newsEvent;
    private TextView titleTextView;
    TextView timePostedTextView;
    private Button albumButton;
    private ImageButton pdfButton;
    private Button shareButton;
    private TextView descriptionTextView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_news_detail, container, false);

        titleTextView = (TextView) fragment.findViewById(R.id.titleTextView);
        ImageAssetImageView imageView = (ImageAssetImageView) fragment.findViewById(R.id.imageView);
        timePostedTextView = (TextView) fragment.findViewById(R.id.timePostedTextView);
        albumButton = (Button) fragment.findViewById(R.id.albumButton);
        pdfButton = (ImageButton) fragment.findViewById(R.id.pdfButton);
        shareButton = (Button) fragment.findViewById(R.id.newsShareButton);
        descriptionTextView = (TextView) fragment.findViewById(R.id.descriptionTextView);

        titleTextView.setText(newsEvent.title);
        descriptionTextView.setText(newsEvent.longDescription);
        timePostedTextView.setText(DateAgo.timeAgoSimple(newsEvent.postedDate));

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlbumGallery(NewsDetailFragment.this, newsEvent.albumId);
            }
        });

        checkAlbumCategories();

        // Hidden when the event has no PDF, so the listener below, which reads pdf.url, only fires
        // when a PDF exists.
        pdfButton.setVisibility(newsEvent.pdf == null ? View.GONE : View.VISIBLE);
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The PDF's URL is passed to an online document viewer instead of being downloaded.
            LauncherUtilities.openUrl(getActivity(), "https://docs.google.com/gview?url=" + newsEvent.pdf.url);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareManager.shareNewsEvent(getContext(), newsEvent);
            }
        });

        imageView.setAsset(newsEvent.photo, 8);

        FontManager.markAsIconContainer(fragment, FontManager.getTypeface(getContext(), "fonts/fontello.ttf"));

        applyTheme();

        return fragment;
    }

    private void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;

        titleTextView.setTextColor(theme.darkTextColor);
        albumButton.setTextColor(theme.iconColor);
        pdfButton.setColorFilter(theme.iconColor);
        shareButton.setTextColor(theme.iconColor);
        descriptionTextView.setTextColor(theme.darkTextColor);
    }


    /**
     * Static so other fragments can call it. The host activity has to be a MainTabBarActivity,
     * since the cast fails otherwise; that activity then switches to the photos view for the album
     * id.
     */
    public static void openAlbumGallery(Fragment fragment, int albumId) {
        MainTabBarActivity mainActivity = (MainTabBarActivity) fragment.getActivity();
        mainActivity.switchToPhotos(albumId);
    }

    /**
     * The button is hidden before anything else, so it stays hidden unless the check passes. An
     * albumId of 0 skips the member check altogether.
     */
    private void checkAlbumCategories() {
        albumButton.setVisibility(View.GONE);

        if (newsEvent.albumId == 0){
            return;
        }

        MembersManager.getCurrentMember().shouldViewAlbum(newsEvent.albumId, new ApiServiceCallback<Boolean>() {
            @Override
            public void result(Boolean result, ApiServiceErrorInfo error) {

                // Only a true result shows the button; the error argument is not examined.
                if (result) {
                    albumButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
