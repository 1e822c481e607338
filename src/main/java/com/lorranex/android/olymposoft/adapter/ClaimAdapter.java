/*
 * Binds Claims into rows inflated from item_claim, showing the claim description, the area, the
 * date and an icon chosen by position. A row tap clears the item's forDelete flag and calls
 * onListInteraction. The delete button sets forDelete and calls the separate
 * onListInteractionDelete, so, unlike the Auth list, the two actions arrive on different
 * callbacks.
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
import com.lorranex.android.olymposoft.model.Claim;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display a {@link Claim} and makes a call to the
 * specified {@link OnListInteractionListener}.
 */
public class ClaimAdapter extends RecyclerView.Adapter<ClaimAdapter.ViewHolder> {

    private final List<Claim> items;
    private final OnListInteractionListener mListener;

    public ClaimAdapter(List<Claim> items, OnListInteractionListener listener) {

        // The listener may be null for row taps, which check for it; the delete button calls it
        // without a check.
        mListener = listener;
        this.items=items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_claim, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Final so that both click listeners capture the same item.
        final Claim item = items.get(position);
        TextView type = holder.mView.findViewById(R.id.claimType);
        TextView area = holder.mView.findViewById(R.id.area);
        TextView date = holder.mView.findViewById(R.id.date);
        ImageView imageView = holder.mView.findViewById(R.id.image);

        type.setText(item.getClaimDescri());
        // Appending an empty string converts the value to text; a null shows as "null".
        area.setText(item.getAreaDescri()+"");
        date.setText(item.getDate()+"");
        imageView.setImageDrawable(item.getIcon(position));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Cleared here as well, so a flag left set by an earlier delete tap does not
                    // follow the item into the selection callback.
                    item.setForDelete(false);
                    mListener.onListInteraction(item, position);
                }
            }
        });

        holder.mView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the call so the item still reports a delete request if
                // the listener passes it on.
                item.setForDelete(true);
                mListener.onListInteractionDelete(item, position);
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
