/*
 * Shows each reservation as a row from item_reservation, filling in the facility name, date,
 * reserved hours, state and an icon. Binding attaches two click handlers to each row, and both
 * report to the same OnListInteractionListener: a tap on the row calls onListInteraction and a tap
 * on the delete button calls onListInteractionDelete. Before either call, the item's forDelete
 * flag is set, false for the row and true for the button, so the listener can also tell the two
 * apart from the item itself.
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
import com.lorranex.android.olymposoft.model.Reservation;

import java.util.List;

/**
 * This class is the adapter of the reservation list
 */
public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ViewHolder> {
    // Note: This Listener works as a connector between the different components
    // so that the interaction with it is possible
    private final OnListInteractionListener mListener;
    /**
     * The list is kept as passed in and is not copied here; getItemCount and binding read it
     * directly.
     */
    private final List<Reservation> items;

    public ReservationAdapter(List<Reservation> items, OnListInteractionListener listener) {
        mListener = listener;
        this.items = items;
    }

    // Note: This method expands the view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reservation, parent, false);
        return new ViewHolder(view);
    }

    // Note: This method prepares the data to be viewed in the viewHolder
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Final so both click handlers below capture this exact reservation and position.
        final Reservation item = items.get(position);
        ((TextView) holder.mView.findViewById(R.id.reservationType)).setText("" + item.getNameInstalation());
        ((TextView) holder.mView.findViewById(R.id.reservationDate)).setText("Fecha: " + item.getReservatioDate());
        ((TextView) holder.mView.findViewById(R.id.reservationDuration)).setText("Tiempo reservado: "+ item.getReservationDurat() + " hs");
        ((TextView) holder.mView.findViewById(R.id.reservationState)).setText("Estado: "+ item.getNameState());
        ((ImageView) holder.mView.findViewById(R.id.image)).setImageDrawable(item.getIcon(position));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a row tap does nothing and the flag is left unchanged.
                if (null != mListener) {
                    item.setForDelete(false);
                    mListener.onListInteraction(item,position);//When the item is clicked, this call connects to the Interface so you can see what was clicked
                }
            }
        });
        holder.mView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setForDelete(true);
                mListener.onListInteractionDelete(item,position);//When the trash icon is clicked, this call connects to the Interface so you can see what was clicked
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
