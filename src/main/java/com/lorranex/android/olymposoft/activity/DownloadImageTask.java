/*
 * Fetches one image off the main thread and, back on the main thread, both shows it and writes it
 * to external storage. The URL is the first argument given to execute. doInBackground only opens
 * and decodes it, and onPostExecute receives that Bitmap, so the view update and the file write
 * happen together and only for a decoded image.
 */
package com.lorranex.android.olymposoft.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.lorranex.android.olymposoft.data.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the neighborhood logo, shows it, and keeps it as /AppResidentes/LogoBarrio/Logo<account>.png,
 * the file the splash views read.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
        // Read outside the try, so calling execute with no argument throws here rather than
        // returning null.
        String urldisplay = urls[0];
        // Stays null when opening or decoding fails.
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", e + "");
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // With no image nothing is shown or stored, so the next start tries the download again.
        if (result == null) {
            return;
        }
        bmImage.setImageBitmap(result);
        try {
            File sd = Environment.getExternalStorageDirectory();
            File dest = new File(sd.getAbsolutePath() + "/AppResidentes/LogoBarrio/");
            dest.mkdirs();
            // There is one file per account, so a later download for the same account replaces it.
            File file = new File(dest, "Logo" + Data.getAccount() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality value 100.
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("Error", e + "");
        }
    }
}
