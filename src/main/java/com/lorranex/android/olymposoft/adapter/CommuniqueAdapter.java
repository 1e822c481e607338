/*
 * Binds Communique entries into rows inflated from item_communique, showing the description, date
 * and hour, the attachment count and an icon chosen by position. getVisibiliti decides whether the
 * attachment count and its icon are shown. A row tap passes the item and its bind-time position to
 * the listener, if one is set.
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
import com.lorranex.android.olymposoft.model.Communique;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display a {@link Communique} and makes a call to the
 * specified {@link OnListInteractionListener}.
 */
public class CommuniqueAdapter extends RecyclerView.Adapter<CommuniqueAdapter.ViewHolder> {

    private final List<Communique> items;
    private final OnListInteractionListener mListener;



    public CommuniqueAdapter(List<Communique> items, OnListInteractionListener listener) {

        mListener = listener;
        this.items=items;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_communique, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Communique item = items.get(position);
        TextView descr = holder.mView.findViewById(R.id.descrCommunique);
        TextView date = holder.mView.findViewById(R.id.dateCommunique);
        TextView docCant = holder.mView.findViewById(R.id.cantFileCommunique);
        ImageView iconCant = holder.mView.findViewById(R.id.imageIconos);

        descr.setText(item.getDescrCommu());
        // Joins the date and hour with " - ", for example "date - hour".
        date.setText(item.getDateCommu()+" - "+item.getHourCommu());
        docCant.setText(item.getDocCant()+"");

        ImageView imageView = holder.mView.findViewById(R.id.image);

        // A true result hides the count and its icon. Both branches set visibility because
        // recycled rows would otherwise keep the previous row's state.
        if (getVisibiliti(position)){
            iconCant.setVisibility(View.GONE);
            docCant.setVisibility(View.GONE);
        }else {
            iconCant.setVisibility(View.VISIBLE);
            docCant.setVisibility(View.VISIBLE);

        }
        imageView.setImageDrawable(item.getIcon(position));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListInteraction(item, position);
                }
            }
        });
    }


    /**
     * Returns true (hide) when the count equals the string "0", and also when the lookup throws,
     * for example on a null count or an out-of-range position. A count of "3" returns false, so
     * the indicator is shown.
     */
    private boolean getVisibiliti(int position) {
        try {
            return items.get(position).getDocCant().equals("0");

        } catch (Exception ex){

        }
        return true;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        /**
         * Looked up once here from imageIconos, while onBindViewHolder looks up the same id again
         * for itself.
         */
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imageView= view.findViewById(R.id.imageIconos);
        }
    }
}
