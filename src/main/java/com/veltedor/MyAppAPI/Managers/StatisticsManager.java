/*
 * Reports app analytics two ways: string-named events go to Flurry through FlurryAgent, and typed
 * ActionType events go to StatisticsService. Flurry events are dropped until the listener set up
 * by initializeStatistics reports a started session, so that method must run first. The enums give
 * each category an explicit integer code from getValue. ContentType and ShareToType also map loose
 * strings onto their members, falling back to Unknown.
 */
package com.veltedor.MyAppAPI.Managers;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.veltedor.MyAppAPI.R;
import com.veltedor.MyAppAPI.Services.StatisticsService;
import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.util.HashMap;
import java.util.Map;

public class StatisticsManager {
    /**
     * getValue returns the declared code, not the ordinal: Login gives 1, while its ordinal is 0.
     */
    public enum ActionType {
        Login(1),
        ViewSelected(2),
        AlbumViewed(3),
        ContentShared(4),
        OrgInfoRequested(5),
        MoreInfoSelected(6),
        SponsorViewed(7),
        SponsorLinkViewed(8),
        MemberCommunication(9),
        ContactCommunication(10);

        private int _value;

        ActionType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    public enum DeviceType {
        iOS(1),
        Android(2);

        private int _value;
        DeviceType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    public enum LoginType {
        Email(1),
        Facebook(2),
        Automatic(3);

        private int _value;
        LoginType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    public enum ViewType {
        News(1),
        Events(2),
        Photos(3),
        Contacts(4),
        More(5),
        NotificationList(6);

        private int _value;
        ViewType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    /**
     * Unknown, code 0, is the fallback returned by ContentTypeFromString.
     */
    public enum ContentType {
        Unknown(0),
        News(1),
        Event(2),
        Photo(3),
        Facebook(4),
        Twitter(5),
        Instagram(6);

        private int _value;
        ContentType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }

        /**
         * Matches whole strings, ignoring case. "NewsEvent" gives News but "news" gives Unknown,
         * and both "photo" and "imageasset" give Photo; a null argument throws
         * NullPointerException.
         */
        public static ContentType ContentTypeFromString(String contentTypeString) {
            if (contentTypeString.equalsIgnoreCase("newsevent")) {
                return News;
            }
            if (contentTypeString.equalsIgnoreCase("event")) {
                return Event;
            }
            if (contentTypeString.equalsIgnoreCase("photo")) {
                return Photo;
            }
            if (contentTypeString.equalsIgnoreCase("imageasset")) {
                return Photo;
            }
            if (contentTypeString.equalsIgnoreCase("facebook")) {
                return Facebook;
            }
            if (contentTypeString.equalsIgnoreCase("twitter")) {
                return Twitter;
            }
            if (contentTypeString.equalsIgnoreCase("instagram")) {
                return Instagram;
            }
            return Unknown;
        }
    }
    public enum ShareToType {
        Unknown(0),
        Email(1),
        Sms(2),
        PhotoLibrary(3),
        Twitter(4),
        Facebook(5);

        private int _value;
        ShareToType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }

        public static ShareToType ShareToTypeFromString(String shareToTypeString) {
            // Matching is by substring on the lowercased string, and the checks run in order, so
            // the first hit wins. For example, "com.google.android.gm" contains "android.gm" and
            // gives Email, and a string with both "photo" and "message" gives Sms.
            String searchString = shareToTypeString.toLowerCase();
            if (searchString.contains("email") || searchString.contains("android.gm")) {
                return Email;
            }
            if (searchString.contains("message") || searchString.contains("mms")) {
                return Sms;
            }
            if (searchString.contains("photo")) {
                return PhotoLibrary;
            }
            if (searchString.contains("facebook")) {
                return Facebook;
            }
            if (searchString.contains("twitter")) {
                return Twitter;
            }
            return Unknown;
        }
    }
    public enum MoreInfoType {
        OrgInfo(1),
        Profile(2),
        Settings(3),
        Sponsor(4),
        Location(5),
        Link(6);

        private int _value;
        MoreInfoType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    public enum OrgInfoType {
        WelcomeScreen(1),
        Website(2),
        Directions(3),
        Phone(4);

        private int _value;
        OrgInfoType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }
    public enum ContactType {
        Phone(1),
        Email(2),
        Website(3);

        private int _value;
        ContactType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /////////////
    // Flurry
    /////////////
    private static boolean isSessionStarted = false;
    /**
     * isSessionStarted is private and set only here, and only to true, so once Flurry starts a
     * session, later logEvent calls are sent.
     */
    private static FlurryAgentListener flurryAgentListener = new FlurryAgentListener() {
        @Override
        public void onSessionStarted() {
            isSessionStarted = true;
            FlurryAgent.logEvent("Started Application");
        }
    };

    public static void initializeStatistics(AppContext context) {
        // Registers the session listener and uncaught-exception capture, and reads the Flurry key
        // from string resources.
        new FlurryAgent.Builder().withLogEnabled(false).withCaptureUncaughtExceptions(true).withLogEnabled(false).withListener(flurryAgentListener).build(context, AppContext.getResourceString(R.string.flurry_api_key));
    }
    public static void logEvent(String eventName, String... eventParams) {
        // Events before the session starts are discarded, not queued.
        if (isSessionStarted == false) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Every Flurry event carries the organization id; a caller pair with the key
        // OrganizationId overwrites it.
        params.put("OrganizationId", String.valueOf(LocalCacheManager.getOrganizationId()));

        // eventParams are key/value pairs; a trailing unpaired key is ignored
        for (int i = 0; i < (eventParams.length - 1); i += 2) {
            // With ("Screen", "News", "Extra") the length is 3, so the loop runs only for i = 0
            // and stores Screen=News; i = 2 fails 2 < 2.
            params.put(eventParams[i], eventParams[i + 1]);
        }
        FlurryAgent.logEvent(eventName, params);
    }
    /**
     * Package-private, so only classes in this package can set the Flurry user id.
     */
    static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }


    public static void logEvent(ActionType actionType) {
        // A metaInt of -1 stands in when the action has no numeric detail.
        logEvent(actionType, -1);
    }
    public static void logEvent(ActionType actionType, int metaInt, String... metaStrings) {
        // Not gated by isSessionStarted; these events go to the service whether or not Flurry has
        // started.
        StatisticsService.logEvent(actionType, metaInt, metaStrings);
    }
}
