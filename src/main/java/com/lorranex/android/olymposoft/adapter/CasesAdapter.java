/*
 * Binds Cases into rows inflated from item_cases, showing the subject, the state, a date formatted
 * by tranformUnixDate, the case code and an icon chosen by position. Only the contentCaseItem
 * layout responds to taps, and a tap passes the item and its bind-time position to the listener.
 * The listener is called without a null check, so callers must supply a non-null one.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Cases;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display a {@link Cases} and makes a call to the
 * specified {@link OnListInteractionListener}.
 */
public class CasesAdapter extends RecyclerView.Adapter<CasesAdapter.ViewHolder> {

    private final List<Cases> items;
    private final OnListInteractionListener mListener;

    /**
     * Unlike the other list adapters here, this constructor takes the listener first and the list
     * second.
     */
    public CasesAdapter(OnListInteractionListener listener,List<Cases> items) {

        mListener = listener;
        this.items=items;


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cases, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Not declared final, but it is effectively final, so the anonymous click listener can
        // still capture it.
        Cases item = items.get(position);
        TextView affairCase = holder.mView.findViewById(R.id.affairCase);
        TextView stateCase = holder.mView.findViewById(R.id.stateCase);
        TextView dateTimeCase  = holder.mView.findViewById(R.id.dateTimeCase);
        TextView numCase  = holder.mView.findViewById(R.id.numCase);
        LinearLayout contentCaseItem=  holder.mView.findViewById(R.id.contentCaseItem);

        ImageView imageView = holder.mView.findViewById(R.id.image);

        affairCase.setText(item.getCAS_ASUNTO());
        stateCase.setText(item.getState());
        // The date text is produced by the model's own tranformUnixDate conversion.
        dateTimeCase.setText(item.tranformUnixDate());
        numCase.setText(item.getCAS_CODIGO());

        imageView.setImageDrawable(item.getIcon(position));

        // Only this inner layout is clickable; taps elsewhere in the row do nothing.
        contentCaseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListInteraction(item,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps only the root view; child views are looked up again on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
