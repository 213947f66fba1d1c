/*
 * Turns one ImageAsset into the share payloads the base class asks for: plain text, tweet text,
 * subject, title and email HTML. Each is built from the asset's caption and the base class's
 * shared footer. The text, tweet and title builders read the caption through caption(), so a null
 * caption reaches them as "". The asset itself is handed back through getImageAsset for the image
 * to attach.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;

/**
 * Shares one photo at full size, with its caption. Unlike the other content it can also go to
 * Facebook and to the device's photo gallery.
 */
class ShareableContentImageAsset extends ShareableContent {
    private String subject = "Check out this photo!";
    private ImageAsset imageAsset;

    ShareableContentImageAsset(Context context, ImageAsset imageAsset) {
        super(context);
        this.imageAsset = imageAsset;
    }

    /**
     * Null-safe caption used by getText, getTwitterText and getTitle; a null caption gives an
     * empty title rather than null.
     */
    private String caption() {
        return imageAsset.caption == null ? "" : imageAsset.caption;
    }

    @Override
    String getText() {
        // With caption "Sunset" the text is "Sunset\r\n" followed by the footer; with no caption
        // it is the footer alone, so there is no blank first line.
        return (caption().isEmpty() ? "" : caption() + "\r\n") + sharedFooterText();
    }

    @Override
    String getTwitterText() {
        return getTwitterTextWithViaAppended(caption());
    }

    @Override
    String getSubject() {
        return subject;
    }

    @Override
    String getTitle() {
        return caption();
    }

    @Override
    String getHtml() {
        // The caption section is added only when the caption is non-empty; the footer and the
        // closing of the email are always appended.
        String result = standardEmailStart;
        if (!ApiUtilities.isStringNullOrEmpty(imageAsset.caption)) {
            result = result + htmlSectionRegularTextStart + imageAsset.caption + htmlSectionRegularTextEnd;
        }
        return result + sharedFooterHtml() + standardEmailEnd;
    }

    @Override
    ImageAsset getImageAsset() {
        return imageAsset;
    }

    @Override
    boolean isShareableToPhotoGallery() {
        return true;
    }

    @Override
    boolean isShareableViaFacebook() {
        return true;
    }

    @Override
    String getContentType() {
        return "ImageAsset";
    }
}
