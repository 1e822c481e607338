/*
 * Lets the user write a case subject and description, attach files, and send the case to the
 * server through CasesServices. The menu item opens a small dialog fragment. Its three buttons
 * call back into the activity to start the camera, the image gallery or a document picker, each
 * under its own request code. onActivityResult takes the returned URI, uploads the file at once to
 * Firebase Storage under its display name, and adds it to the RecyclerView list, where tapping an
 * entry removes it from the list. The case request itself carries only the account, token, client,
 * subject and description.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.FileCaseAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.interfaces.interfaceSelectItemsFilesCases;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.FileCasesSelect;
import com.lorranex.android.olymposoft.service.CasesServices;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateCasesActivity extends OlympoSoftActivity implements OnListInteractionListener, interfaceSelectItemsFilesCases, View.OnClickListener {

    /**
     * Attachments shown in the list; every change rebuilds the adapter from this list.
     */
    private ArrayList<FileCasesSelect> fileCasesSelects = null;
    private Button btnCreateCase;
    private RecyclerView listFileSelect;
    private LinearLayoutManager layoutManager;
    //dialog
    private frangmentSelectItemsFile selectItemsFile;
    //image
    ImageView imageView;
    /**
     * Request codes told apart in onActivityResult; that method ignores any other code.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int PICK_IMAGE = 2;
    private static final int    READ_REQUEST_CODE = 6;
    private Uri imageUri;
    /**
     * Absolute path of the camera's target file, set by createImageFile and checked for existence
     * when the photo comes back.
     */
    private String mCurrentPhotoPath;
    /**
     * Content URI of that file, handed to the camera; the camera branch of onActivityResult reads
     * it from this field rather than from the returned intent.
     */
    private Uri photoURI;
    private FirebaseStorage storage;
    private EditText asuntoCreateCase;
    private EditText descripctionCreateCase;
    private Uri uriResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_cases);
        listFileSelect =  findViewById(R.id.listFileSelect);
        listFileSelect.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listFileSelect.setLayoutManager(layoutManager);
        fileCasesSelects = new ArrayList<>();

        asuntoCreateCase = findViewById(R.id.asuntoCreateCase);
        descripctionCreateCase = findViewById(R.id.descripctionCreateCase);

        btnCreateCase= findViewById(R.id.btnCreateCase);
        btnCreateCase.setOnClickListener(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        storage = FirebaseStorage.getInstance();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The attach item opens a new selection dialog each time; other items go to the
            // superclass.
            case R.id.adjuntFileCase:
                selectItemsFile = new frangmentSelectItemsFile();
                selectItemsFile.show( getSupportFragmentManager(),"tag");
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_case, menu);

        return true;
    }


    private String getNameFile(Uri uri){
        String nameFile = null;
        String uriString = uri.toString();
        File FileRaiz = new File(uriString);
        //Obtengo el nombre del archivo
        if (uriString.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getApplication().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    nameFile = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uriString.startsWith("file://")) {
            nameFile = FileRaiz.getName();
        }
        return nameFile;
    }


    /*
    * PETICION AL SERVIDOR PARA LA CREACION DEL CASO
    * */
    private void addCase(){
        // Only a body with estado "ok" counts as success, and then the activity finishes with
        // RESULT_OK and an empty intent. Any other body, or none, hides progress and keeps the
        // form open for another try.
        CasesServices.addCase(getRequest(), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                    if (response.body() != null && response.body().estado.equals("ok")) {
                        Intent intentIngresoExitoso = new Intent();
                        setResult(RESULT_OK, intentIngresoExitoso);
                        finish();
                    }else{
                        hideProgress();
                        Toast.makeText(CreateCasesActivity.this,"Error al agregar el caso. Intente nuevamente.",Toast.LENGTH_SHORT).show();
                    }
            }
            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // isNetDisponible chooses which message to show; progress is hidden either way.
                if (isNetDisponible()){
                    Toast.makeText(CreateCasesActivity.this,"Error al agregar el caso. Intente nuevamente.",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(CreateCasesActivity.this,"Error al agregar el caso, dispositivo sin internet.",Toast.LENGTH_SHORT).show();
                }
                hideProgress();
            }
        });
    }
    /**
     * Metodo para enviar los parametros entrdos por el usuario al servidor en formato json
     */
    public RequestBody getRequest() {
        /*
        *   parammetro para creacion de cassos
        *   cuenta
        *   token
        *   cliente
        *   Asunto
        *   Descripcion
        * */
        JSONObject jsonObject = new JSONObject();
        // cliente comes from Data.getProperty(). Any JSONException makes the method return null
        // instead of a body.
        try {
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("cliente",Data.getProperty());
            jsonObject.put("Asunto", asuntoCreateCase.getText());
            jsonObject.put("Descripcion", descripctionCreateCase.getText());
        } catch (JSONException e) {
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    @Override
    public void onListInteraction(Object fileSelect, int position) {
    // Removal goes by FileCasesSelect equality, not by position, and the adapter is then rebuilt
    // from the shorter list.
    FileCasesSelect fileSelected = (FileCasesSelect) fileSelect;
    fileCasesSelects.remove(fileSelected);
    listFileSelect.setAdapter(new FileCaseAdapter(fileCasesSelects,this));
    }

    @Override
    public void onListInteractionDelete(Object object, int position) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
            switch (id){
                case R.id.btnCreateCase:
                    // Progress is shown before the request. addCase hides it on failure, and on
                    // success the activity finishes.
                    showProgress();
                    addCase();
                    break;
                default:
                    break;
            }
    }

    @Override
    public void camare() {
        // Dismisses the chooser first; the field is null if this runs before the dialog was ever
        // opened.
        if(selectItemsFile!=null){
            selectItemsFile.dismiss();
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On IOException photoFile stays null, so after the toast no camera is launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "error al crear el archivo.", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority, the package name plus ".fileprovider", must match a FileProvider
                // declared for the app, or getUriForFile throws IllegalArgumentException.
                photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".fileprovider",
                        photoFile);
                // EXTRA_OUTPUT makes the camera write the full image into photoFile.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void photoGalery() {
        if(selectItemsFile!=null){
            selectItemsFile.dismiss();
        }
        // Picks from MediaStore's internal image collection; the chosen URI comes back under
        // PICK_IMAGE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, PICK_IMAGE);
    }
    @Override
    public void documentGalery() {
        if(selectItemsFile!=null){
            selectItemsFile.dismiss();
        }
        // Below Lollipop it uses ACTION_GET_CONTENT. Newer versions use ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE, wrapped in a chooser, so the result can be opened as a stream. Both
        // accept any MIME type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, READ_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), READ_REQUEST_CODE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Each branch acts only on RESULT_OK, so a cancelled picker adds nothing. For each
        // accepted file the upload starts before the entry is listed, and the list does not wait
        // for the upload to finish.
        switch (requestCode){
            /*
            *
            TOMAR FOTO CON LA CAMARA
            * */
            case REQUEST_TAKE_PHOTO:
                if ((resultCode == RESULT_OK)) {
                    // Uri.parse(...).toString() gives back the path unchanged, so this checks the
                    // file createImageFile made, in case the camera reported success without
                    // writing it.
                    File fileCreated = new File(Uri.parse(mCurrentPhotoPath).toString());
                    if(fileCreated.exists()) {
                        uploadFile(photoURI);
                        FileCasesSelect fileCasesSelect = new FileCasesSelect(photoURI,getNameFile(photoURI));
                        fileCasesSelects.add(fileCasesSelect);
                        listFileSelect.setAdapter(new FileCaseAdapter(fileCasesSelects,CreateCasesActivity.this));
                    }
                }
                break;

                /*
                * SELECCIONAR FOTO DESDE LA GALERIA
                * */
            case PICK_IMAGE:
                if ((resultCode == RESULT_OK)) {
                        // The gallery puts the picked image's URI in data, which is kept in
                        // imageUri.
                        imageUri = data.getData();
                        uploadFile(imageUri);
                        FileCasesSelect fileCasesSelect = new FileCasesSelect(imageUri,getNameFile(imageUri));
                        fileCasesSelects.add(fileCasesSelect);
                        listFileSelect.setAdapter(new FileCaseAdapter(fileCasesSelects,CreateCasesActivity.this));

                }
                break;
                /*
                * CARGAR DOCUMENTOS
                * */
            case READ_REQUEST_CODE:
                if ((resultCode == RESULT_OK)) {
                    // data carries the URI the document picker returned.
                    uriResult = data.getData();
                            uploadFile(uriResult);
                            // Documents are named by their display name, which is empty when the
                            // provider returns no row. The camera branch uses getNameFile instead.
                            FileCasesSelect fileCasesSelect = new FileCasesSelect(uriResult,getDisplayName(uriResult));
                            fileCasesSelects.add(fileCasesSelect);
                            listFileSelect.setAdapter(new FileCaseAdapter(fileCasesSelects,CreateCasesActivity.this));
                }
                break;
        }
    }
    /**
     * Opens the URI read-only through the content resolver and streams it to Firebase Storage
     * under the name from getDisplayName. If the URI cannot be opened, a toast shows and nothing
     * is uploaded. Success and failure are reported only by toasts.
     */
    private void uploadFile(Uri uri){
        final String fileName  = getDisplayName(uri);
        FileInputStream stream = null;
        try{
            ParcelFileDescriptor parcelFileDescriptor = getApplication().getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            stream = new FileInputStream(fileDescriptor);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            Toast.makeText(CreateCasesActivity.this,"fallo"+e.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance("gs://your-project-id.appspot.com/");


        StorageReference storageRef  = firebaseStorage.getReference();
        // The object path is the display name itself at the bucket root, so files with equal
        // display names map to the same reference.
        StorageReference fileRef  = storageRef.child(fileName);
        StorageReference imagesRef  = storageRef.child("Descargar/" + fileName);

        fileRef.getName().equals(imagesRef.getName());
        fileRef.getPath().equals(imagesRef.getPath());


        // putStream uploads in the background; the listeners run on the main thread, so they can
        // show toasts directly.
        UploadTask uploadTask = fileRef.putStream(stream);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(CreateCasesActivity.this,"fallo"+exception.getMessage().toString(),Toast.LENGTH_SHORT).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Toast.makeText(CreateCasesActivity.this,"exito",Toast.LENGTH_SHORT).show();
                Uri uploadSessionUri = taskSnapshot.getUploadSessionUri();

            }
        });
    }
    /**
     * Unlike getNameFile, this queries every scheme and returns "" rather than null when no name
     * is found.
     */
    public String getDisplayName(Uri uri) {
        String displayNameFinal = "";
// The query, since it only applies to a single document, will only return
// one row. There's no need to filter, sort, or select fields, since we want
// all fields for one document.
        Cursor cursor = getApplication().getContentResolver().
                query(uri, null, null, null, null, null);

        try {
// moveToFirst() returns false if the cursor has 0 rows. Very handy for
// "if there's anything to look at, look at it" conditionals.
            if (cursor != null && cursor.moveToFirst()) {
// Note it's called "Display Name". This is
// provider-specific, and might not necessarily be the file name.
                displayNameFinal = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            // Closing in finally releases the cursor even when getColumnIndex or getString throws.
            if (cursor != null) {
                cursor.close();
            }
        }


        return displayNameFinal;
    }

    /**
     * Dialog whose three buttons pass the gallery, camera and document choices on to the host
     * activity. It is public static so the fragment manager can recreate it through its
     * no-argument constructor.
     */
    public static class frangmentSelectItemsFile extends DialogFragment implements View.OnClickListener {
        private FloatingActionButton btngaleria;
        private FloatingActionButton btnCamara;
        private FloatingActionButton document;
        /**
         * The host activity seen through the callback interface, set in onViewCreated.
         */
        private interfaceSelectItemsFilesCases interfaceSelectItemsFilesCases;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.select_items_files_cases,container,false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The host activity must implement the callback interface or this cast throws
            // ClassCastException; CreateCasesActivity does.
            interfaceSelectItemsFilesCases =(interfaceSelectItemsFilesCases)getActivity();
            btngaleria= view.findViewById(R.id.btngaleria);
            btnCamara= view.findViewById(R.id.btnCamara);
            document= view.findViewById(R.id.document);
            btngaleria.setOnClickListener(this);
            btnCamara.setOnClickListener(this);
            document.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Each button maps to one host callback, and that callback dismisses this dialog
            // before it launches its picker.
            int id = v.getId();
            switch (id){
                case R.id.btngaleria:
                    interfaceSelectItemsFilesCases.photoGalery();
                    break;
                case R.id.btnCamara:
                    interfaceSelectItemsFilesCases.camare();
                    break;
                case R.id.document:
                    interfaceSelectItemsFilesCases.documentGalery();
                    break;
                default:
                    break;
            }
        }
    }
}
