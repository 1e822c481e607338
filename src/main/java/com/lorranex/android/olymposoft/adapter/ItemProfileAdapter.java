/*
 * Shows the profile menu options as rows with a name and an icon, using the same menu_item layout
 * as the home menu. setImageItems turns an option code into an index and then turns the index into
 * a drawable, tinted with the primary color. Taps reach the listener with the item and its
 * bind-time position when a listener exists.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.application.OlympoSoftApplication;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Home;

import java.util.ArrayList;

public class ItemProfileAdapter extends RecyclerView.Adapter<ItemProfileAdapter.ViewHolder> {

    /**
     * May be null; the click handler checks it before each call.
     */
    private final OnListInteractionListener mListener;
    private final ArrayList<Home> items;

    public ItemProfileAdapter(ArrayList<Home> items, OnListInteractionListener listener) {
        mListener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Home item = items.get(position);

        TextView name = holder.mView.findViewById(R.id.name);

        name.setText(item.getNombre());

        ImageView image = holder.mView.findViewById(R.id.image);

        // Resetting the icon on every bind keeps a recycled row from showing a previous option's
        // icon.
        setImageItems(item.getCodigo(), image);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListInteraction(item, position);
                }
            }
        });

    }

    /**
     * Works in two steps: the first switch maps a code to 0..3 and leaves -1 for any other code,
     * and the second picks the drawable from that index. For example, "APP_PIN" gives 3 and the
     * pin icon, while an unlisted code keeps -1 and gets the placeholder image. A null codigo
     * throws NullPointerException at the first switch.
     */
    private void setImageItems(String codigo, ImageView image) {
        // -1 marks an unknown code; it matches no case below and so selects the default.
        int position = -1;
        switch (codigo) {
            case "APP_RES_LOGOUT":
                position = 0;
                break;
            case "APP_RES_CAMB_PASS":
                position = 1;
                break;
            case "APP_RES_AJUS_NOTIF":
                position = 2;
                break;
            case "APP_PIN":
                position = 3;
                break;
        }
        switch (position) {
            case 0:
                image.setImageResource(R.drawable.ic_exit_to_app_24dp);
                // SRC_IN recolors the drawable's visible pixels with the tint, so every icon, the
                // placeholder included, shows in the primary color.
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case 1:
                image.setImageResource(R.drawable.ic_key_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case 2:
                image.setImageResource(R.drawable.ic_notificaciones_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case 3:
                image.setImageResource(R.drawable.pin_res);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // Reached only when position is still -1.
            default:
                image.setImageResource(R.drawable.notimage);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds only the root view; the name and image views are looked up on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;

        }

    }
}
