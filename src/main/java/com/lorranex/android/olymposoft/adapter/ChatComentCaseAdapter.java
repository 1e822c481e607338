/*
 * Renders the comments of a case as chat bubbles inflated from item_chat_coment_cases. Each
 * comment is bound in one of two styles chosen by whether getLE_CODIGO equals "9999". That value
 * gets the emisor background, 80 px of left padding and end gravity; every other value gets the
 * receptor background, 80 px of right padding and centre gravity. Both styles set the same three
 * texts, and rows take no clicks.
 */
package com.lorranex.android.olymposoft.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.model.ComentCase;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display the {@link ComentCase} comments of a case.
 */
public class ChatComentCaseAdapter extends RecyclerView.Adapter<ChatComentCaseAdapter.ViewHolder> {

    private final List<ComentCase> items;


    public ChatComentCaseAdapter(List<ComentCase> items) {

        this.items = items;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_coment_cases, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        ComentCase comentCase = items.get(position);

        LinearLayout userEmisor= holder.mView.findViewById(R.id.userEmisor);
        LinearLayout contentLayoutComment= holder.mView.findViewById(R.id.contentLayoutComment);
        TextView textViewEmisor= holder.mView.findViewById(R.id.descritionChatEmisor);
        TextView personEmisor= holder.mView.findViewById(R.id.personChatEmisor);
        TextView dateTimeEmisor= holder.mView.findViewById(R.id.dateTimeEmisor);


        // getLE_CODIGO must not be null, or equals throws. Each branch sets the background,
        // padding and gravity because holders are recycled, and a row would otherwise keep the
        // previous comment's style.
        if(comentCase.getLE_CODIGO().equals("9999")){

            userEmisor.setBackgroundResource(R.drawable.border_chat_coment_cases_emisor);
            // setPadding takes raw pixels, so the 80 and 10 values do not scale with screen
            // density.
            contentLayoutComment.setPadding(80,10, 0, 10);
            contentLayoutComment.setGravity(Gravity.END);

            dateTimeEmisor.setText(comentCase.tranformUnixDate());
            personEmisor.setText(comentCase.getLE_NOMBRE());
            textViewEmisor.setText(comentCase.getCASH_DESCRI());
        }

        else{

            userEmisor.setBackgroundResource(R.drawable.border_chat_coment_cases_receptor);
            contentLayoutComment.setGravity(Gravity.CENTER);
            contentLayoutComment.setPadding(0,10, 80, 10);
            // The three texts are set the same way in both branches; only the bubble styling
            // differs.
            dateTimeEmisor.setText(comentCase.tranformUnixDate());
            personEmisor.setText(comentCase.getLE_NOMBRE());
            textViewEmisor.setText(comentCase.getCASH_DESCRI());
        }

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
