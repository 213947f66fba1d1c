/*
 * Shows the news tab: a paged feed list with pull-to-refresh, loading of further pages while
 * scrolling, a notification bell in the options menu, and detail or notification screens stacked
 * over the list. onCreateView builds an empty adapter and calls loadFirstPageNewsEvents, which
 * fetches the member, then the first feed page. The scroll listener calls loadNextPageNewsEvents,
 * and both load paths end in handleLoadedNewsEvents. The isNextPageLoading flag is shared by all
 * three and stops the scroll listener from starting an overlapping request. goToNotificationsList,
 * set by showNotificationsList, is acted on only when updateNotifications next gets a result.
 */
package com.veltedor.MyAppUI.News;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Managers.NewsEventsManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Models.Notification;
import com.veltedor.MyAppAPI.Services.PushNotificationService;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppUI.Events.EventDetailFragment;
import com.veltedor.MyAppUI.MainTabBar.TabBarFragment;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.HelpOverlayUtilities;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

public class NewsFragment extends TabBarFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView messageTextView;
    private ListView newsListView;

    private NewsArrayAdapter adapter;
    /**
     * True from the start of a feed load until its result is handled or the member lookup fails;
     * while it is set, scrolling never starts another page request.
     */
    private boolean isNextPageLoading = false;

    /**
     * A pending request to open the notifications list; updateNotifications clears it and
     * navigates once fresh notifications have arrived.
     */
    private Boolean goToNotificationsList = false;
    private MenuItem notificationItem;
    /**
     * Stays null until the first successful notification fetch, and onOptionsItemSelected ignores
     * taps until then.
     */
    private List<Notification> notifications;
    private List<EventCategory> memberCategories;

    /**
     * -1 can never equal a real count or position, so the first onScroll after a reset always runs
     * the next-page check.
     */
    private int previousListItemCount = -1;
    private int previousFirstVisibleItem = -1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        // Without this, onCreateOptionsMenu is not called, so the bell item never exists and
        // updateNotifications does nothing.
        setHasOptionsMenu(true);

        messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        newsListView = (ListView) view.findViewById(R.id.newsListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // A refresh reloads from the first page and refreshes the bell; the spinner is stopped in
        // the load callbacks, not here.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPageNewsEvents();
                updateNotifications();
            }
        });

        adapter = new NewsArrayAdapter(getContext(), 0, new ArrayList<NewsEvent>(), this);
        newsListView.setAdapter(adapter);

        newsListView.setOnItemClickListener(itemClickListener);
        newsListView.setOnScrollListener(scrollListener);

        // This placeholder stays visible until handleLoadedNewsEvents either hides it or replaces
        // it with the no-news text.
        messageTextView.setText(getResources().getString(R.string.loading_news));

        loadFirstPageNewsEvents();
        return view;
    }

    /**
     * Returns true only when a fragment tagged "detailFragment" (the tag the item click listener
     * uses) was found and popped; false leaves the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();

        // requireNonNull throws if the fragment is no longer attached to an activity.
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("detailFragment") == null)
            return false;

        fragmentManager.popBackStack();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only this fragment's notification item appears in it.
        menu.clear();
        inflater.inflate(R.menu.notifications, menu);
        notificationItem = menu.findItem(R.id.menu_notifications_item);
        super.onCreateOptionsMenu(menu, inflater);

        // The bell is first refreshed here rather than in onCreateView, because
        // updateNotifications returns early until notificationItem exists.
        updateNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection opens the notification list, but only after notifications have loaded
        // at least once; the selection is logged in both the string form and the enum form.
        if (notifications == null) return true;
        StatisticsManager.logEvent("View Selected", "View", "Notification List");
        StatisticsManager.logEvent(StatisticsManager.ActionType.ViewSelected,
                StatisticsManager.ViewType.NotificationList.getValue());
        navigateToNotificationsList();
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Resets the scroll sentinels so the scroll check runs against the reloaded list. The member
     * is fetched before the feed because the adapter needs the member's categories. If the member
     * lookup fails, the loading flag and spinner are cleared and the current list stays as it is.
     */
    private void loadFirstPageNewsEvents() {
        isNextPageLoading = true;
        previousListItemCount = -1;
        previousFirstVisibleItem = -1;
        MembersManager.getMember(null, new ApiServiceCallback<Member>() {
            @Override
            public void result(Member data, ApiServiceErrorInfo errorInfo) {
                if (errorInfo != null || data == null || data.memberInfo == null || data.memberInfo.categories == null) {
                    isNextPageLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                memberCategories = data.memberInfo.categories;
                adapter.updateCategories(memberCategories);
                // The first page is requested with 0, whereas the scroll path passes -1.
                NewsEventsManager.getFeed(0, null, new ApiServiceCollectionCallback<NewsEvent>() {
                    @Override
                    public void result(List<NewsEvent> results, ApiServiceErrorInfo errorInfo) {
                        // The results are handled before the help overlay is queued so the overlay
                        // can target the first rendered row.
                        handleLoadedNewsEvents(results, errorInfo);
                        showHelpOverlay();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void loadNextPageNewsEvents() {
        isNextPageLoading = true;
        NewsEventsManager.getFeed(-1, null, new ApiServiceCollectionCallback<NewsEvent>() {
            @Override
            public void result(List<NewsEvent> results, ApiServiceErrorInfo errorInfo) {
                // A later page that fails keeps the pages already shown.
                if (errorInfo != null) {
                    isNextPageLoading = false;
                    return;
                }
                handleLoadedNewsEvents(results, errorInfo);
            }
        });
    }

    /**
     * Used by both load paths. It clears the loading flag and hands the results to the adapter,
     * then shows the list only when there was no error and the adapter holds at least one item.
     * For example, a successful first page with no items shows the no-news message instead of an
     * empty list.
     */
    private void handleLoadedNewsEvents(List<NewsEvent> results,
                                      ApiServiceErrorInfo errorInfo) {
        isNextPageLoading = false;
        adapter.updateData(results);
        if (errorInfo == null && adapter.getCount() != 0) {
            messageTextView.setVisibility(View.INVISIBLE);
            newsListView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setText(getResources().getString(R.string.no_news_items));
            messageTextView.setVisibility(View.VISIBLE);
            newsListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until the menu item exists. A failed fetch leaves the current notifications and
     * bell icon as they were. If no navigation is pending, the icon reflects how many fetched
     * notifications are newer than the last viewed date: with three notifications, one of them
     * newer, the count is 1 and the starred bell is shown.
     */
    private void updateNotifications() {
        if (notificationItem == null) return;
        PushNotificationService.getRecentNotifications(10, false, new ApiServiceCollectionCallback<Notification>() {
            @Override
            public void result(List<Notification> results, ApiServiceErrorInfo errorInfo) {
                if (errorInfo != null) return;
                notifications = results;
                if (goToNotificationsList) {
                    goToNotificationsList = false;
                    notificationItem.setIcon(R.drawable.bell);
                    navigateToNotificationsList();
                } else {
                    final Date previousDate = LocalCacheManager.getNotificationViewedDate();
                    int unviewedCount = CollectionUtilities.count(notifications, new CollectionUtilities.Predicate<Notification>() {
                        @Override
                        public boolean evaluate(Notification object) {
                            return object.date.after(previousDate);
                        }
                    });

                    notificationItem.setIcon(unviewedCount == 0 ? R.drawable.bell : R.drawable.bell_with_star);
                }
            }
        });
    }

    /**
     * The overlay is posted to the handler so it runs after the current message, by which time the
     * list has had a chance to lay out its rows. The activity may be gone by then, hence the null
     * check. The string id identifies this sequence to the showcase library.
     */
    private void showHelpOverlay() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "NewsFragment");
                sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, activity.findViewById(R.id.navigation_news), String.format(getString(R.string.overlay_text_news_tab), AppContext.organizationType)));
                sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, activity.findViewById(R.id.navigation_events), getString(R.string.overlay_text_events_tab)));
                sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, activity.findViewById(R.id.navigation_photos), String.format(getString(R.string.overlay_text_photos_tab), AppContext.organizationType)));
                sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, activity.findViewById(R.id.navigation_contacts), String.format(getString(R.string.overlay_text_contacts_tab), AppContext.organizationType)));
                sequence.addSequenceItem(HelpOverlayUtilities.createCircleHelpOverlay(activity, activity.findViewById(R.id.navigation_more), String.format(getString(R.string.overlay_text_more_tab), AppContext.organizationType)));

                // The row tip is added only when a row has been rendered; getChildAt(0) is the
                // first visible row.
                if (newsListView.getChildCount() > 0) {
                    sequence.addSequenceItem(HelpOverlayUtilities.createRectangleHelpOverlay(activity, newsListView.getChildAt(0).findViewById(R.id.mainText), getString(R.string.overlay_text_tap_to_open_details)));
                }

                sequence.start();
            }
        });
    }

    /**
     * Only sets the flag; the list opens when updateNotifications next gets a result, for example
     * on menu creation or pull-to-refresh.
     */
    public void showNotificationsList() {
        goToNotificationsList = true;
    }

    /**
     * The fetched list is handed to the new fragment, and the notifications are marked viewed so
     * later unviewed counts compare against the new date. The screen is added on top of the feed
     * with a back-stack entry so that Back removes it.
     */
    private void navigateToNotificationsList() {
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.notifications = notifications;
        LocalCacheManager.setNotificationsViewed();
        notificationItem.setIcon(R.drawable.bell);
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_left,
                        R.anim.slide_out_right,
                        R.anim.slide_in_right,
                        R.anim.slide_out_left)
                .add(R.id.news_fragment_container, fragment, fragment.toString())
                .addToBackStack(fragment.toString())
                .commit();
    }

    /**
     * Chooses the action by row view class. Facebook and Instagram rows open a URL built from
     * socialMediaId. Twitter rows open sourceURI only when it is present. NewsView rows open a
     * news detail for News items and an event detail for every other type, with the event built
     * from the news item.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view instanceof NewsFacebookView) {
                NewsEvent newsEvent = ((NewsFacebookView)view).newsEvent;
                LauncherUtilities.openUrl(getActivity(), Uri.parse("http://www.facebook.com/" + newsEvent.socialMediaId));
            }

            if (view instanceof NewsTwitterView) {
                NewsEvent newsEvent = ((NewsTwitterView)view).newsEvent;
                if (newsEvent.sourceURI != null) {
                    LauncherUtilities.openUrl(getActivity(), Uri.parse(newsEvent.sourceURI));
                }
            }

            if (view instanceof NewsInstagramView) {
                NewsEvent newsEvent = ((NewsInstagramView)view).newsEvent;
                LauncherUtilities.openUrl(getActivity(), Uri.parse("http://instagram.com/p/" + newsEvent.socialMediaId + "/"));
            }

            Fragment fragment = null;
            if (view instanceof NewsView) {
                NewsEvent newsEvent = ((NewsView)view).newsEvent;
                if (newsEvent.newsFeedType == NewsEvent.NewsEventType.News) {
                    fragment = new NewsDetailFragment();
                    ((NewsDetailFragment)fragment).newsEvent = newsEvent;
                } else {
                    fragment = new EventDetailFragment();
                    ((EventDetailFragment)fragment).event = new Event(newsEvent);
                }
            }

            // The fragment stays null for rows that are not NewsView, so only those rows push a
            // detail screen.
            if (fragment == null) return;
            // The "detailFragment" tag given here is what onBackPressed looks for.
            getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_left,
                        R.anim.slide_out_right,
                        R.anim.slide_in_right,
                        R.anim.slide_out_left)
                .add(R.id.news_fragment_container, fragment, "detailFragment")
                .addToBackStack(fragment.toString())
                .commit();
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {  }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // onScroll fires repeatedly for the same position; when neither the first visible row
            // nor the total count has changed, the check is skipped.
            Boolean doNothing = previousListItemCount == totalItemCount &&
                    previousFirstVisibleItem == firstVisibleItem;

            if (doNothing) {
                return;
            }

            previousFirstVisibleItem = firstVisibleItem;
            previousListItemCount = totalItemCount;

            // Example: with first row 10 and 8 rows visible, lastInScreen is 19; with 20 items, 19
            // > 17 and 20 >= 19 hold, so the next page loads. The second condition requires the
            // total to be at least lastInScreen.
            int lastInScreen = firstVisibleItem + visibleItemCount + 1;
            if(!isNextPageLoading && (lastInScreen > totalItemCount-3) && (totalItemCount >= (lastInScreen))){
                loadNextPageNewsEvents();
            }
        }
    };
}
