// Stand-in for Twitter Kit's auth client (com.twitter.sdk.android.core.identity.TwitterAuthClient),
// which no package registry serves. The app only forwards activity results to it; with no Twitter
// sign-in ever started, there is never a result of its own to handle.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {

    /**
     * Twitter Kit finishes a pending sign-in here; the stand-in has none, so it ignores every
     * result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
