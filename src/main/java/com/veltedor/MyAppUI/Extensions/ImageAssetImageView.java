/*
 * Loads image assets into image views with Glide, sized to the view once the view has a width.
 * setAsset stores the asset, shows or hides the view, and then loads either right away or after a
 * layout pass that changes the size. The static circular path does the same for any ImageView and
 * swaps between a round bitmap and a fallback text view. An optional loading view is shown while a
 * request is running and hidden when it ends.
 */
package com.veltedor.MyAppUI.Extensions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.GlideApp;

public class ImageAssetImageView extends AppCompatImageView {

    private ImageAsset imageAsset;
    /**
     * Chooses the URL used by loadImageAssetIntoImageView. A value of 0 requests the view's own
     * size, 1 requests half of it, and any other value uses the source URL.
     */
    private int useResolution;

    public ImageAssetImageView(Context context) {
        super(context);
    }

    public ImageAssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only executes in a preview.
        if (isInEditMode()) {
            // Layout editors show a bundled drawable instead of reading attributes or loading
            // anything.
            Resources resources = getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.tab_bar_icon_photos);
            setImageBitmap(bitmap);
        }
        else {
            // Get the custom attributes.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageAssetImageView, 0, 0);
            try {
                // When the attribute is not set, the value is 0, so the request uses the full view
                // size.
                useResolution = typedArray.getInt(R.styleable.ImageAssetImageView_useResolution, 0);
            } finally {
                // Release for reuse.
                typedArray.recycle();
            }
        }
    }

    public void setAsset(ImageAsset imageAsset, int hideVisibility) {
        setAsset(imageAsset, hideVisibility, null);
    }

    /**
     * hideVisibility is applied only when the asset is null, and is usually GONE or INVISIBLE. A
     * non-null asset always makes the view VISIBLE.
     */
    public void setAsset(final ImageAsset imageAsset, final int hideVisibility, final View loadingView) {

        // Store the asset.
        this.imageAsset = imageAsset;

        // Hide if no image asset.
        if ((imageAsset == null)) {
            setVisibility(hideVisibility);
            return;
        }
        setVisibility(View.VISIBLE);
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        // A URL built from a zero width would be useless, so loading waits for a layout that gives
        // the view a size.
        if ((getWidth() == 0) || (getVisibility() != View.VISIBLE)) {

            // Load when visible and have size. Once visible, remove listener.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // The listener fires only when width or height actually changes, then removes
                    // itself so the load runs once.
                    if (((right - left) != (oldRight - oldLeft)) || ((bottom - top) != (oldBottom - oldTop))) {
                        removeOnLayoutChangeListener(this);

                        // A null asset set since then leaves nothing to load.
                        if (ImageAssetImageView.this.imageAsset != null)
                            loadImageAssetIntoImageView(loadingView);
                    }
                }
            });
        }
        else {

            // Load now with the current size.
            loadImageAssetIntoImageView(loadingView);
        }
    }

    /**
     * The fallback text is set and shown first, and it stays visible until a bitmap arrives. A
     * null asset hides the image and leaves only the text.
     */
    public static void loadAssetIntoCircularView(final ImageView imageView, final ImageAsset imageAsset, final TextView missingImageTextView, String missingImageText) {

        // Set the text view.
        missingImageTextView.setText(missingImageText);
        missingImageTextView.setVisibility(View.VISIBLE);

        // Terminate if no asset.
        if (imageAsset == null) {
            imageView.setVisibility(View.GONE);
            return;
        }

        // Set the image view visible.
        imageView.setVisibility(View.VISIBLE);

        // Wait for a valid width.
        if (imageView.getWidth() != 0)
            loadImageAssetIntoCircularImageView(imageView, imageAsset, missingImageTextView);
        else {

            // Load after first display.
            imageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (((right - left) != (oldRight - oldLeft)) || ((bottom - top) != (oldBottom - oldTop))) {
                        imageView.removeOnLayoutChangeListener(this);
                        loadImageAssetIntoCircularImageView(imageView, imageAsset, missingImageTextView);
                    }
                }
            });
        }
    }

    private static void loadImageAssetIntoCircularImageView(final ImageView imageView, ImageAsset imageAsset, final TextView missingImageTextView) {

        // Use a larger asset for wider views.
        int assetSize = (imageView.getWidth() > 150) ? 300 : 100;
        // Views wider than 150 pixels request a 300×300 asset, and narrower ones request 100×100.
        // For example, a 200-pixel view asks for 300×300.
        String resourceUrlString = imageAsset.getAbsoluteUrlString(assetSize, assetSize);

        GlideApp.with(AppContext.context).asBitmap().load(resourceUrlString).centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                // A null bitmap falls back to the text. Otherwise the bitmap is drawn as a circle
                // and the text is hidden.
                if (resource == null) {
                    missingImageTextView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                } else {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(AppContext.context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                    missingImageTextView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadImageAssetIntoImageView(final View loadingView) {

        // Choose the URL by the configured resolution.
        String resourceUrlString;
        // For a 400×300 view, the requested sizes are 400×300 when useResolution is 0 and 200×150
        // when it is 1.
        if (useResolution == 0)
            resourceUrlString = imageAsset.getAbsoluteUrlString(getWidth(), getHeight());
        else if (useResolution == 1)
            resourceUrlString = imageAsset.getAbsoluteUrlString(getWidth() / 2, getHeight() / 2);
        else
            resourceUrlString = imageAsset.getSourceUrlString();

        // With no usable URL, the old image is cleared and the loading view is hidden, and no
        // request is made.
        if (ApiUtilities.isStringNullOrEmpty(resourceUrlString)) {
            setImageDrawable(null);
            if (loadingView != null)
                loadingView.setVisibility(View.INVISIBLE);
            return;
        }

        GlideApp.with(getContext()).asBitmap().load(resourceUrlString).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                if (loadingView != null)
                    loadingView.setVisibility(View.INVISIBLE);
                // Returning false lets Glide continue its normal handling, so on success the
                // bitmap is still set into this view.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (loadingView != null)
                    loadingView.setVisibility(View.INVISIBLE);
                return false;
            }
        }).into(this);
    }
}
