/*
 * Turns notifications into list rows that show the message and how long ago it was sent.
 * updateData swaps the whole contents. getView reuses a recycled row when the list passes one in,
 * recolours it from the current theme, then fills in the item at that position.
 */
package com.veltedor.MyAppUI.News;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Notification;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.R;

import java.util.List;

/**
 * Rows of the notifications list: the message and how long ago it was sent.
 */
class NotificationsFragmentAdapter extends ArrayAdapter<Notification> {

    NotificationsFragmentAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    /**
     * Replaces the whole contents; null empties the list.
     */
    void updateData(List<Notification> notifications) {
        // Clearing first makes each call a full replacement, so reloading the same list never
        // leaves duplicate rows.
        clear();
        if (notifications != null)
            addAll(notifications);
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflated without attaching, because the ListView adds the returned row itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.fragment_notifications_item, parent, false);
        TextView messageTextView = (TextView)row.findViewById(R.id.messageTextView);
        TextView timePostedTextView = (TextView)row.findViewById(R.id.timePostedTextView);

        // Colours are set on every bind, not once at inflate, so recycled rows pick up the theme
        // current at that moment.
        ApplicationTheme theme = ThemeManager.currentTheme;
        messageTextView.setTextColor(theme.darkTextColor);
        timePostedTextView.setTextColor(theme.mediumTextColor);

        Notification notification = getItem(position);
        messageTextView.setText(notification.message);
        // The relative time is worked out when the row is bound and stays fixed until the row is
        // bound again.
        timePostedTextView.setText(DateAgo.timeAgoSimple(notification.date));
        return row;
    }
}
