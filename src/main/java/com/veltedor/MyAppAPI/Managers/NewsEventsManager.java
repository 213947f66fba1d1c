package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Services.OrganizationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed, loaded page by page into one static list.
 */
public class NewsEventsManager {

    static final int PAGE_SIZE = 10;

    /**
     * Every item loaded so far, newest first, without duplicates.
     */
    private static List<NewsEvent> list = new ArrayList<>();

    /**
     * The number of pages loaded into list.
     */
    private static int pagesLoaded = 0;

    /**
     * Loads a page of the feed. Page 0 starts over; -1 loads the page after the last one loaded;
     * any other page is loaded and added. Every result is a copy of the whole list loaded so far.
     * On an error fromWeb still gets called, with the list held so far and the error.
     *
     * @param page The page to load, or -1 for the next one.
     * @param fromCache If non-null, gets the list held so far at once.
     * @param fromWeb If non-null, gets the list once the page has loaded.
     */
    public static void getFeed(int page, ApiServiceCollectionCallback<NewsEvent> fromCache, final ApiServiceCollectionCallback<NewsEvent> fromWeb) {
        if (fromCache != null) {
            fromCache.result(new ArrayList<>(list), null);
        }
        if (fromWeb == null) {
            return;
        }

        final int requested = page < 0 ? pagesLoaded : page;
        OrganizationService.getNewsFeed(requested, PAGE_SIZE, new ApiServiceCollectionCallback<NewsEvent>() {
            @Override
            public void result(List<NewsEvent> items, ApiServiceErrorInfo errorInfo) {
                if (errorInfo != null || items == null) {
                    fromWeb.result(new ArrayList<>(list), errorInfo);
                    return;
                }
                if (requested == 0) {
                    list = new ArrayList<>();
                }
                // Items posted since the previous page shift the pages, so repeats are skipped
                // (NewsEvent equality is by id).
                for (NewsEvent item : items) {
                    if (!list.contains(item)) list.add(item);
                }
                pagesLoaded = requested + 1;
                fromWeb.result(new ArrayList<>(list), null);
            }
        });
    }
}
