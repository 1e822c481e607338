/*
 * Shows a list of files items as rows whose check state records which files have been chosen for
 * download. Binding copies each item's checkbox flag into the row's CheckedTextView and picks the
 * icon, text color and weight from that flag. Tapping an unchecked row sets both the view and the
 * item's flag, restyles the row and reports the item to the listener. The items list is shared
 * state: getFilesSelect reads the same flags the click handler sets, so it reflects every row
 * tapped so far.
 */
package com.lorranex.android.olymposoft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.files;

import java.util.ArrayList;
import java.util.List;

public class FileCommuniqueAdapter extends RecyclerView.Adapter<FileCommuniqueAdapter.ViewHolder> {

    /**
     * Held by reference, so flags set through this adapter are visible to whoever built the list.
     */
    private final List<files> items;
    private final OnListInteractionListener mListener;
    /**
     * Used to load the row drawables, both when binding and inside the click handler.
     */
    private Context context;

    public FileCommuniqueAdapter(List<files> items, Context context, OnListInteractionListener listener) {
        this.items = items;
        this.context = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filecommunique, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final files file = items.get(position);

        // The views are looked up on every bind rather than cached in the ViewHolder.
        final CheckedTextView row_list_checkedtextview = holder.mView.findViewById(R.id.row_list_checkedtextview);
        final ImageView row_list_checkbox_image = holder.mView.findViewById(R.id.row_list_checkbox_image);
        final RelativeLayout relativeLayoutFiles = holder.mView.findViewById(R.id.row_relative_layout_FileCommunique);
        row_list_checkedtextview.setText(file.getDoc_nombre());

        // The row's look comes from the view's checked state, set here from the file's flag, since
        // a reused view keeps the state of the file it showed before.
        row_list_checkedtextview.setChecked(file.getCheckbox());
        if (row_list_checkedtextview.isChecked()) {
            row_list_checkbox_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_true));
            row_list_checkedtextview.setTextColor(Color.parseColor("#7cb342"));
            row_list_checkedtextview.setTypeface(null, Typeface.BOLD);
        } else {
            row_list_checkbox_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_download_false));
            row_list_checkedtextview.setTextColor(Color.BLACK);
            row_list_checkedtextview.setTypeface(null, Typeface.NORMAL);
        }

        // Only the unchecked case is handled: a tap on a row that is already checked changes
        // nothing and does not call the listener.
        relativeLayoutFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = row_list_checkedtextview.isChecked();
                if (!checked) {
                    row_list_checkedtextview.setChecked(!checked);
                    // The flag is set on the model as well as the view, so a recycled row stays
                    // checked on its next bind and getFilesSelect includes this file.
                    file.setcheckbox(true);

                    row_list_checkbox_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_download_black_true));
                    row_list_checkedtextview.setTextColor(Color.parseColor("#7cb342"));
                    row_list_checkedtextview.setTypeface(null, Typeface.BOLD);

                    // Reports the position captured at bind time; mListener is called without a
                    // null check, so the adapter needs a non-null listener.
                    mListener.onListInteraction(items.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds a new list of the items whose flag is true, in list order; for example, flags true,
     * false, true give items 0 and 2, and an empty items list gives an empty result.
     */
    public List<files> getFilesSelect() {
        List<files> filesList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCheckbox()) {
                filesList.add(items.get(i));
            }
        }
        return filesList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

}
