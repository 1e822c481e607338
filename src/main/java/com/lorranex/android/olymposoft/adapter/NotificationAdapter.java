/*
 * Shows notifications as rows with a title, a time-and-date line and an icon. The title is the
 * notification's own, except for type "L", where it is built from the fifth semicolon-separated
 * field of the detail text through getName. The icon comes from the item for the row's position.
 * Taps go to the listener when one exists.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Notification;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private final OnListInteractionListener mListener;
    private final List<Notification> items;

    public NotificationAdapter(List<Notification> items, OnListInteractionListener listener) {
        this.mListener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Notification item = items.get(position);

        TextView title = holder.mView.findViewById(R.id.title);
        TextView date = holder.mView.findViewById(R.id.date);

        // The null type is handled first because a switch on a null String throws
        // NullPointerException.
        if (item.getNotType() == null) {
            title.setText(item.getTitle());
        } else {
            // Every listed type except "L" sets the same title as the default branch.
            switch (item.getNotType()) {
                case "RA":
                    title.setText(item.getTitle());
                    break;
                case "I":
                    title.setText(item.getTitle());
                    break;
                case "RR":
                    title.setText(item.getTitle());
                    break;
                case "RE":
                    title.setText(item.getTitle());
                    break;
                case "E":
                    title.setText(item.getTitle());
                    break;
                case "RN":
                    title.setText(item.getTitle());
                    break;
                case "L":
                    // For example, a detail of "a;b;c;d;e" gives the prefix followed by "e"; with
                    // fewer than five fields the name is empty and only the prefix shows.
                    title.setText("Autorización de ingreso de " + getName(item.getDetail()));
                    break;
                default:
                    title.setText(item.getTitle());
                    break;
            }
        }

        date.setText(item.getHora() + " - " + item.getFormatedDate());

        ImageView image = holder.mView.findViewById(R.id.image);
        // The icon is requested from the item with the row's position.
        image.setImageDrawable(item.getIcon(position));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListInteraction(item, position);
                }
            }
        });

    }

    /**
     * Splits on ";" and returns the field at index 4, or an empty string when there are fewer than
     * five fields; the index error is caught and ignored. split drops trailing empty fields, so
     * "a;b;c;d;" also gives an empty name. A null text throws at split, which is outside the try.
     */
    private String getName(String text) {
        String[] splited = text.split(";");
        String name = "";

        try {
            name = splited[4];
        } catch (Exception e) {

        }

        return name;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
