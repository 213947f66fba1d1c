/*
 * Binds one grid cell to an image asset. onFinishInflate finds the thumbnail and the play glyph
 * and gives the glyph the icon font. configCell then loads each asset and shows the glyph only for
 * Video and YoutubeVideo assets. configCell needs onFinishInflate to have run first, since both
 * views are looked up there.
 */
package com.veltedor.MyAppUI.Photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.GlideApp;

/**
 * One cell of the photo grid: the asset's thumbnail, with a play glyph over videos.
 */
public class GalleryCellView extends FrameLayout
{
    private ImageAssetImageView imageView;
    private TextView playIcon;

    public GalleryCellView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.imageView = (ImageAssetImageView)findViewById(R.id.imageView);
        this.playIcon = (TextView)findViewById(R.id.playIcon);

        // The glyph is a character that only this icon font draws; getTypeface caches the font, so
        // every cell inflated after the first reuses one Typeface.
        FontManager.markAsIconContainer(this.playIcon, FontManager.getTypeface(getContext(), "fonts/fontello.ttf"));
    }

    public void configCell(ImageAsset imageAsset)
    {
        // Clear any pending image load for this view before setting the new image.
        GlideApp.with(getContext()).clear(this.imageView);
        this.imageView.setAsset(imageAsset, INVISIBLE);

        // A null asset counts as not a video, so an empty cell shows no glyph.
        boolean isVideo = imageAsset != null && (imageAsset.assetType == ImageAsset.MediaAssetType.Video || imageAsset.assetType == ImageAsset.MediaAssetType.YoutubeVideo);
        this.playIcon.setVisibility(isVideo ? VISIBLE : GONE);
    }
}
