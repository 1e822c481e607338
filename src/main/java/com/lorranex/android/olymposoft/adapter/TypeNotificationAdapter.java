/*
 * Lists notification types, each with a name, a description and an on/off switch whose starting
 * state comes from a separate list of NotificationSetting records. For each bound row, the
 * settings are scanned for one whose notification number equals the type's numeric id. A recibe of
 * "S" turns the switch on, any other value turns it off, and no match leaves it on. Only after
 * that is the change listener attached, so only user toggles reach OnCheckedChangeListener, with
 * the item, its position and the new state.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.listener.OnCheckedChangeListener;
import com.lorranex.android.olymposoft.model.NotificationSetting;
import com.lorranex.android.olymposoft.model.TypeNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter allow list the type of the notification.
 */
public class TypeNotificationAdapter extends RecyclerView.Adapter<TypeNotificationAdapter.ViewHolder> {
    // Note: This Listener works as a connector between the different components
    // so that the interaction with it is possible
    private final OnCheckedChangeListener mListener;
    private final List<TypeNotification> items;
    /**
     * Not final, because setNotiSettings can replace it; the new list takes effect from the next
     * bind on.
     */
    private ArrayList<NotificationSetting> notiSettings;

    public TypeNotificationAdapter(List<TypeNotification> items, OnCheckedChangeListener listener, ArrayList<NotificationSetting> notiSettings) {
        mListener = listener;
        this.items = items;
        this.notiSettings = notiSettings;
    }

    public ArrayList<NotificationSetting> getNotiSettings() {
        return notiSettings;
    }

    public void setNotiSettings(ArrayList<NotificationSetting> notiSettings) {
        this.notiSettings = notiSettings;
    }

    // Note: This method expands the view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_type_notification, parent, false);
        return new ViewHolder(view);
    }

    // Note: This method prepares the data to be viewed in the viewHolder
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final TypeNotification item = items.get(position);
        ((TextView) holder.mView.findViewById(R.id.nameNotification)).setText("" + item.getDescriTypeNoti());
        ((TextView) holder.mView.findViewById(R.id.idDescripNotification)).setText("" + item.getDescripActionNotification());
        Switch switchItem = holder.mView.findViewById(R.id.switchItems);
        // A reused view still has the listener of the item it showed before.
        switchItem.setOnCheckedChangeListener(null);
        // Default when no setting matches this type, so a type with no stored preference shows as
        // on.
        switchItem.setChecked(true);
        // Every entry is checked and the loop does not stop early, so with duplicate settings for
        // one type the last one decides. Example: settings {3, "N"} with type id "3" gives off,
        // while type id "4" finds nothing and stays on.
        for (int i = 0; i < getNotiSettings().size(); i++){
            // parseInt throws NumberFormatException if the type id is not a plain integer.
            if(getNotiSettings().get(i).getNotificacion() == Integer.parseInt(item.getIdTypeNoti())){
                if(getNotiSettings().get(i).getRecibe().equals("S")){
                    switchItem.setChecked(true);
                }else {
                    switchItem.setChecked(false);
                }
            }
        }
        // Attached after setChecked, so the value set during binding is not reported as a user
        // change.
        switchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.onCheckedChangeListener(item, position, isChecked);
            }
        });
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
