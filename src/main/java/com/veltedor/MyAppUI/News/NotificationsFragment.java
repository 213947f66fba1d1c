/*
 * Shows a list of notifications that the caller supplies through a public field before the view is
 * created; each onCreateView builds a new adapter and fills it from that field.
 */
package com.veltedor.MyAppUI.News;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.veltedor.MyAppAPI.Models.Notification;
import com.veltedor.MyAppUI.R;

import java.util.List;

public class NotificationsFragment extends Fragment {

    /**
     * Set by NewsFragment just before it commits the transaction that adds this fragment; it is
     * read only in onCreateView.
     */
    public List<Notification> notifications;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final NotificationsFragmentAdapter adapter
                = new NotificationsFragmentAdapter(getContext(), 0);
        listView.setAdapter(adapter);
        adapter.updateData(notifications);

        return view;
    }
}
