package com.veltedor.MyAppAPI;

import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Constants shared by the API layer, and the URLs of the backend routes.
 */
public class ApiConstants {

    /**
     * The date format on the wire. Keys ending in "UTC" (and "CreatedOn") hold UTC times; the
     * others hold local times.
     */
    public static String DATE_AND_TIME_STRING = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The base URLs of the backend. The environment ("Production", "Staging", "Test" or
     * "MacDebug") is stored in LocalCacheManager; each one's base URL is a string resource.
     */
    public static class Services {

        public static String getApiEnvironment() {
            return LocalCacheManager.getApiEnvironment();
        }

        public static void setApiEnvironment(String environment) {
            LocalCacheManager.setApiEnvironment(environment);
        }

        /**
         * The base URL of the current environment, ending in "/api" with no trailing slash. An
         * unknown environment name gives the Production URL.
         */
        public static String baseUrl() {
            String environment = getApiEnvironment();
            int resId = R.string.api_base_url_production;
            if ("MacDebug".equals(environment)) {
                resId = R.string.api_base_url_macdebug;
            } else if ("Test".equals(environment)) {
                resId = R.string.api_base_url_test;
            } else if ("Staging".equals(environment)) {
                resId = R.string.api_base_url_staging;
            }
            return AppContext.getResourceString(resId);
        }

        /**
         * The URL of the organization stored in LocalCacheManager.
         */
        public static String organizationUrl() {
            return baseUrl() + "/organizations/" + LocalCacheManager.getOrganizationId();
        }

        /**
         * The URL of the member stored in LocalCacheManager.
         */
        public static String memberUrl() {
            return baseUrl() + "/members/" + LocalCacheManager.getMemberId();
        }

        /**
         * Sized copies are requested as imagesUrl() + "/{assetId}/{width}/{height}/file".
         */
        public static String imagesUrl() {
            return baseUrl() + "/images";
        }

        /**
         * An authorized GET of this URL answers {"Token": upload URL for fileName}.
         */
        public static String getSasTokenUrl(String fileName) {
            return baseUrl() + "/storage/uploadurl?fileName=" + encode(fileName);
        }

        /**
         * URL-encodes a query value as UTF-8.
         */
        public static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }
    }
}
