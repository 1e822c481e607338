/*
 * Runs the resident login screen. On start it asks for the runtime and overlay permissions and
 * goes straight to HomeActivity when a session is already stored; otherwise it loads the
 * neighborhood list into a searchable spinner and sends the document, password and selected
 * neighborhood to the token service. A successful login saves the session fields in Data and opens
 * WelcomeActivity. Password recovery goes by e-mail or SMS, and a reply SMS reaches update()
 * through the static ObservableObject, which fills the password and logs in. Each failed request
 * stores a retry key in actionPostProgress, which the fail-screen timers later use to run the same
 * request again.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.abdularis.civ.AvatarImageView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.dialog.DialogResNotHability;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.fragment.FragmentRecoverPassword;
import com.lorranex.android.olymposoft.interfaces.OnListenerTypeRecoverPassword;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Country;
import com.lorranex.android.olymposoft.receiver.smsReceiver;
import com.lorranex.android.olymposoft.service.CountriesService;
import com.lorranex.android.olymposoft.service.RegisterToFCMService;
import com.lorranex.android.olymposoft.service.ServiceFactory;
import com.lorranex.android.olymposoft.service.TokenService;
import com.lorranex.android.olymposoft.util.AppSignatureHelper;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each interface has its own job: Observer receives SMS intents, OnClickListener handles the
 * retry, QR, new-neighborhood and forgot-password buttons, interfaceProgressTime gets the end of
 * the failure-screen timers, OnListenerTypeRecoverPassword gets the recovery channel, and
 * OnItemSelectedListener follows the neighborhood spinner.
 */
public class LoginActivity extends OlympoSoftActivity implements Observer, View.OnClickListener, interfaceProgressTime, OnListenerTypeRecoverPassword, AdapterView.OnItemSelectedListener {

    /**
     * Request code sent with the batch permission request made at the top of onCreate.
     */
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 3;
    /**
     * Request code used to open the system overlay-permission page and to recognise its return in
     * onActivityResult.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE= 2323;
    private ArrayAdapter<String> comboAdapter;
    private SearchableSpinner spinnerCountry;
    private TextView textViewNameResidente,textViewNameBarrio,textViewVersionApp,titleSplashBienvenida;
    private AvatarImageView profile_image_splash;

    private Button nuevoBarrio;

    private ImageView imageQR;
    private TextView btnFailInternet;
    private TextView btnFailApp;
    /**
     * Neighborhood list from CountriesService. It is null until the first successful response, and
     * both form checks refuse to continue while it is null. Spinner position p maps to
     * countries.get(p - 1) because position 0 is a placeholder.
     */
    private List<Country> countries;
    /**
     * Name of the last request that failed ("countries", "iniciarSesion", "sendPasswordEmail" or
     * "sendPasswordTel"), read by the two retry dispatchers. The initial empty value matches no
     * case, so a retry before any failure does nothing.
     */
    private String actionPostProgress = "";
    /**
     * onCreate checks these by index 0, 1 and 2, so the order of the array matters.
     */
    private String[] permissions= new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS};

    // UI references.
    private AutoCompleteTextView documentTextView;
    private EditText passwordTextView;
    /**
     * Set only by onItemSelected and null while the placeholder is selected. Login and both
     * recovery requests read its id, so they depend on a prior selection.
     */
    private Country selectedCountry;
    /**
     * document and password are copied from the fields by isValidForm (document also by
     * isValidFormRequestPass). Every request and every retry sends these copies.
     */
    private String document;
    private String password, neighborhood;
    //prueba sms
    private smsReceiver smsReceiver;


    /**
     * The login redirect is decided before super.onCreate, so a stored session never shows the
     * login layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If any one of the three permissions is missing, all three are requested. The request is
        // asynchronous and does not stop the rest of onCreate.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) !=
                PackageManager.PERMISSION_GRANTED
                ||  ActivityCompat.checkSelfPermission(this, permissions[1]) !=
                PackageManager.PERMISSION_GRANTED
                ||  ActivityCompat.checkSelfPermission(this, permissions[2]) !=
                PackageManager.PERMISSION_GRANTED
                ){

            ActivityCompat.requestPermissions(this,permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);

        }
        // The overlay permission is requested only from Android Q on, and only when it is not
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                requestOverlayPermission();
            }

        }
        //prueba sms
        smsReceiver = new smsReceiver();
        // Registering as an observer lets an SMS handed to ObservableObject reach update().
        // onDestroy removes the registration again.
        ObservableObject.getInstance().addObserver(this);
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // Only SMS_RETRIEVED broadcasts from senders holding the given permission are delivered.
        // The receiver is registered here on every creation and unregistered in onStop.
        registerReceiver(smsReceiver,intentFilter,"com.google.android.gms.auth.api.phone.permission.SEND",null);
        // With a stored session, the "notification" extra is passed on as "notificationId" to
        // HomeActivity and this screen finishes. Otherwise the saved version URL is cleared;
        // onItemSelected saves it again when a neighborhood is picked.
        if (Data.getLogedIn()) {
            String notificationExtraID = getIntent().getStringExtra("notification");
            Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("notificationId", notificationExtraID);
            startActivity(i);
            finish();
        } else {
            //primera inicializacion
            Data.saveUrlVersion(null);
        }
        super.onCreate(savedInstanceState);

        // After the redirect above, this returns before any layout is inflated, so the view
        // lookups below never run for a logged-in user.
        if (Data.getLogedIn()) {
            return;
        }
        setContentView(R.layout.activity_login);
        // A non-null value makes the block at the end of onCreate fetch a fresh FCM token and show
        // the not-enabled dialog for the stored document.
        String noHabilitado = getIntent().getStringExtra("NoHabiitado");
        String ver = "";
        // Shows the installed version name on the form. A lookup failure is only logged, and the
        // label keeps its layout text.
        try {
            ver = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textViewVersion = findViewById(R.id.ver_code);
            textViewVersion.setText(ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        imageQR = findViewById(R.id.imageQR);
        imageQR.setOnClickListener(this);
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
        // Set up the login form.
        documentTextView = findViewById(R.id.document);
        spinnerCountry = findViewById(R.id.neighborhood);
        spinnerCountry.setOnItemSelectedListener(this);
        spinnerCountry.setTitle("Seleccione su Barrio");
        spinnerCountry.setPositiveButton("CERRAR");

        nuevoBarrio = findViewById(R.id.nuevoBarrio);
        nuevoBarrio.setOnClickListener(this);


        passwordTextView = findViewById(R.id.password);


        // The IME action with id R.id.login, or IME_NULL such as Enter on a hardware keyboard,
        // submits the form the same way as the sign-in button.
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only fills the splash texts and logo. attemptLogin shows the splash, and
                // only after the form passes validation.
                setViewSplash();
                attemptLogin();
            }
        });
        Button mForgotPass = findViewById(R.id.forgot_pass);
        mForgotPass.setOnClickListener(this);

        // Loads the neighborhoods asynchronously. Until it succeeds, login and recovery stop with
        // the waiting toast.
        requestCountries();
        if( noHabilitado != null){
            // Rotates the FCM token on a background thread while the dialog for the not-enabled
            // resident appears.
            setTokenFirebaseInstanceId();
            DialogResNotHability dialogResNotHability=new DialogResNotHability(this);
            dialogResNotHability.setDocumento(Data.getDocument()) ;
            dialogResNotHability.show();
        }
    }
    /**
     * Opens the system overlay settings page for this package. The result comes back to
     * onActivityResult under ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE. The only caller
     * already checks for Q, so the M check always passes there.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android M Or Over
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    private void callFCMService() {
        JSONObject requestPushAsunto = new JSONObject();
        JSONObject jsonRes = new JSONObject();
        try {
            requestPushAsunto.put("cuenta", Data.getAccount());
            requestPushAsunto.put("token", Data.getToken());
            jsonRes.put("Dni", Data.getDocument());
            jsonRes.put("TokenPush", "");
            requestPushAsunto.put("oResidente", jsonRes);
        } catch (JSONException e) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                requestPushAsunto.toString());

        RegisterToFCMService.registerToNotifications(body, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    String estado = response.body().estado;
                    if (!estado.equals("ok")) {

                        String log = response.body().log;
                        switch (log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent nextIntent = new Intent(LoginActivity.this, LoginActivity.class);
                                nextIntent.putExtra("NoHabiitado","Residente no habilitado para usar app");
                                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(nextIntent);
                                finish();
                                break;
                            default:

                                break;
                        }

                    }
                } catch (Exception ex) {
                    callFCMService();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                callFCMService();
            }
        });
    }
    /**
     * Deletes the Firebase instance ID and then asks for a new token, which is saved in Data. Both
     * calls block, so they run on a new thread. If an IOException occurs, the stored FCM token is
     * not overwritten.
     */
    private void setTokenFirebaseInstanceId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    String tokenFCM = FirebaseInstanceId.getInstance().getToken();
                    Data.saveFCMToken(tokenFCM);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unregistering a receiver that is not registered throws. The empty catch ignores that and any
     * other failure, so a repeated onStop cannot crash the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try{
            unregisterReceiver(smsReceiver);
        }catch (Exception e){

        }

    }

    /**
     * Fills the splash overlay from the last session stored in Data: the resident name, the
     * neighborhood name, the app version with a "Versión " prefix and the neighborhood logo.
     */
    private void setViewSplash() {
        textViewNameResidente=findViewById(R.id.textViewNameResidente);
        profile_image_splash=findViewById(R.id.profile_image_splash);
        textViewNameBarrio=findViewById(R.id.textViewNameBarrio);
        textViewVersionApp=findViewById(R.id.textViewVersionApp);
        titleSplashBienvenida=findViewById(R.id.titleSplashBienvenida);
        titleSplashBienvenida.setText("INICIANDO SESIÓN");
        // A null name is shown as empty text instead of the word "null"; the same holds for the
        // neighborhood below.
        if( Data.getResidentName() !=null) {
            textViewNameResidente.setText("" + Data.getResidentName());
        } else {
            textViewNameResidente.setText("");
        }
        if( Data.getNeighborhoodName() !=null) {
            textViewNameBarrio.setText("" + Data.getNeighborhoodName());
        } else {
            textViewNameBarrio.setText("");
        }
        String ver = "";
        try {
            ver = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersionApp.setText("Versión " + ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The logo path is built from the stored account, so account 12 gives
        // .../AppResidentes/LogoBarrio/Logo12.png under external storage. When the file is
        // missing, the grey user icon is shown.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppResidentes/LogoBarrio/" +"Logo"+ Data.getAccount() + ".png");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            profile_image_splash.setImageBitmap(bitmap);
        } else {
            profile_image_splash.setImageResource(R.drawable.ic_user_gris);
        }
    }

    private void pickNeighborhood() {
        if (countries == null) {
            Toast.makeText(LoginActivity.this, R.string.waiting_for_neighborhood, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccionar barrios");
        final int dimension = countries.size();
        final String[] neighborhoods = new String[dimension];
        for (int i = 0; i < dimension; i++) {
            neighborhoods[i] = countries.get(i).getName();
        }
        builder.setItems(neighborhoods, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCountry = countries.get(which);
            }
        });
        builder.show();
    }

    private void requestCountries() {
        // An "error" estado shows a toast and calls requestCountries again at once. Any other
        // estado replaces countries and rebuilds the spinner adapter.
        CountriesService.request(new Callback<TablasResult<Country>>() {
            @Override
            public void onResponse(Call<TablasResult<Country>> call, Response<TablasResult<Country>> response) {
                try {

                    if (response.body().resultado.estado.equals("error")) {
                        Toast.makeText(LoginActivity.this, R.string.neighborhood_info_error, Toast.LENGTH_LONG ).show();
                        requestCountries();
                    } else {
                        countries = response.body().data;
                        // "BARRIOS" is added first as the placeholder at position 0, so
                        // neighborhood i appears at position i + 1. onItemSelected subtracts one
                        // to undo this.
                        final List<String> listReciclador = new ArrayList<String>();
                        listReciclador.add("BARRIOS");
                        for (int i = 0; i < countries.size(); i++) {
                            listReciclador.add(countries.get(i).getName());
                        }
                        comboAdapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.simple_spinner_item_blanco, listReciclador);
                        comboAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerCountry.setAdapter(comboAdapter);
                        Toast.makeText(LoginActivity.this, R.string.neighborhood_info_downloaded, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    setActionPostProgress("countries");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Country>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("countries");
                // isNetDisponible chooses between the app-failure and no-connection screens. Both
                // retry the same stored key.
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If a field is missing, no actual login attempt is made.
     */

    private void attemptLogin() {
        // isValidForm also rereads the document and password fields. So a retry started through
        // the failure screens sends the current field contents, not the ones from the failed
        // attempt.
        if (!isValidForm()) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();

            return;
        }

        showSplash();

        // The body carries the stored token, the selected neighborhood id as "cuenta", the
        // document as "residente" and the password as "contraseña".
        JSONObject tokenRequest = new JSONObject();
        try {
            tokenRequest.put("token", Data.getToken());
            tokenRequest.put("cuenta", selectedCountry.getId());
            tokenRequest.put("residente", document);
            tokenRequest.put("contraseña", password);
        } catch (JSONException e) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), tokenRequest.toString());

        TokenService tokenService = ServiceFactory.Token.create();
        final Call<TokenResult> call = tokenService.token(body);

        call.enqueue(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                try {
                    // An "error" estado hides the splash and progress. The log text is shown as a
                    // toast, except for the not-enabled log, which opens DialogResNotHability for
                    // the entered document.
                    if (response.body().getResultado().estado.equals("error")) {
                        hideSplash();
                        hideProgress();
                        switch (response.body().getResultado().log) {
                            case "Residente no habilitado para usar app":
                                DialogResNotHability dialogResNotHability=new DialogResNotHability(LoginActivity.this);
                                dialogResNotHability.setDocumento(document);
                                dialogResNotHability.show();
                                break;
                            default:
                                Toast.makeText(LoginActivity.this, response.body().getResultado().log, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }else {
                        // Clears every session field before the new values are written. finish()
                        // only marks the activity to close, so the saves and the startActivity
                        // below still run.
                        deleteData();
                        finish(); //Finish thisActivity
                        TokenResult tokenResult = response.body();
                        Data.saveUrlVersion(tokenResult.getUrlVersion());
                        Data.saveToken(tokenResult.getToken());
                        Data.savePassword(password);
                        // The neighborhood id is stored as a number. A non-numeric id throws
                        // NumberFormatException, which the catch below turns into the failure
                        // screen with "iniciarSesion" as the retry key.
                        Data.saveAccount(Integer.parseInt(selectedCountry.getId()));
                        // The server's retorno text is split by OlympoSoftUtil into the client
                        // value and the resident name.
                        Data.saveResident(OlympoSoftUtil.getCliente(tokenResult.getResultado().retorno));
                        Data.saveDocument(document);
                        Data.saveResidentName(OlympoSoftUtil.getResidente(tokenResult.getResultado().retorno));
                        Data.saveNeighborhoodName(selectedCountry.getName());
                        Data.saveLoginMode(OlympoSoftConst.MANUAL_LOGGED);
                        Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception ex){
                    setActionPostProgress("iniciarSesion");
                    showFailApp();

                }
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                // A failed call hides the splash and records "iniciarSesion", so the failure
                // screen's retry runs attemptLogin again.
                hideSplash();
                setActionPostProgress("iniciarSesion");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Asks the token service to send a recovery e-mail for the selected neighborhood and document,
     * both set earlier by isValidFormRequestPass. On success, the response's log field holds the
     * target address, which is shown masked.
     */
    public void sendPasswordEmail() {
        showProgress();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("cuenta", selectedCountry.getId());
            jsonBody.put("residente", document);
        } catch (JSONException e) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());


        TokenService requestPassword = ServiceFactory.Token.create();
        final Call<Resultado> call;
        call = requestPassword.requestPass(body);

        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                hideProgress();
                try {
                    if (response.body().estado.equals("error")) {
                        dialogAlert(response.body().log, response.body().retorno);
                    } else {
                        String mask="";
                        String mail = response.body().log;
                        // The mask keeps the first two characters of the local part. For a local
                        // part abcdef, hiddenPart is cdef and is replaced by ****, giving ab****
                        // followed by @ and the domain unchanged. A missing '@' or an '@' before
                        // index 2 makes substring throw, which ends in the failure screen.
                        String hiddenPart = mail.substring(2,mail.indexOf("@"));
                        for(int i=0; i< hiddenPart.length(); i++){
                            mask+="*";
                        }
                        String maskedMail = response.body().log.replace(hiddenPart,mask);

                        String titulo = "Solicitud de recuperación correcta.";
                        String mensaje = "La contraseña se envió a "+ maskedMail;
                        dialogAlert(titulo, mensaje);
                    }

                } catch (Exception ex) {
                    setActionPostProgress("sendPasswordEmail");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("sendPasswordEmail");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }
    /**
     * Sends the same recovery request with an added "numero" field. It first starts the SMS
     * Retriever so a reply SMS can be picked up by smsReceiver and passed to update().
     */
    public void sendPasswordTel() {
        showProgress();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("cuenta", selectedCountry.getId());
            jsonBody.put("residente", document);
            jsonBody.put("numero", "num");
        } catch (JSONException e) {
            return;
        }
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
        appSignatureHelper.getAppSignatures();
        recuperadorSMS();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());


        TokenService requestPassword = ServiceFactory.Token.create();
        final Call<Resultado> call;
        call = requestPassword.requestPass(body);

        call.enqueue(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                hideProgress();
                try {
                    if (response.body().estado.equals("error")) {
                        dialogAlert(response.body().log, response.body().retorno);
                    } else {
                        //se eliminan espacios y caracteres no numericos
                        String number = response.body().log.replaceAll("\\s","");
                        // After whitespace is removed, getNumero also drops every remaining
                        // non-digit, such as '+', '-' or '('.
                        number = LoginActivity.getNumero(number);

                        String mask="";
                        // Only the last four digits stay visible. For "12 345-6789", number
                        // becomes 123456789, hiddenDigits is 12345, and the dialog shows
                        // *****6789. Fewer than four digits makes substring throw, which the catch
                        // turns into the failure screen.
                        String hiddenDigits = number.substring(0,number.length()-4);
                        for(int i=0; i< hiddenDigits.length(); i++){
                            mask+="*";
                        }
                        number = number.replace(hiddenDigits,mask);

                        String titulo="";
                        String mensaje = "Se envió la contraseña al número: "+ number;
                        dialogAlert(titulo, mensaje);
                    }

                } catch (Exception ex) {
                    setActionPostProgress("sendPasswordTel");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("sendPasswordTel");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }
    /**
     * Starts the Play services SMS Retriever. For a limited time, a matching SMS arrives as the
     * SMS_RETRIEVED broadcast registered in onCreate. The success and failure listeners take no
     * action.
     */
    private void recuperadorSMS() {
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
// SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);

// Starts SmsRetriever; the matching SMS message is delivered via a Broadcast Intent with
// action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = client.startSmsRetriever();

// Listen for success/failure of the start Task.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever
            }
        });
    }
    /**
     * Keeps only the digit characters of cadena, in order, so "(011) 45-67" gives "0114567" and an
     * input with no digits gives an empty string. Character.isDigit also accepts non-ASCII digits.
     */
    public static String getNumero(String cadena){
        char[] arrayCadena=cadena.toCharArray();
        String resultado="";
        for (int i=0;i<cadena.length();i++)
            if (Character.isDigit(arrayCadena[i]))
                resultado=resultado+arrayCadena[i];
        return resultado;
    }

    /**
     * Request code 1 is the QR scan started from onClick. When the scan returns OK with qrLogon
     * true, this screen closes and WelcomeActivity opens without a manual login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean qrLogon = data.getBooleanExtra("qrLogon", false);
            if (qrLogon) {
                finish();
                Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        }if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(getApplicationContext());
            }
        }
    }


    /**
     * Shows a dialog that can only be dismissed. The OK listener is empty, so the button just
     * closes it.
     */
    private void dialogAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * While the neighborhoods are still loading, this toasts and returns false, and attemptLogin
     * then adds its own fill-all-fields toast. Otherwise it clears the field errors, copies the
     * field texts into document and password, and requires both to be non-empty and a neighborhood
     * to be selected.
     */
    public boolean isValidForm() {
        if (countries == null) {
            Toast.makeText(this, R.string.waiting_for_neighborhood, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Reset errors.
        documentTextView.setError(null);
        passwordTextView.setError(null);

        document = documentTextView.getText().toString();
        password = passwordTextView.getText().toString();

        return (document.length() > 0 && password.length() > 0 &&  selectedCountry != null);
    }

    /**
     * The recovery variant of isValidForm: it needs only a document and a neighborhood, and leaves
     * the password field and the password value untouched.
     */
    public boolean isValidFormRequestPass() {
        if (countries == null) {
            Toast.makeText(this, R.string.waiting_for_neighborhood, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reset errors.
        documentTextView.setError(null);

        document = documentTextView.getText().toString();

        return document.length() > 0 &&  selectedCountry != null;
    }

    @Override
    public boolean enableToolbar() {
        return false;
    }
    /**
     * Opens NotificationActivity whenever a local "update-message" broadcast arrives. Registration
     * in onResume and removal in onPause limit this to the time the screen is in the foreground.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent(LoginActivity.this, NotificationActivity.class);
            LoginActivity.this.startActivity(i);
        }
    };

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("update-message"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // ObservableObject is a static singleton. Removing this observer stops it from calling,
        // and keeping a reference to, a destroyed activity.
        ObservableObject.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Resets the token, password, account, resident, document, names and login mode to empty, 0 or
     * NOT_LOGGED. The version URL and FCM token are not touched.
     */
    private void deleteData() {
        Data.saveToken("");
        Data.savePassword("");
        Data.saveAccount(0);
        Data.saveResident("");
        Data.saveDocument("");
        Data.saveResidentName("");
        Data.saveNeighborhoodName("");
        Data.saveLoginMode(OlympoSoftConst.NOT_LOGGED);
    }

    /**
     * Each failure-screen button hides its screen and starts the progress timer. When the timer
     * ends, onPostTimeFailInternet or onPostTimeFailApp reruns the request named in
     * actionPostProgress.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
            case R.id.nuevoBarrio:
                Intent intent = new Intent(this, NeighborhoodNew.class);
                startActivity(intent);
                break;
            case R.id.forgot_pass:
                // Recovery needs a document and a selected neighborhood. FragmentRecoverPassword
                // then asks for the channel and reports it back through OnRbSelected.
                if (!isValidFormRequestPass()) {
                    Toast.makeText(this, R.string.fill_all_fields_forgotpass, Toast.LENGTH_SHORT).show();
                    return;
                }

                FragmentRecoverPassword.typeRecoverPassword(this, this);

                break;
            case R.id.imageQR:

                Intent intentQR = new Intent(this, ScanQRActivity.class);
                // Request code 1 is what onActivityResult matches to handle a QR logon.
                startActivityForResult(intentQR, 1);
                break;
            default:
                break;
        }

    }


    /**
     * Runs the request named by actionPostProgress again. An empty or unknown key does nothing.
     * The key is not cleared, so a later retry repeats it until a new failure sets another one.
     */
    private void actionPostFailApp() {
        hideFailApp();
        switch (getActionPostProgress()) {
            case "countries":
                requestCountries();
                break;
            case "iniciarSesion":
                attemptLogin();
                break;
            case "sendPasswordEmail":
                sendPasswordEmail();
                break;
            case "sendPasswordTel":
                sendPasswordTel();
                break;
        }
    }

    /**
     * Same dispatch as actionPostFailApp, used after the no-connection screen instead of the
     * app-failure screen.
     */
    private void actionPostFailInternet() {
        hideInternet();
        switch (getActionPostProgress()) {
            case "countries":
                requestCountries();
                break;
            case "iniciarSesion":
                attemptLogin();
                break;
            case "sendPasswordEmail":
                sendPasswordEmail();
                break;
            case "sendPasswordTel":
                sendPasswordTel();
                break;
        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    @Override
    public void onPostTimeFailInternet() {
        actionPostFailInternet();
    }

    @Override
    public void onPostTimeFailApp() {
        actionPostFailApp();
    }

    /**
     * "tel" starts the SMS recovery and "email" the e-mail recovery. Any other value is ignored.
     */
    @Override
    public void OnRbSelected(String tipoRecuperarPass) {
        switch (tipoRecuperarPass) {
            case "tel":
                //Requerir POS_SMS
                sendPasswordTel();
                break;
            case "email":
                sendPasswordEmail();
                break;
        }
    }

    /**
     * Receives the SMS_RETRIEVED intent through ObservableObject. The password is the text from
     * index 4 up to "como contrase" with dots removed: "ABCDp4ss.como contraseña" yields "p4ss",
     * which is put in the field, and attemptLogin rereads it from there. A message without that
     * phrase makes substring throw, and the empty catch drops the message.
     */
    @Override
    public void update(Observable o, Object arg) {
        try {
            Intent intent= ((Intent) arg);
            String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            String smsPassword = message.substring(4,message.indexOf("como contrase"));
            passwordTextView = findViewById(R.id.password);
            passwordTextView.setText("" + smsPassword.replace(".",""));
            if (smsPassword!=null && !(smsPassword.equals(""))){
                attemptLogin();
            }
        }catch(Exception e){

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendPasswordTel();
                }
        }
    }

    /**
     * Process-wide singleton Observable that carries the SMS intent from the receiver to observers
     * such as this activity. java.util.Observable calls update() on the thread that calls
     * updateValue.
     */
    public static class ObservableObject extends Observable{
        private static ObservableObject instance =  new ObservableObject();

        public static ObservableObject getInstance(){
            return instance;
        }

        private ObservableObject(){

        }
        /**
         * setChanged must come right before notifyObservers, because Observable skips notification
         * when no change is flagged. The lock keeps the two steps together when several threads
         * call this at once.
         */
        public void updateValue(Object data){
            synchronized (this){
                setChanged();
                notifyObservers(data);
            }
        }
    }

    /**
     * Position 0 is the "BARRIOS" placeholder and clears the selection. Position p selects
     * countries.get(p - 1) and saves its version URL, so position 3 picks the neighborhood at
     * index 2.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 0) {
            selectedCountry=null;
        } else {
            selectedCountry = countries.get(position - 1);
            Data.saveUrlVersion(countries.get(position - 1).getVersion());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
