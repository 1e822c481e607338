/*
 * Binds a list of Auth entries into RecyclerView rows inflated from item_auth, showing the
 * person's name, the date with a shortened time, the reason, the token and an icon chosen by
 * position. Each row sends taps to the OnListInteractionListener. A plain tap and the delete
 * button both call onListInteraction with the same item and position; the listener tells them
 * apart only by the item's forDelete flag, which is set just before the call. The share button
 * builds a plain-text invitation from the item and from values read from Data, then opens a system
 * chooser.
 */
package com.lorranex.android.olymposoft.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Auth;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display a {@link Auth} and makes a call to the
 * specified {@link OnListInteractionListener}.
 */
public class AuthAdapter extends RecyclerView.Adapter<AuthAdapter.ViewHolder> {

    /**
     * Held by reference and not copied, so the caller's changes appear only after the caller
     * notifies the adapter.
     */
    private final List<Auth> items;
    /**
     * Row taps are ignored when this is null; the delete button calls it unconditionally.
     */
    private final OnListInteractionListener mListener;

    public AuthAdapter(List<Auth> items, OnListInteractionListener listener) {
        mListener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_auth, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Final so that the click listeners below can capture it.
        final Auth item = items.get(position);
        TextView name = holder.mView.findViewById(R.id.name);
        TextView date = holder.mView.findViewById(R.id.date);
        TextView reason = holder.mView.findViewById(R.id.reason);
        TextView ticket = holder.mView.findViewById(R.id.ticket);
        ImageView imageView = holder.mView.findViewById(R.id.image);

        name.setText(item.getPersonName());
        // substring(0,5) keeps the first five characters of the time, so "14:30:00" shows as "date
        // - 14:30 HS"; a time shorter than five characters throws StringIndexOutOfBoundsException.
        date.setText(item.getDate() + " - " + item.getTime().substring(0,5) + " HS");
        // Appending an empty string turns whatever the getter returns into text; a null becomes
        // the text "null".
        reason.setText(item.getReason() + "");
        ticket.setText(item.getToken()+"");
        imageView.setImageDrawable(item.getIcon(position));

        // The position captured here is the one at bind time.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Cleared so that the shared onListInteraction callback treats this tap as a
                    // plain selection rather than a delete.
                    item.setForDelete(false);
                    mListener.onListInteraction(item, position);
                }
            }
        });

        holder.mView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set so that the same onListInteraction callback used for row taps can recognise
                // this as a delete request.
                item.setForDelete(true);
                mListener.onListInteraction(item, position);
            }
        });

        holder.mView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Unlike the row, the message uses the full untruncated time and adds "*" after
                // the token.
                String authorized = "Esta es una invitación para: " + item.getPersonName() + "\n" +
                        "Para ingresar a la propiedad de: " + Data.getProperty() + "\n" +
                        "En: " + Data.getNeighborhoodName() + "\n" +
                        "Con motivo de: " + item.getReason() + "\n" +
                        "Con fecha: " + item.getDate() + " - " + item.getTime() + "\n" +
                        "Código de acceso: " + item.getToken() + "*";
                sendIntent.putExtra(Intent.EXTRA_TEXT, authorized);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Enviar autorización de ingreso");
                // The check runs on the ACTION_SEND text/plain intent itself; when no app can
                // handle it, a toast is shown instead of opening the chooser.
                if (sendIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    v.getContext().startActivity(shareIntent);
                } else {
                    Toast.makeText(v.getContext(), "No se encontró ninguna aplicación para compartir", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps only the row's root view, so every child view is looked up again on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
