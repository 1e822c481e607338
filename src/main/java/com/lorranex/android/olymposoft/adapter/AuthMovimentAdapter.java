/*
 * Shows authorization movements as an expandable list built on the thoughtbot
 * MultiTypeExpandableRecyclerViewAdapter. Each AuthMovementGroup is a header row, and its
 * DetailAutmMovement items are its children. The header shows the person, the date, the
 * authorization type, a photo loaded through Picasso and an in/out icon. Children use one of two
 * layouts: getChildViewType returns MAIN_VIEW_TYPE when getNomAutorizo is non-null and
 * NOT_IMAGEN_VIEW_TYPE otherwise. That same type then decides which layout is inflated, which
 * views the child holder looks up and which fields are bound, so these switches must stay in step
 * with each other and with isChild.
 */
package com.lorranex.android.olymposoft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.AuthMovementGroup;
import com.lorranex.android.olymposoft.domain.DetailAutmMovement;
import com.squareup.picasso.Picasso;
import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public class AuthMovimentAdapter extends MultiTypeExpandableRecyclerViewAdapter<AuthMovimentAdapter.headerAuthMovement,
        AuthMovimentAdapter.headerAuthMovementMain> {

    /**
     * The two child view types. Both must appear in isChild and in every switch below; a new child
     * type left out of isChild would not be handled as a child.
     */
    public static final int MAIN_VIEW_TYPE = 3;
    public  static final int NOT_IMAGEN_VIEW_TYPE = 4;

    /**
     * The groups are handed to the library base class and also kept locally. The context is stored
     * in a public field and used to create a Picasso builder.
     */
    public AuthMovimentAdapter(List<? extends ExpandableGroup> groups,Context context) {
        super(groups);
        this.listGroups = groups;
        this.context = context;
        builder= new Picasso.Builder(context);
    }

    List<? extends ExpandableGroup> listGroups;
    public Context context;
    Picasso.Builder  builder;

    @Override
    public headerAuthMovement onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_auth_movement,parent, false);
        return new headerAuthMovement(view);
    }

    @Override
    public headerAuthMovementMain onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType comes from getChildViewType; any other value throws IllegalArgumentException.
        switch (viewType) {
            case MAIN_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_auth_movement_main,parent, false);
                return new headerAuthMovementMain(view,MAIN_VIEW_TYPE);

            case NOT_IMAGEN_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_auth_movement_main_not_imagen,parent, false);
                return new headerAuthMovementMain(view,NOT_IMAGEN_VIEW_TYPE);

            default:
                throw new IllegalArgumentException("Invalid viewType");
        }

    }

    @Override
    public void onBindChildViewHolder(headerAuthMovementMain childViewHolder, int flatPosition, ExpandableGroup group, int childIndex) {
        // Recomputes the type from the flat position so the branch matches the type that was used
        // when this holder was created.
        final int viewType = getItemViewType(flatPosition);
        // The cast requires every item in a group to be a DetailAutmMovement.
        DetailAutmMovement detailAuthMovimen = ((DetailAutmMovement) group.getItems().get(childIndex));

        switch (viewType) {

            case NOT_IMAGEN_VIEW_TYPE:
                {
                    childViewHolder.textViewDni.setText(""+detailAuthMovimen.getDniPerIngre());
                    // For example, a post name "A" with number 2 is shown as "A ( 2 )".
                    childViewHolder.textViewPuestoName.setText(detailAuthMovimen.getNomPuesto()+" ( "+detailAuthMovimen.getNumPuesto()+" )");
                }
                break;
            case MAIN_VIEW_TYPE:
                {
                    childViewHolder.textViewDni.setText(""+detailAuthMovimen.getDniPerIngre());
                    childViewHolder.textViewPuestoName.setText(detailAuthMovimen.getNomPuesto()+" ( "+detailAuthMovimen.getNumPuesto()+" )");
                    // Only holders created as MAIN_VIEW_TYPE look up these two views, so they can
                    // be bound only in this branch.
                    childViewHolder.textViewVisito.setText(""+detailAuthMovimen.getNomVisit());
                    childViewHolder.textViewNameAutorizo.setText(""+detailAuthMovimen.getNomAutorizo());
               }

                break;


        }
    }

    @Override
    public void onBindGroupViewHolder(headerAuthMovement holder, int flatPosition, ExpandableGroup group) {

        // The cast requires every group passed to the adapter to be an AuthMovementGroup.
        AuthMovementGroup authMovimentGroup = (AuthMovementGroup) group;

        holder.textViewNamePersona.setText(""+authMovimentGroup.getNombre());
        holder.textViewDateTime.setText(""+authMovimentGroup.getFecha());
        holder.descTipoAut.setText(""+authMovimentGroup.getDescTipoAuth());
        // The default avatar is set first, so a recycled header never keeps the previous person's
        // photo while loading, or when getFoto is neither "S" nor "N".
        holder.imagenViewPerIng.setImageResource(R.drawable.avatar);
        // getFoto must not be null, or equals throws. "S" loads the image keyed by the movement
        // id.
        if(authMovimentGroup.getFoto().equals("S")){

            // The URL combines Data's base URL with query values for the entity, the key, the
            // account and the token.
            String uri= Data.getUrlVersion()+"/Aikonweb/GetImagen.aspx?ENTIDAD=AUTORIZADO_MOVIMIENTO&CLAVE="+authMovimentGroup.getIdAuthMov()+"&Cuenta="+Data.getAccount()+"&TokenResidentes="+Data.getToken();
            // Picasso loads the image asynchronously into the view and falls back to the avatar if
            // the load fails.
            Picasso.get().load(uri).error(R.drawable.avatar).into(holder.imagenViewPerIng);

        }
        // "N" loads the image keyed by the person's dni instead of the movement id.
        if(authMovimentGroup.getFoto().equals("N")){
            String uri= Data.getUrlVersion()+"/Aikonweb/GetImagen.aspx?ENTIDAD=PERSONA&CLAVE="+authMovimentGroup.getDni_per()+"&Cuenta="+Data.getAccount()+"&TokenResidentes="+Data.getToken();
            Picasso.get().load(uri).error(R.drawable.avatar).into(holder.imagenViewPerIng);


        }

        // Only an exact "I" gives the move-in icon; every other value gives move-out, and a null
        // throws.
        if(authMovimentGroup.getTipoMov().equals("I")){
            holder.imagenViewTypeMov.setImageResource(R.drawable.ic_move_in);
        }else{
            holder.imagenViewTypeMov.setImageResource(R.drawable.ic_move_out);
        }




    }

    @Override
    public int getChildViewType(int flatPosition, ExpandableGroup group, int childIndex) {
        // Any non-null getNomAutorizo, even an empty one, selects the full layout.
        DetailAutmMovement detailAutmMovement = ((AuthMovementGroup) group).getItems().get(childIndex);
        String nomAutorizo = detailAutmMovement.getNomAutorizo();
        if(nomAutorizo!=null) return MAIN_VIEW_TYPE;

        return NOT_IMAGEN_VIEW_TYPE;

    }

    @Override
    public boolean isChild(int viewType) {
        switch (viewType) {
            case MAIN_VIEW_TYPE:
            case NOT_IMAGEN_VIEW_TYPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Group holder. Its views are looked up once in the constructor, and the library calls expand
     * and collapse when the group toggles.
     */
    public class headerAuthMovement extends GroupViewHolder {

        private TextView textViewNamePersona;
        private TextView textViewDateTime;
        private ImageView imagenViewExpand;
        private ImageView imagenViewPerIng;
        private TextView descTipoAut;
        private ImageView imagenViewTypeMov;

        public headerAuthMovement(View itemView) {
            super(itemView);
            descTipoAut = itemView.findViewById(R.id.descTipoAut);
            imagenViewExpand = itemView.findViewById(R.id.imagenViewExpand);
            imagenViewPerIng = itemView.findViewById(R.id.imagenViewPerIng);
            textViewNamePersona = itemView.findViewById(R.id.textViewNamePersona);
            textViewDateTime = itemView.findViewById(R.id.textViewDateTime);
            imagenViewTypeMov = itemView.findViewById(R.id.imagenViewTypeMov);
        }


        @Override
        public void expand() {
            animateExpand();
        }

        @Override
        public void collapse() {
            animateCollapse();
        }

        private void animateExpand() {
            // Turns from 360 to 180 degrees around the arrow's centre. setFillAfter keeps the
            // final angle, so the arrow stays flipped after the 300 ms animation ends.
            RotateAnimation rotate =
                    new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            imagenViewExpand.startAnimation(rotate);
        }

        private void animateCollapse() {
            // The reverse half turn, from 180 back to 360, which returns the arrow to its starting
            // position.
            RotateAnimation rotate =
                    new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            imagenViewExpand.startAnimation(rotate);
        }
    }

    /**
     * Child holder shared by both layouts. For NOT_IMAGEN_VIEW_TYPE, textViewVisito and
     * textViewNameAutorizo stay null.
     */
    public class headerAuthMovementMain extends ChildViewHolder {

       private TextView textViewDni;
       private TextView textViewPuestoName;
       private TextView textViewVisito;
       private TextView textViewNameAutorizo;

        public headerAuthMovementMain(View item_view,int viewType) {
            super(item_view);

            switch (viewType) {
                case MAIN_VIEW_TYPE:
                    {
                        textViewDni = item_view.findViewById(R.id.textViewDni);
                        textViewPuestoName = item_view.findViewById(R.id.textViewPuestoName);
                        textViewVisito = item_view.findViewById(R.id.textViewVisito);
                        textViewNameAutorizo = item_view.findViewById(R.id.textViewNameAutorizo);
                    }
                    break;
                case NOT_IMAGEN_VIEW_TYPE:
                    {
                        textViewDni = item_view.findViewById(R.id.textViewDni);
                        textViewPuestoName = item_view.findViewById(R.id.textViewPuestoName);
                    }
                break;
            }


        }



    }
}
