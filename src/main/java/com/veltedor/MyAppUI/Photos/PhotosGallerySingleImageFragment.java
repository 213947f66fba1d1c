/*
 * Shows one gallery asset in a zoomable image view. It loads a 300x300 URL while the page is not
 * current and the full source URL once it is. The pager adapter sets imageAsset and calls
 * setIsCurrentFragment before the view exists, and onCreateView then loads with whichever flag was
 * stored. Later flag changes reload the image only once imageView is present. For YouTube video
 * assets, a button opens the asset's media URL through an ACTION_VIEW intent.
 */
package com.veltedor.MyAppUI.Photos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppUI.Extensions.TouchImageView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.GlideApp;

public class PhotosGallerySingleImageFragment extends Fragment {

    /**
     * Must be set before onCreateView, which reads its type and URLs without a null check.
     */
    public ImageAsset imageAsset;
    private TouchImageView imageView;
    /**
     * Chooses which URL gets loaded; false means the small 300x300 variant.
     */
    private boolean isCurrentFragment = false;


    public void setIsCurrentFragment(boolean isCurrentFragment) {

        // An unchanged value returns early, so repeated calls from the adapter start no extra
        // Glide load.
        if (this.isCurrentFragment == isCurrentFragment) {

            return;
        }

        this.isCurrentFragment = isCurrentFragment;

        // Before onCreateView imageView is null, so only the flag is stored and onCreateView does
        // the load with it.
        if (imageView != null) {

            this.loadImageAssetIntoImageView();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photos_gallery_single_image, container, false);

        imageView = (TouchImageView)view.findViewById(R.id.imageView);

        Button playVideoButton = (Button)view.findViewById(R.id.playVideoButton);
        // INVISIBLE rather than GONE keeps the button's space in the layout for non-video assets.
        playVideoButton.setVisibility(this.imageAsset.assetType == ImageAsset.MediaAssetType.YoutubeVideo ? View.VISIBLE : View.INVISIBLE);
        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageAsset.mediaUrl));
                startActivity(intent);
            }
        });

        loadImageAssetIntoImageView();

        return view;
    }


    private void loadImageAssetIntoImageView() {

        // Example: a neighbouring page first asks for getAbsoluteUrlString(300, 300); once swiped
        // to, the same fragment reloads from getSourceUrlString().
        String url = isCurrentFragment ? imageAsset.getSourceUrlString() : imageAsset.getAbsoluteUrlString(300, 300);

        GlideApp.with(PhotosGallerySingleImageFragment.this.getContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        // The bitmap replaces whatever was shown, so a full-size load overwrites
                        // the earlier thumbnail.
                        imageView.setImageBitmap(resource);
                    }
                });
    }
}
