/*
 * Wraps a NewsEvent as shareable content, using only its long description as the body of the text,
 * tweet and HTML forms. Each form is followed by the shared footer or the via suffix. The title is
 * always empty and the subject is fixed, so channels that use a title get nothing from this type.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;

class ShareableContentFacebook extends ShareableContent {
    private String subject = "I thought you might be interested in this!";
    private NewsEvent newsEvent;

    ShareableContentFacebook(Context context, NewsEvent newsEvent) {
        super(context);
        this.newsEvent = newsEvent;
    }

    @Override
    String getText() {
        // An empty description leaves just a line break followed by the footer; a present
        // description gets a leading space.
        String text = (ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription)) ? "" : " " + newsEvent.longDescription;
        text = text + "\r\n" + sharedFooterText();
        return stringWithTemplatesReplaced(text);
    }

    @Override
    String getTwitterText() {
        String text = (ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription)) ? "" : newsEvent.longDescription;
        return getTwitterTextWithViaAppended(text);
    }

    @Override
    String getSubject() {
        return subject;
    }

    @Override
    String getHtml() {
        //Beginning
        String result = standardEmailStart;

        //Body
        result = (ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription)) ? result :
                result + htmlSectionRegularTextStart + newsEvent.longDescription + htmlSectionRegularTextEnd;

        //Sharer
        result = result + sharedFooterHtml();

        //Footer
        result = result + standardEmailEnd;

        return result;
    }

    @Override
    String getImageUrl() {
        // Prefers photoURI and falls back to sourceURI, and still returns null when both are null.
        return newsEvent.photoURI != null ? newsEvent.photoURI : newsEvent.sourceURI;
    }

    @Override
    String getContentType() {
        return "Facebook";
    }

    @Override
    String getTitle() {
        return "";
    }
}
