/*
 * Stand-in for com.toptoche.searchablespinnerlibrary.SearchableSpinner (library not served here).
 * Written from the app's callers (neighbourhood on Login, the auth-movement filter lists): a platform
 * Spinner, so adapter, selection and OnItemSelectedListener work exactly as the platform does them.
 * A click opens a platform AlertDialog instead of the drop-down: the title from setTitle, a search box
 * that narrows the list (text contained, case ignored), the items, and the button from
 * setPositiveButton, which only closes the dialog. Picking an item selects its adapter position.
 */
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableSpinner extends Spinner {

    private String title;
    private String positiveButton;

    public SearchableSpinner(Context context) {
        this(context, null);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        // Dialog mode: the platform drop-down popup (and its drag-to-open) is never used.
        super(context, attrs, defStyleAttr, MODE_DIALOG);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return super.performClick();
        }
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            labels.add(item == null ? "" : item.toString());
        }
        // shown[i] is the adapter position of the i-th row currently listed.
        final List<Integer> shown = new ArrayList<>();
        final ArrayAdapter<String> listAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        filter(labels, "", shown, listAdapter);

        Context context = getContext();
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, 0);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            header.addView(titleView);
        }
        EditText search = new EditText(context);
        search.setSingleLine(true);
        header.addView(search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(labels, s.toString(), shown, listAdapter);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(shown.get(which));
                        dialog.dismiss();
                    }
                });
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
        return true;
    }

    private static void filter(List<String> labels, String query, List<Integer> shown,
                               ArrayAdapter<String> listAdapter) {
        // Matching here is a case-insensitive substring test on the trimmed query, so "rob" finds
        // "Los Robles". The library narrows its list through the ArrayAdapter filter, which
        // matches only at the start of the label or of one of its words.
        String q = query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        listAdapter.clear();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).toLowerCase(Locale.getDefault()).contains(q)) {
                shown.add(i);
                listAdapter.add(labels.get(i));
            }
        }
    }
}
