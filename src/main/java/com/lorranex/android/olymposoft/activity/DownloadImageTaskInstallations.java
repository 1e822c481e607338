/*
 * Downloads one installation picture in the background, shows it in the given ImageView, and
 * stores it as a PNG under AppResidentes/instalaciones on external storage. The file name is the
 * account, an underscore and nameFile, the same pattern CreateReservationActivity reads, so that
 * screen can show the picture without downloading it.
 */
package com.lorranex.android.olymposoft.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.lorranex.android.olymposoft.data.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTaskInstallations extends AsyncTask<String, Void, Bitmap> {
    String nameFile;
    ImageView bmImage;

    public DownloadImageTaskInstallations(ImageView bmImage, String nameFile) {
        this.bmImage = bmImage;
        this.nameFile= nameFile;
    }

    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; any error is logged and gives a null bitmap.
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
            Bitmap bitmap = ((BitmapDrawable) bmImage.getDrawable()).getBitmap();

            File sd = Environment.getExternalStorageDirectory();
            File dest = new File(sd.getAbsolutePath() + "/AppResidentes/instalaciones/");
            // mkdirs builds the folder chain when it is missing, so the first save also works.
            dest.mkdirs();
            File file = new File(dest, Data.getAccount()+"_"+nameFile + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {

        }
    }
}
