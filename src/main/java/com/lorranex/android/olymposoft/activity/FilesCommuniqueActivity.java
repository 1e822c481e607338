/*
 * Shows a list of documents passed in by the launching intent and, when one is tapped, downloads
 * it into the public Downloads folder through the system DownloadManager. A tap stores the item in
 * filesSelect, then either starts the download at once or asks for storage permission and resumes
 * in onRequestPermissionsResult. Each enqueued download is recorded in listFileIndex with its id,
 * name and MIME type. The onComplete receiver is registered before each download, matches finished
 * download ids against that list, and posts a notification whose tap offers the file through an
 * app chooser.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.FileCommuniqueAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.FileDownloadIndex;
import com.lorranex.android.olymposoft.model.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesCommuniqueActivity extends OlympoSoftActivity implements OnListInteractionListener {

    /**
     * Documents read from the "Listfile" entry of the intent's "BUNDLE" extra and handed to the
     * adapter.
     */
    private List<files> lista;
    private RecyclerView recyclearViewFileCommunique;
    private FileCommuniqueAdapter fileCommuniqueAdapter;
    private LinearLayoutManager layoutManager;
    private Context context;
    /**
     * Last tapped document. onListInteraction sets it, and onRequestPermissionsResult reads it
     * once permission is granted.
     */
    private files filesSelect = null;
    /**
     * Request code sent with the permission request and checked when the answer arrives.
     */
    private static final int STORAGE_PERMISSION_CODE = 1;
    private DownloadManager downloadManager;
    private DownloadManager.Request request;
    private Button btnDownloadFileCommunique;
    /**
     * One entry per enqueued download. The shown code only ever appends, and onComplete scans the
     * whole list on every broadcast.
     */
    private ArrayList<FileDownloadIndex> listFileIndex = new ArrayList<>();
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";
    /**
     * Used both when the channel is created on API 26+ and by the notification builder, so the two
     * must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.lorranex.android.olymposoft.activity";
    /**
     * Assigned inside onComplete on every API level before notify uses it.
     */
    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_communique);

        // The launching intent must carry the "BUNDLE" extra, since its result is dereferenced
        // without a check.
        Bundle intentBundleFiles = getIntent().getBundleExtra("BUNDLE");
        lista = (List<files>) intentBundleFiles.getSerializable("Listfile");
        // The storage permission's answer may reach the screen rebuilt after a rotation.
        if (savedInstanceState != null) filesSelect = (files) savedInstanceState.getSerializable("filesSelect");
        recyclearViewFileCommunique = findViewById(R.id.recyclearViewFileCommunique);
        recyclearViewFileCommunique.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        recyclearViewFileCommunique.setLayoutManager(layoutManager);


        context = getApplicationContext();
        // This activity is passed as the listener, so row taps come back to onListInteraction.
        fileCommuniqueAdapter = new FileCommuniqueAdapter(lista, context, this);
        recyclearViewFileCommunique.setAdapter(fileCommuniqueAdapter);


    }

    /**
     * Puts the file's URI and MIME type on an intent and wraps it in a system chooser, so the user
     * picks the app that opens it. The URI is null when getUri finds no file.
     */
    private Intent getChooserIntent(Uri uri, String nameMime) {
        Intent intent = new Intent();
        intent.setDataAndType(uri, nameMime);
        return Intent.createChooser(intent, "Abrir archivo.");
    }

    private Uri getUri(String nameFile) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + nameFile);
        if (file.exists())
            return Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + nameFile));
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filesSelect", filesSelect);
    }

    /**
     * Handles only the storage request code. It checks the current WRITE_EXTERNAL_STORAGE state
     * instead of reading grantResults, then follows the same path as an immediate tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The receiver is registered before the download is enqueued, so the completion
                // broadcast can reach it.
                registerReceiver(onComplete, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                generateDownloadFile(filesSelect);

            } else {
                Toast.makeText(this, "Se necesita permisos de almacenamiento", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onListInteraction(Object object, int position) {
        // The adapter passes the tapped files item as the object.
        filesSelect = (files) object;
        // Starts at once only when both read and write are granted. Otherwise it asks for write
        // alone, and the download continues in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            registerReceiver(onComplete, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            generateDownloadFile(filesSelect);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_CODE);
        }
    }

    @Override
    public void onListInteractionDelete(Object object, int position) {

    }


    /**
     * Takes the extension with getFileExtensionFromUrl and maps it to a MIME type. For example,
     * "Acta.pdf" gives "pdf", then "application/pdf". An unknown extension yields null.
     */
    private String getMimeFromFileName(String name) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
    }

    /**
     * Both branches build and enqueue the same server request. From API 25 on, the request also
     * turns on media scanning, allows metered networks, adds a description and a visible progress
     * notification, and drops "°" before the MIME lookup. The older branch uses the
     * downloadManager field instead of a fresh lookup.
     */
    private void generateDownloadFile(files filesSelect) {
        Toast.makeText(this, "Descargando archivo " + filesSelect.getDoc_nombre(), Toast.LENGTH_SHORT).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String nombreArchivo = filesSelect.getDoc_nombre();
            // Spaces become %20 so the name can sit in the query string. For example, "Acta 1.pdf"
            // becomes "Acta%201.pdf". The same encoded string is also the saved file name.
            String nombreArchivoURL = nombreArchivo.replaceAll(" ", "%20");
            // The query combines the session token and account from Data with the document key and
            // the encoded name.
            Uri uri = Uri.parse("http://www.download.example:8083/Portalweb/Archivos/DescargarDocumentoToken?Token=" + Data.getToken() + "&Cuenta=" + Data.getAccount() + "&Id=" + filesSelect.getDoc_clave() + "&Nombre=" + nombreArchivoURL);
            request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setDescription("Descargando");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle(filesSelect.getDoc_nombre() + "");
            // Spaces and the degree sign are removed only for the MIME lookup. The request URL and
            // the saved name keep their own forms.
            String mimeType = nombreArchivo.replaceAll(" ", "");
            mimeType = mimeType.replaceAll("°", "");
            mimeType = getMimeFromFileName(mimeType);
            request.setMimeType(mimeType);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreArchivoURL);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that the completion broadcast carries back in
            // EXTRA_DOWNLOAD_ID.
            long downloadID = manager.enqueue(request);
            // Stores the unencoded name, which later serves as the notification title and the path
            // searched by getUri.
            FileDownloadIndex file = new FileDownloadIndex(downloadID, nombreArchivo, mimeType);
            listFileIndex.add(file);

        } else {
            String nombreArchivo = filesSelect.getDoc_nombre();
            String nombreArchivoURL = nombreArchivo.replaceAll(" ", "%20");
            Uri uri = Uri.parse("http://www.download.example:8083/Portalweb/Archivos/DescargarDocumentoToken?Token=" + Data.getToken() + "&Cuenta=" + Data.getAccount() + "&Id=" + filesSelect.getDoc_clave() + "&Nombre=" + nombreArchivoURL);
            request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(filesSelect.getDoc_nombre() + "");
            String mimeType = nombreArchivo.replaceAll(" ", "");
            mimeType = getMimeFromFileName(mimeType);
            request.setMimeType(mimeType);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreArchivoURL);
            long downloadID = downloadManager.enqueue(request);
            FileDownloadIndex file = new FileDownloadIndex(downloadID, nombreArchivo, mimeType);
            listFileIndex.add(file);
        }
    }

    /**
     * Reads the finished download's id, with -1 when the extra is absent, and acts only on
     * listFileIndex entries with that id. On API 26+ it creates the notification channel before
     * posting, since notifications there need an existing channel.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for (int i = 0; i < listFileIndex.size(); i++) {
                if (downloadId == listFileIndex.get(i).getIndex()) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(true);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // The request code is the download id cast to int, so each download gets its
                    // own PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with the
                    // same code, and FLAG_ONE_SHOT lets it fire only once.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    FilesCommuniqueActivity.this,
                                    (int) downloadId,
                                    getChooserIntent(getUri(listFileIndex.get(i).getName()), listFileIndex.get(i).getType()),
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                            );

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.launcher)
                                    .setContentTitle(listFileIndex.get(i).getName() + "")
                                    .setContentText("Descarga completa")
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true);
                    // Below API 26 the channel block is skipped, so the manager is fetched here
                    // instead.
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    // The notification id is the same int-cast download id, so each finished
                    // download shows as a separate notification.
                    notificationManager.notify((int) downloadId, notificationBuilder.build());
                    Toast.makeText(FilesCommuniqueActivity.this, "" + listFileIndex.get(i).getName() + " se guardo en Descargas", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
