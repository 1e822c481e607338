/*
 * Lists installations with their name, description and cost, plus an image. The image comes from a
 * cached PNG on external storage when that file exists, and is downloaded otherwise.
 * onBindViewHolder fills in the text, shows a placeholder and then calls setImage. setImage either
 * decodes the cached file or starts a DownloadImageTaskInstallations for the row's image view,
 * with a URL built from the account, the installation id and the token held by Data. Taps are
 * passed to the listener when one was given.
 */
package com.lorranex.android.olymposoft.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.activity.DownloadImageTaskInstallations;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Installation;

import java.io.File;
import java.util.List;

public class InstallationAdapter extends RecyclerView.Adapter<InstallationAdapter.ViewHolder> {

    private final OnListInteractionListener mListener;
    private final List<Installation> items;
    /**
     * Shared by all rows and overwritten on each bind, so it holds the image view of the most
     * recently bound row.
     */
    private ImageView myImage;

    public InstallationAdapter(List<Installation> items, OnListInteractionListener listener) {
        mListener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_installation, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Installation installation = items.get(position);

        TextView textType = holder.mView.findViewById(R.id.installationType);
        // Concatenating with "" turns a null value into the text "null" instead of throwing.
        textType.setText("" + installation.getName());

        TextView textDescrip = holder.mView.findViewById(R.id.installationDescrip);
        textDescrip.setText("" + installation.getDescrip());

        TextView textCost = holder.mView.findViewById(R.id.installationCosto);
        textCost.setText("" + installation.getCost());

        myImage = holder.mView.findViewById(R.id.imageTypeInstallation);
        // The placeholder is set first so a recycled row does not keep the previous installation's
        // image while the file is read or fetched.
        myImage.setImageResource(R.drawable.notimage);

        setImage(holder, installation.getId());


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListInteraction(installation, position);
                }
            }
        });

    }

    private void setImage(ViewHolder holder, String id) {
        // The cache file name joins the account and the installation id, so the same id under
        // another account maps to a different file.
        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppResidentes/instalaciones/" +
                Data.getAccount() + "_" + id + ".png");
        if (imgFile.exists()) {
            // Decoding happens on the calling thread, during the bind.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            myImage = holder.mView.findViewById(R.id.imageTypeInstallation);
            myImage.setImageBitmap(myBitmap);
        } else {
            // The image view is looked up from the holder here, not taken from myImage, so the
            // task gets this row's image view.
            new DownloadImageTaskInstallations((ImageView) holder.mView.findViewById(R.id.imageTypeInstallation), id)
                    .execute(Data.getUrlVersion() + "/Aikonweb/GetImagen.aspx?ENTIDAD=INSTALACION&CLAVE=" + id + "&Cuenta=" + Data.getAccount() + "&TokenResidentes=" + Data.getToken());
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
