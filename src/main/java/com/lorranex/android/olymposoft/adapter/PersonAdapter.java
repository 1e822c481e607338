/*
 * Backs a list of people that can each be toggled between selected and not selected. getView
 * reuses a row's ViewHolder through the view tag, copies the person's selected flag into the
 * CheckedTextView and styles the row from it. A tap flips both the view and the person's flag and
 * restyles the row. Selection is stored on the Person objects, so getSelectedPersonArrayList
 * matches what the rows show after taps.
 */
package com.lorranex.android.olymposoft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.model.Person;

import java.util.ArrayList;

public class PersonAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument, which is kept by
     * reference.
     */
    private ArrayList<Person> personArrayList = new ArrayList<>();
    private Context context;

    public PersonAdapter(Context context, ArrayList<Person> personArrayList) {
        this.context = context;
        this.personArrayList = personArrayList;
    }

    @Override
    public int getCount() {
        return personArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return personArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        // A null view means there is no row to recycle: the layout is inflated, its children are
        // found once, and they are kept in the tag for later calls.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.item_person, null);

            holder = new ViewHolder();

            holder.relativeLayout = view.findViewById(R.id.row_relative_layout);

            holder.checkedTextView = view
                    .findViewById(R.id.row_list_checkedtextview);
            holder.checkedImage = view
                    .findViewById(R.id.row_list_checkbox_image);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.checkedTextView.setText(personArrayList.get(position)
                .getName());
        // Set on every call because a recycled row still holds the check state of the person it
        // showed before.
        holder.checkedTextView.setChecked(personArrayList.get(position)
                .getSelected());

        if (holder.checkedTextView.isChecked()) {
            holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tic_correcto));
            holder.checkedTextView.setTextColor(Color.parseColor("#7cb342"));
            holder.checkedTextView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tic_incorrecto));
            holder.checkedTextView.setTextColor(Color.BLACK);
            holder.checkedTextView.setTypeface(null, Typeface.NORMAL);
        }

        // Replaced on each call, so the handler refers to this row's holder and position.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = holder.checkedTextView.isChecked();

                // The view and the model are flipped separately; both are equal after binding, so
                // they stay in step. For example, for an unselected person the view becomes
                // checked, setSelected(true) is called, and the row is styled as selected.
                holder.checkedTextView.setChecked(!checked);

                Person person = (Person) getItem(position);
                person.setSelected(!person.getSelected());

                if (holder.checkedTextView.isChecked()) {
                    holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tic_correcto));
                    holder.checkedTextView.setTextColor(Color.parseColor("#7cb342"));
                    holder.checkedTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.checkedImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tic_incorrecto));
                    holder.checkedTextView.setTextColor(Color.BLACK);
                    holder.checkedTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
        });

        return view;
    }

    /**
     * Returns the adapter's own list, so changes made through it change what the adapter shows.
     */
    public ArrayList<Person> getPersonArrayList() {
        return personArrayList;
    }

    /**
     * Builds a new list of the selected persons in list order; it is empty when none are selected.
     */
    public ArrayList<Person> getSelectedPersonArrayList() {
        ArrayList<Person> persons = new ArrayList<>();
        for (Person p : personArrayList) {
            if (p.getSelected()) {
                persons.add(p);
            }
        }
        return persons;
    }

    /**
     * Caches the three row views so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        RelativeLayout relativeLayout;
        CheckedTextView checkedTextView;
        ImageView checkedImage;
    }
}
