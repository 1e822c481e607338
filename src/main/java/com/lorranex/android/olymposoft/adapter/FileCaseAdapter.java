/*
 * Lists the files chosen for a case by name, in rows inflated from item_file_select_cases. Tapping
 * a row's delete icon passes the FileCasesSelect and its position to the listener. Any removal
 * from the list is left to the listener, since the adapter only reads the list.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.FileCasesSelect;

import java.util.List;

public class FileCaseAdapter extends RecyclerView.Adapter<FileCaseAdapter.ViewHolder>{

    /**
     * Package-private, not final and held by reference, so the list the listener edits is the same
     * one this adapter reads.
     */
    List<FileCasesSelect> items;
    private final OnListInteractionListener onListInteractionListener;

    /**
     * The listener is invoked without a null check, so it must be non-null.
     */
    public FileCaseAdapter(List<FileCasesSelect> items,OnListInteractionListener onListInteractionListener ) {
        this.items = items;
        this.onListInteractionListener = onListInteractionListener;

    }

    @NonNull
    @Override
    public FileCaseAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_select_cases, parent, false);
        return new FileCaseAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull FileCaseAdapter.ViewHolder holder, int pos) {
        FileCasesSelect fileCasesSelect = items.get(pos);

        TextView name= holder.mView.findViewById(R.id.textViewFileSelectCase);

        ImageView imgDelete= holder.mView.findViewById(R.id.deleteFileSelectCase);

        name.setText(fileCasesSelect.getName());

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is the position at bind time. If the listener removes an item, the rows
                // after it must be rebound so their captured positions match the list again.
                onListInteractionListener.onListInteraction(fileCasesSelect,pos);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps only the root view; the name and delete views are looked up again on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
