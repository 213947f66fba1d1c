package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.NewsEvent;

/**
 * Shares an Instagram post from the feed as a tweet is shared: its caption, a link to it
 * (sourceURI), its picture and the sharer footer. Only the content type differs.
 */
class ShareableContentInstagram extends ShareableContentTwitter {

    ShareableContentInstagram(Context context, NewsEvent newsEvent) {
        super(context, newsEvent);
    }

    @Override
    String getContentType() {
        return "Instagram";
    }
}
