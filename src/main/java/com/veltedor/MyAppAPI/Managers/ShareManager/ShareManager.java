/*
 * Public entry points for sharing: each method wraps one model in the matching ShareableContent
 * subclass and passes it to ShareChooser.share, which shows the channel dialog. The context builds
 * that dialog and is later cast to Activity by ShareableContent, so callers must pass an Activity.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;

import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.NewsEvent;

public class ShareManager {

    public static void shareNewsEvent(Context context, NewsEvent newsEvent) {
        ShareChooser.share(new ShareableContentNewsEvent(context, newsEvent));
    }

    public static void shareEvent(Context context, Event event) {
        ShareChooser.share(new ShareableContentEvent(context, event));
    }

    /**
     * The Facebook, Twitter and Instagram variants still open the full chooser; only the content
     * object differs.
     */
    public static void shareFacebook(Context context, NewsEvent newsEvent) {
        ShareChooser.share(new ShareableContentFacebook(context, newsEvent));
    }

    public static void shareTwitter(Context context, NewsEvent newsEvent) {
        ShareChooser.share(new ShareableContentTwitter(context, newsEvent));
    }

    public static void shareInstagram(Context context, NewsEvent newsEvent) {
        ShareChooser.share(new ShareableContentInstagram(context, newsEvent));
    }

    public static void shareImageAsset(Context context, ImageAsset asset) {
        ShareChooser.share(new ShareableContentImageAsset(context, asset));
    }
}
