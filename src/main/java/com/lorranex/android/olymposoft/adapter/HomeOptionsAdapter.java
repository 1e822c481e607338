/*
 * Feeds a RecyclerView with the home menu, where each Home item becomes a row showing its name and
 * an icon chosen from its code. setImageItems maps known codes to drawables and tints every icon
 * with the primary color, reading that color through the application context. Taps on a row go to
 * the listener with the item and its bind-time position. Taps are dropped when no listener was
 * given.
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

public class HomeOptionsAdapter extends RecyclerView.Adapter<HomeOptionsAdapter.ViewHolder> {

    /**
     * May be null; the click handler checks it before every call.
     */
    private final OnListInteractionListener mListener;
    /**
     * Held by reference and never changed here; getItemCount reads its current size.
     */
    private final ArrayList<Home> items;

    public HomeOptionsAdapter(ArrayList<Home> items, OnListInteractionListener listener) {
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

        // Every bind resets both the image and the tint, so a recycled row never keeps the icon of
        // the code it showed before.
        setImageItems(item.getCodigo(), image);

        // A new click listener replaces the old one on each bind and captures this bind's item and
        // position.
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
     * codigo must not be null, because a switch on a null String throws NullPointerException.
     * Matching is exact and case-sensitive: "APP_RES_NOTIF" gives the notifications icon, while
     * "app_res_notif" or any unlisted code falls to the default.
     */
    private void setImageItems(String codigo, ImageView image) {

        switch (codigo) {
            case "APP_RES_AUTOR":
                image.setImageResource(R.drawable.ic_autorizaciones_verde);
                // SRC_IN keeps the drawable's shape and replaces its colors with the tint, so
                // every icon shows in the same primary color whatever its own colors are.
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_AIKON247":

                image.setImageResource(R.drawable.ic_acceso247_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_NOTIF":

                image.setImageResource(R.drawable.ic_notificaciones_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_RESERV":

                image.setImageResource(R.drawable.ic_reservas_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_RECLAMOS":

                image.setImageResource(R.drawable.ic_reclamos_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_COMUN":

                image.setImageResource(R.drawable.ic_comunicados_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_PERFIL":

                image.setImageResource(R.drawable.ic_perfil_verde);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // Uses the same drawable as the default case, so an unknown code looks the same as
            // this entry.
            case "APP_RES_MOVIMIENTOS":

                image.setImageResource(R.drawable.ic_auth_movement);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case "APP_RES_SUGERENCIA":

                image.setImageResource(R.drawable.ic_icono_sugerencias);
                image.setColorFilter(ContextCompat.getColor(OlympoSoftApplication.getAppContext(), R.color.colorPrimary),
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // Covers any code not listed above.
            default:
                image.setImageResource(R.drawable.ic_auth_movement);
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
     * Holds only the root view; the name and image views are looked up again on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
