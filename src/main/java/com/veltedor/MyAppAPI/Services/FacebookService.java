/*
 * Wraps two Facebook SDK tasks. One reads the signed-in user's profile fields through a Graph me
 * request. The other shows a share dialog whose outcome comes back through a static callback.
 * Sharing keeps one static CallbackManager, created on the first share and reused, and holds the
 * activity only to show an error dialog on it; each outcome clears that reference. The host
 * activity must pass its onActivityResult calls to this class, or the share result never reaches
 * the callback.
 */
package com.veltedor.MyAppAPI.Services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONObject;

public class FacebookService {

    /**
     * Created lazily by the first share. Until then, onActivityResult ignores results.
     */
    private static CallbackManager callbackManager;
    /**
     * Held between showing the dialog and its outcome so that an error can be shown on it. It is
     * cleared on success, cancel, error or a failed show.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity;

    public interface FacebookServiceCallback {
        void onCompleted(String email, String firstName, String lastName, String profilePhotoUrl, FacebookRequestError error);
    }

    /**
     * Runs asynchronously. When the call fails, the callback gets empty strings together with the
     * request error.
     */
    public static void getUserInfo(AccessToken accessToken, final FacebookServiceCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // optString gives an empty string for fields the user did not grant, such as
                // email. A failed request has no object; its fields are then all empty.
                if (object == null) object = new JSONObject();
                String email = object.optString("email");
                String firstName = object.optString("first_name");
                String lastName = object.optString("last_name");
                String profilePhotoUrl = object.optString("picture");
                callback.onCompleted(email, firstName, lastName, profilePhotoUrl, response.getError());
            }
        });
        Bundle parameters = new Bundle();
        // Only these fields are requested; picture.type(large) asks for the large profile image.
        parameters.putString("fields", "id, email, first_name, last_name, picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void shareContent(Activity activity, ShareContent shareContent) {
        currentActivity = activity;
        ShareDialog shareDialog = new ShareDialog(activity);
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        shareDialog.registerCallback(callbackManager, facebookCallback);

        try {
            shareDialog.show(shareContent);
        } catch (Exception e) {
            // Exceptions thrown by show itself are displayed here directly, and the activity
            // reference is then dropped.
            new AlertDialog.Builder(currentActivity)
                    .setMessage("Facebook error: " + e.getLocalizedMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            currentActivity = null;
        }
    }

    private static FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            currentActivity = null;
        }

        @Override
        public void onCancel() {
            currentActivity = null;
        }

        @Override
        public void onError(FacebookException error) {
            // A null activity means the outcome was already handled, so no dialog is shown.
            if (currentActivity == null) {
                return;
            }

            new AlertDialog.Builder(currentActivity)
                    .setMessage("Facebook error: " + error.getLocalizedMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            currentActivity = null;
        }
    };

    /**
     * Must be forwarded from the host activity's onActivityResult for share outcomes to reach
     * facebookCallback.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager == null) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
