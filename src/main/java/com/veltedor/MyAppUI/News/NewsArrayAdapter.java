/*
 * Feeds the news list. It keeps only events whose category list is empty or shares at least one id
 * with the categories stored by updateCategories, and it builds a row view matching each event's
 * feed type. updateCategories has to be called before updateData receives any categorised event,
 * because filtering reads the stored list. A row is recycled only when the old view already has
 * the class that the event's feed type needs.
 */
package com.veltedor.MyAppUI.News;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veltedor.MyAppAPI.Models.EventCategory;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppUI.R;

import java.util.List;

class NewsArrayAdapter extends ArrayAdapter<NewsEvent> {
    
    private LayoutInflater inflater= null;
    private List<EventCategory>categories;
    /**
     * Used only to reach the host activity for the Twitter and Instagram rows.
     */
    private NewsFragment newsFragment;

    NewsArrayAdapter(Context context, int resource, List<NewsEvent> objects, NewsFragment newsFragment) {
        super(context, resource, objects);

        this.newsFragment = newsFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void updateCategories(List<EventCategory>categories) {
        this.categories = categories;
    }

    //This will update the data with the categories
    void updateData(List<NewsEvent> events)  {
        // The list is cleared first so each call rebuilds it from scratch; a null list leaves it
        // empty.
        clear();
        if (events == null) {
            notifyDataSetChanged();
            return;
        }

        for (NewsEvent news : events) {
            // Events without categories are always kept.
            if (news.categoryIds == null || news.categoryIds.size() == 0) {
                add(news);
                continue;
            }

            // Check to see if category exists
            boolean eventShow = false;
            for (int categoryId : news.categoryIds) {
                // For example, categoryIds [3, 7] against stored ids 5 and 7: 3 matches nothing
                // and 7 matches, so the event is kept; against ids 5 and 9 it is dropped.
                for (EventCategory category : categories) {

                    if (category.id != categoryId) {
                        continue;
                    }

                    eventShow = true;
                    break;
                }

                if (eventShow) {
                    break;
                }
            }

            if (eventShow) {
                add(news);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        NewsEvent event = getItem(position);

        // Any feed type other than the three social ones falls to the default NewsView.
        switch (event.newsFeedType) {
            case Facebook:
                // convertView is reused only when it is already the right subclass; otherwise a
                // new row is inflated, so a recycled row of another feed type is never cast to the
                // wrong class.
                NewsFacebookView facebookView = convertView instanceof NewsFacebookView ? (NewsFacebookView) convertView : (NewsFacebookView) inflater.inflate(R.layout.fragment_news_facebook_view, parent, false);
                facebookView.configCell(getItem(position));
                return facebookView;
            case Twitter:
                NewsTwitterView twitterView = convertView instanceof NewsTwitterView ? (NewsTwitterView) convertView : (NewsTwitterView) inflater.inflate(R.layout.fragment_news_twitter_view, parent, false);
                twitterView.configCell(getItem(position), newsFragment.getActivity());
                return twitterView;
            case Instagram:
                NewsInstagramView instagramView = convertView instanceof NewsInstagramView ? (NewsInstagramView) convertView : (NewsInstagramView) inflater.inflate(R.layout.fragment_news_instagram_view, parent, false);
                instagramView.configCell(getItem(position), newsFragment.getActivity());
                return instagramView;
            default:
                NewsView newsView = convertView instanceof NewsView ? (NewsView) convertView : (NewsView) inflater.inflate(R.layout.fragment_news_news_view, parent, false);
                newsView.configCell(getItem(position));
                return newsView;
        }
    }
}
