/*
 * Displays one album as a list row: name, description, a content summary and a cover image. The
 * child views are looked up once after XML inflation and colored from the current theme.
 * configCell then fills them for each album the list binds, so one cell can be reused for
 * different albums.
 */
package com.veltedor.MyAppUI.Photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.GlideApp;

public class AlbumCellView extends FrameLayout
{
    private TextView contentTextView;
    private TextView descriptionTextView;
    private ImageAssetImageView imageView;
    private TextView nameTextView;

    public AlbumCellView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Runs after the layout's children are inflated, so findViewById can find them here.
     * applyTheme must follow the lookups because it uses these fields.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.imageView = (ImageAssetImageView)findViewById(R.id.imageView);
        this.nameTextView = (TextView)findViewById(R.id.nameTextView);
        this.descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        this.contentTextView = (TextView)findViewById(R.id.contentTextView);

        this.applyTheme();
    }

    private void applyTheme()
    {
        ApplicationTheme theme = ThemeManager.currentTheme;

        this.nameTextView.setTextColor(theme.darkTextColor);
        this.descriptionTextView.setTextColor(theme.darkTextColor);
        this.contentTextView.setTextColor(theme.mediumTextColor);
    }

    public void configCell(Album album)
    {
        this.nameTextView.setText(album.name);
        this.descriptionTextView.setText(album.description);

        // Folders summarize their sub-albums and other albums their media. For example, a folder
        // with 3 children shows "Children albums: 3", and an album with 12 photos and 2 videos
        // shows "Images: 12 Videos: 2".
        String contentString = album.isFolder ? "Children albums: " + album.childAlbumCount : "Images: " + album.photoCount + " Videos: " + album.videoCount;
        this.contentTextView.setText(contentString);

        // Clear any pending image load for this view before setting the new image.
        GlideApp.with(getContext()).clear(this.imageView);

        ImageAsset albumImage = album.getAlbumImage();
        if (albumImage == null)
        {
            // An album without a cover image shows the platform's default app icon, so a reused
            // cell does not keep the previous album's picture.
            this.imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        else
        {
            this.imageView.setAsset(albumImage, 4);
        }
    }
}
