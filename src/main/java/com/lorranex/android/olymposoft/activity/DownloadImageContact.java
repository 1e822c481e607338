/*
 * Downloads one contact picture in the background, shows it in the given ImageView, and caches it
 * as nameFile.png under AppResidentes/imageContact on external storage. doInBackground runs off
 * the main thread and returns null on any error. onPostExecute runs on the main thread and touches
 * the view and the file only when a bitmap arrived.
 */
package com.lorranex.android.olymposoft.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.lorranex.android.olymposoft.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageContact extends AsyncTask<String, Void, Bitmap> {
    String nameFile;
    ImageView bmImage;

    public DownloadImageContact(ImageView bmImage, String nameFile) {
        this.bmImage = bmImage;
        this.nameFile= nameFile;
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL passed to execute is used.
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // A failed download keeps the picture the caller showed first.
        if (result == null) return;
        bmImage.setImageBitmap(result);

        try {
            // Reads the bitmap back from the view's drawable, which setImageBitmap has just made a
            // BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) bmImage.getDrawable()).getBitmap();
            File sd = Environment.getExternalStorageDirectory();
            File dest = new File(sd.getAbsolutePath() + "/AppResidentes/imageContact/");
            // mkdirs creates the whole folder chain and does nothing when it already exists.
            dest.mkdirs();
            File file = new File(dest, nameFile + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // A zero-length file is deleted, and the grey user icon replaces the picture on
            // screen.
            if (file.length()==0){
                file.delete();
                bmImage.setImageResource(R.drawable.ic_user_gris);
            }
            out.flush();
            out.close();
        } catch (Exception e) {

        }
    }
}
