package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;

/**
 * Builds the share payloads for one news item: its title and text (the long description, or the
 * short one when there is no long one), its photo and the sharer footer.
 */
class ShareableContentNewsEvent extends ShareableContent {
    private String subject = "I thought you might be interested in this!";
    private String textMessageIntro = "Remind me to tell you about this news from %organizationName%.";
    private NewsEvent newsEvent;

    ShareableContentNewsEvent(Context context, NewsEvent newsEvent) {
        super(context);
        this.newsEvent = newsEvent;
    }

    private String body() {
        return ApiUtilities.isStringNullOrEmpty(newsEvent.longDescription) ? newsEvent.description : newsEvent.longDescription;
    }

    @Override
    String getText() {
        String text = stringWithTemplatesReplaced(textMessageIntro);
        if (!ApiUtilities.isStringNullOrEmpty(newsEvent.title)) {
            text = text + "\r\n" + newsEvent.title;
        }
        if (!ApiUtilities.isStringNullOrEmpty(body())) {
            text = text + "\r\n" + body();
        }
        return text + "\r\n" + sharedFooterText();
    }

    @Override
    String getTwitterText() {
        // The same "#OrganizationName title" opening as an event share, e.g. "#GreenValleyClub
        // Spring fair".
        String hashTagless = stringWithTemplatesReplaced("%organizationName%").replace(" ", "").replace("-", "");
        String text = "#" + hashTagless + (ApiUtilities.isStringNullOrEmpty(newsEvent.title) ? "" : " " + newsEvent.title);
        return getTwitterTextWithViaAppended(text);
    }

    @Override
    String getSubject() {
        return subject;
    }

    @Override
    String getTitle() {
        return newsEvent.title;
    }

    @Override
    String getHtml() {
        String result = standardEmailStart;
        if (!ApiUtilities.isStringNullOrEmpty(newsEvent.title)) {
            result = result + htmlSectionLargeTextStart + newsEvent.title + htmlSectionLargeTextEnd;
        }
        if (!ApiUtilities.isStringNullOrEmpty(body())) {
            result = result + htmlSectionRegularTextStart + body() + htmlSectionRegularTextEnd;
        }
        return result + sharedFooterHtml() + standardEmailEnd;
    }

    @Override
    String getImageUrl() {
        // The photo asset first, then the plain photo URI; "" when the item has neither.
        return newsEvent.photo != null ? newsEvent.photo.getSourceUrlString() : (newsEvent.photoURI == null ? "" : newsEvent.photoURI);
    }

    @Override
    ImageAsset getImageAsset() {
        return newsEvent.photo;
    }

    @Override
    String getContentType() {
        return "NewsEvent";
    }
}
