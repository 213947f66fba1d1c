package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;

/**
 * Shares a tweet from the feed: its text, a link to it (sourceURI) and the sharer footer. The
 * tweet text for Twitter itself is the link alone, so truncation never cuts the text short of it.
 */
class ShareableContentTwitter extends ShareableContent {
    private String subject = "I thought you might be interested in this!";
    private NewsEvent newsEvent;

    ShareableContentTwitter(Context context, NewsEvent newsEvent) {
        super(context);
        this.newsEvent = newsEvent;
    }

    @Override
    String getText() {
        String text = ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription) ? "" : newsEvent.longDescription + "\r\n";
        if (!ApiUtilities.isStringNullOrEmpty(newsEvent.sourceURI)) {
            text = text + newsEvent.sourceURI + "\r\n";
        }
        return text + sharedFooterText();
    }

    @Override
    String getTwitterText() {
        return getTwitterTextWithViaAppended(ApiUtilities.isStringNullOrEmpty(newsEvent.sourceURI) ? newsEvent.longDescription : newsEvent.sourceURI);
    }

    @Override
    String getSubject() {
        return subject;
    }

    @Override
    String getHtml() {
        String result = standardEmailStart;
        if (!ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription)) {
            result = result + htmlSectionRegularTextStart + newsEvent.longDescription + htmlSectionRegularTextEnd;
        }
        if (!ApiUtilities.isStringNullOrEmpty(newsEvent.sourceURI)) {
            result = result + htmlSectionRegularTextStart + "<a href=\"" + newsEvent.sourceURI + "\">" + newsEvent.sourceURI + "</a>" + htmlSectionRegularTextEnd;
        }
        return result + sharedFooterHtml() + standardEmailEnd;
    }

    @Override
    String getImageUrl() {
        // The post's picture, if it has one; "" otherwise.
        return newsEvent.photoURI == null ? "" : newsEvent.photoURI;
    }

    @Override
    String getContentType() {
        return "Twitter";
    }

    @Override
    String getTitle() {
        return "";
    }
}
