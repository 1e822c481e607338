/*
 * Runs the resident's home screen. It shows a splash with the resident, the neighborhood and the
 * logo, refreshes the session token, then loads from the server the options enabled for the
 * account and lists them, with a fixed suggestion entry added at the end. Each server action
 * (menu, push registration, remote access, QR gate, PIN check, panic alert, suggestion) builds a
 * JSON body from the session values in Data and handles the answer in a Retrofit callback on this
 * activity. When an answer reports an expired or invalid token, the callback stores the action's
 * name in actionPostProgress and asks for a new token; the token callback, or the retry buttons of
 * the failure screens, read that name to run the action again. A rejected resident is logged out
 * and sent to the login screen with the task cleared.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.abdularis.civ.AvatarImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.HomeOptionsAdapter;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.ResultadoHome;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.fragment.FragmentSugerencias;
import com.lorranex.android.olymposoft.fragment.FragmentValidarPinQR;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Home;
import com.lorranex.android.olymposoft.model.PuestoAccesoCantidad;
import com.lorranex.android.olymposoft.notification.OlympoSoftInstanceIDService;
import com.lorranex.android.olymposoft.service.HomeService;
import com.lorranex.android.olymposoft.service.PanicService;
import com.lorranex.android.olymposoft.service.PinResindenteService;
import com.lorranex.android.olymposoft.service.PuestoAccesoCuentaService;
import com.lorranex.android.olymposoft.service.RegisterToFCMService;
import com.lorranex.android.olymposoft.service.ServiceFactory;
import com.lorranex.android.olymposoft.service.SugerenciaService;
import com.lorranex.android.olymposoft.service.TipoAppResidenteService;
import com.lorranex.android.olymposoft.service.TokenService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own listener for list taps, clicks, token answers, retry timers and both
 * dialogs, so all of those callbacks share the fields below.
 */
public class HomeActivity extends OlympoSoftActivity implements OnListInteractionListener, Callback<TokenResult>, View.OnClickListener
        , interfaceProgressTime, FragmentSugerencias.DialogListener, FragmentValidarPinQR.ValidarPinDialogListener {

    /**
     * Both runtime permission requests in onCreate use this code, so onRequestPermissionsResult
     * cannot tell which one answered and checks the storage write permission itself.
     */
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 3;

    private AvatarImageView profile_image_splash;
    private TextView textViewNameResidente, textViewVersionApp;

    /**
     * Name of the server action to run again after a token refresh or a retry. It is empty until
     * onCreate sets "home". The values used are "home", "panic", "FCMToken", "puestoAccesoPinQR",
     * "ValidarPin" and "openAccess247".
     */
    private String actionPostProgress = "";

    /**
     * Holds whichever panic dialog was built last. Each builder replaces it, and onClick and
     * generateAlert dismiss only this one.
     */
    private Dialog dialogPanic;
    private TextView btnFailInternet, btnFailApp;
    private TextView btnEnviarAletPanic, btnCancelAlertPanic;
    private FloatingActionButton floatinbtnPanic;
    /**
     * onCreate checks this array by index, so a new entry also needs its own check there.
     */
    private String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};

    /**
     * Both lists are rebuilt on each successful menu load. homeArrayList feeds the list adapter,
     * and itemsProfiles carries the profile-only options to the profile screen.
     */
    private ArrayList<Home> homeArrayList;
    private ArrayList<Home> itemsProfiles;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageView btnImagenCodeQR;
    private FragmentSugerencias sugerencias;
    private FragmentValidarPinQR validarPinQR;

    /**
     * Set to true when the menu holds an enabled alert-button option. Nothing here sets it back to
     * false. validaVisibilitiFloatBtnPanic and restorePanicButton read it.
     */
    private boolean isVistibleBtnFloatAlert = false;

    private boolean init = true;
    private final int DURATION_SPLASH = 6000;
    private TextView textViewNameBarrio;
    /**
     * The last PIN sent for validation, kept so that a token refresh or a retry sends the same PIN
     * again.
     */
    private String validarPin = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Asks for storage read, camera and contacts together when any one of the three is
        // missing. The answer arrives in onRequestPermissionsResult under the shared request code.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, permissions[2]) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);
        }

        showSplash();

        // A non-null notificationId sends the user straight on: to the reservation screen when the
        // type is "RESERVA", and to the notification screen for any other type, including a null
        // one.
        String notificationId = getIntent().getStringExtra("notificationId");
        String tipoNotification = getIntent().getStringExtra("tipoNotification");

        // finish() does not end this method: once super.onCreate has run, the method returns
        // before the layout and the network calls when the notification screen was started.
        if (notificationId != null) {
            if (tipoNotification != null && tipoNotification.equals("RESERVA")) {
                Intent intent = new Intent(this, ReservationActivity.class);
                intent.putExtra("notificationId", notificationId);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("notificationId", notificationId);
                startActivity(intent);
                finish();
            }
        }

        super.onCreate(savedInstanceState);

        if (notificationId != null) {
            return;
        }
        // The layout is set only on the normal path, and every view lookup below depends on it.
        setContentView(R.layout.activity_home);

        // Fills the splash views from stored data before any network call, so the splash shows the
        // resident's name and logo while the token is refreshed.
        setViewSplash();

        btnImagenCodeQR = findViewById(R.id.btnImagenCodeQR);
        btnImagenCodeQR.setOnClickListener(this);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        floatinbtnPanic = findViewById(R.id.floatinbtnPanic);
        floatinbtnPanic.setOnClickListener(this);
        // Stays hidden until a menu answer enables the alert option.
        floatinbtnPanic.hide();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // "home" makes a successful token refresh continue with setHomeMenu.
        setActionPostProgress("home");

        // When the intent carries notTipoId, the menu loads with the stored token. Otherwise the
        // token is refreshed first, and the menu follows from onResponse because the pending
        // action is "home".
        if (getIntent().getStringExtra("notTipoId") != null) {
            showSplash();
            setHomeMenu();

        } else {
            updateToken();
        }

        // The version name goes into ver_code on the home layout, and setViewSplash shows the same
        // value on the splash. An unknown package only prints the trace and leaves the text as the
        // layout set it.
        String versionName = null;
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textVerCode = findViewById(R.id.ver_code);
            textVerCode.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Below API 23 permissions are granted at install, so the logo loads at once. From API 23
        // on, without storage write access, the logo waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MULTIPLE_PERMISSIONS_REQUEST_CODE);

            } else {
                downloadAndGetImage();
            }
        } else {
            downloadAndGetImage();
        }

        // Each normal creation marks the session as logged in and reports the app type.
        Data.saveLogedIn(true);
        updateTipoApp();

    }

    private void setViewSplash() {
        textViewNameResidente = findViewById(R.id.textViewNameResidente);
        profile_image_splash = findViewById(R.id.profile_image_splash);
        textViewNameBarrio = findViewById(R.id.textViewNameBarrio);
        textViewVersionApp = findViewById(R.id.textViewVersionApp);

        textViewNameResidente.setText(Data.getResidentName() + "");
        textViewNameBarrio.setText(Data.getNeighborhoodName() + "");

        String versionName = null;
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersionApp.setText("Versión " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Uses the same cached logo path as downloadAndGetImage. When no file exists yet, the
        // splash avatar shows the grey user drawable instead.
        File sdCard = Environment.getExternalStorageDirectory();
        File file = new File(sdCard.getAbsolutePath() + "/" + "AppResidentes/LogoBarrio/" + "Logo" + Data.getAccount() + ".png");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            profile_image_splash.setImageBitmap(bitmap);
        } else {
            profile_image_splash.setImageResource(R.drawable.ic_user_gris);
        }
    }

    /**
     * Reports app type "A" with the account, token and document. The callback calls this method
     * again after a non-ok state, an unreadable answer or a transport failure, so the same report
     * is sent again.
     */
    private void updateTipoApp() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("dni", Data.getDocument());
            jsonObject.put("tipoApp", "A");
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is sent and the callback never runs, so there
            // is no resend either.
            return;
        }

        RequestBody request = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

        TipoAppResidenteService.updateTipoAppResidente(request, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    if (!response.body().estado.equals("ok")) {
                        updateTipoApp();
                    }
                } catch (Exception e) {
                    updateTipoApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                updateTipoApp();
            }
        });
    }

    /**
     * Metodo para conbsultar las opciones que estan habilitadas y poder mostarlas
     */
    private void setHomeMenu() {
        // Sends only the account and token. On "ok" the splash and progress close, and push
        // registration is requested again on each successful load.
        HomeService.actionHome(getRequest(), new Callback<ResultadoHome>() {
            @Override
            public void onResponse(Call<ResultadoHome> call, Response<ResultadoHome> response) {
                try {
                    if (response.body().estado.equals("ok")) {
                        hideSplash();
                        hideProgress();

                        callFCMService();

                        homeArrayList = new ArrayList<Home>();
                        itemsProfiles = new ArrayList<Home>();
                        // Sorts each entry. For example, LOGOUT "S" goes to itemsProfiles,
                        // BOTONALERTA "S" only sets the panic flag, RESERV "S" becomes a row,
                        // ACCESORAPIDO "N" only stores "N" in Data, and COMUN "N" is dropped. The
                        // list then holds RESERV and Sugerencia.
                        for (int i = 0; i < response.body().oLista.size(); i++) {
                            // The quick-access code stores its habilitado value in Data whether or
                            // not it is "S", and it never becomes a row. onClick reads that value
                            // for the QR button.
                            if (response.body().oLista.get(i).getCodigo().equals("APP_RES_ACCESORAPIDO")) {
                                Data.setAccesoRapido(response.body().oLista.get(i).getHabilitado());
                            }
                            if (response.body().oLista.get(i).getHabilitado().equals("S")) {
                                if (response.body().oLista.get(i).getCodigo().equals("APP_RES_AJUS_NOTIF") ||
                                        response.body().oLista.get(i).getCodigo().equals("APP_RES_CAMB_PASS") ||
                                        response.body().oLista.get(i).getCodigo().equals("APP_RES_LOGOUT")) {
                                    itemsProfiles.add(response.body().oLista.get(i));
                                } else {
                                    if (response.body().oLista.get(i).getCodigo().equals("APP_RES_BOTONALERTA")) {
                                        isVistibleBtnFloatAlert = true;
                                    } else {
                                        if (!response.body().oLista.get(i).getCodigo().equals("APP_RES_ACCESORAPIDO")) {
                                            homeArrayList.add(response.body().oLista.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        // Added after the loop, so the suggestion entry is always the last row.
                        homeArrayList.add(newHome());
                        // Create adapter with the enabled options
                        HomeOptionsAdapter adapter = new HomeOptionsAdapter(homeArrayList, HomeActivity.this);
                        recyclerView.setAdapter(adapter);

                        // This can only show the button. A load without the alert option leaves
                        // the button as it was.
                        validaVisibilitiFloatBtnPanic();

                    } else {
                        // Known token messages refresh the token and then reload the menu. An
                        // invalid resident clears the token and the login flag and restarts at
                        // login. An empty log is ignored, and any other log appears as a toast. A
                        // null log makes the string switch throw, which leads to the catch below.
                        String mensaje = response.body().log;

                        switch (mensaje) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("home");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("home");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            case "":
                                break;
                            default:
                                Toast.makeText(HomeActivity.this, "" + response.body().log, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a null body or a null list, shows the app-failure
                    // screen with "home" pending, so its retry loads the menu again.
                    setActionPostProgress("home");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<ResultadoHome> call, Throwable t) {
                // The connection check picks which failure screen appears. Both screens retry
                // through onPostTimeFailInternet or onPostTimeFailApp, which run the "home"
                // action.
                hideProgress();
                setActionPostProgress("home");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Metodo para verificar sí debe mostrar o no el boton flotante de panico
     */
    private void validaVisibilitiFloatBtnPanic() {
        if (isVistibleBtnFloatAlert) {
            floatinbtnPanic.show();
        }
    }

    /**
     * Builds the suggestion option locally with code APP_RES_SUGERENCIA and habilitado "S".
     * onListInteraction maps a tap on it to the suggestion dialog.
     */
    private Home newHome() {
        Home home = new Home();
        home.setCodigo("APP_RES_SUGERENCIA");
        home.setHabilitado("S");
        home.setDescripcion("");
        home.setId("118");
        home.setNombre("Sugerencia");

        return home;
    }

    /**
     * Builds the body with only the account and token, used by the menu request. It returns null
     * if the JSON cannot be built.
     */
    public RequestBody getRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
        } catch (JSONException e) {
            return null;
        }

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Metodo para actualizar el token del residente
     */
    private void updateToken() {
        // The splash covers the screen while the token request runs. requestToken receives this
        // activity, which implements the token callback below.
        showSplash();

        requestToken(this);
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            // On "ok" the new token and version URL are stored first, so the resumed action sends
            // the fresh token. A null body throws and lands in the catch.
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());

                // After a token refresh the pending action resumes work here.
                switch (getActionPostProgress()) {
                    // The "home" case leaves the splash up until setHomeMenu succeeds, while the
                    // other cases hide it first. Any other pending name, such as "openAccess247",
                    // only keeps the new token.
                    case "home":
                        setHomeMenu();
                        break;
                    case "panic":
                        hideSplash();
                        generateAlert();
                        break;
                    case "FCMToken":
                        hideSplash();
                        callFCMService();
                        break;
                    case "puestoAccesoPinQR":
                        hideSplash();
                        getPuestoAccesoPinCuenta();
                        break;
                    case "ValidarPin":
                        hideSplash();
                        validarPinResidente(validarPin);
                        break;
                }
            } else {
                // Every non-ok answer ends on the app-failure screen. The not-enabled message also
                // logs the resident out and opens login with the NoHabiitado extra before that
                // happens.
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        break;
                }
                hideSplash();
                showFailApp();
            }
        } catch (Exception e) {
            hideSplash();
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // The token request did not complete. The retry button reruns the stored action with the
        // old token, and that action asks for a new token again if the server refuses the old one.
        hideSplash();
        hideProgress();
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }

    /**
     * Consume el wservice para poder registrarse a notificaciones FCM
     */
    private void callFCMService() {
        OlympoSoftInstanceIDService.getFMT();

        // The body is nested: account and token at the top level, with the resident's document and
        // push token inside oResidente.
        JSONObject jsonParam = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonParam.put("cuenta", Data.getAccount());
            jsonParam.put("token", Data.getToken());
            jsonObject.put("Dni", Data.getDocument());
            jsonObject.put("TokenPush", Data.getFCMToken());
            jsonParam.put("oResidente", jsonObject);
        } catch (JSONException e) {
            return;
        }

        RequestBody request = RequestBody.create(MediaType.parse("application/json"), jsonParam.toString());

        RegisterToFCMService.registerToNotifications(request, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {

                try {
                    // An "ok" answer needs no further step. Token errors refresh the token and
                    // resume with "FCMToken", resident errors end the session, and any other log
                    // is ignored.
                    if (!response.body().estado.equals("ok")) {
                        switch (response.body().log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("FCMToken");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("FCMToken");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // An unreadable answer or a null body leaves "FCMToken" pending, so the
                    // failure screen's retry registers again.
                    setActionPostProgress("FCMToken");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("FCMToken");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Muestra el logo del barrio guardado en memoria; si no existe y hay internet, lo descarga
     */
    private void downloadAndGetImage() {
        // The logo is cached under external storage in a file named after the account, the same
        // path setViewSplash reads. When offline with no cached file, the layout's image stays in
        // place.
        File sdCard = Environment.getExternalStorageDirectory();
        File file = new File(sdCard.getAbsolutePath() + "/" + "AppResidentes/LogoBarrio/" + "Logo" + Data.getAccount() + ".png");

        try {
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView imageView = findViewById(R.id.country_image);
                imageView.setImageBitmap(bitmap);
            } else {
                // A download is only attempted when a network is available.
                if (isNetDisponible()) {
                    new DownloadImageTask((ImageView) findViewById(R.id.country_image))
                            .execute("http://www.logos-barrio.example/manager/cuentas/VerImagen?ENTIDAD=CUENTA&CLAVE=" + Data.getAccount() + "&TAMAÑO=L&ORDEN=LogoAppRes");
                }
            }
        } catch (Exception e) {
            // Any error while reading the cached file falls back to a download when online.
            if (isNetDisponible()) {
                new DownloadImageTask((ImageView) findViewById(R.id.country_image))
                        .execute("http://www.logos-barrio.example/manager/cuentas/VerImagen?ENTIDAD=CUENTA&CLAVE=" + Data.getAccount() + "&TAMAÑO=L&ORDEN=LogoAppRes");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both requests from onCreate arrive under this code, so the logo loads only when storage
        // write access is granted at that moment. Below API 23 nothing happens here.
        if (requestCode == MULTIPLE_PERMISSIONS_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadAndGetImage();
                } else {
                    Toast.makeText(this, "Se necesita permisos", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, so a neighborhood name changed elsewhere
        // shows on return. When onCreate finishes the activity on the notification path, Android
        // skips onStart, so this lookup never runs without the layout.
        super.onStart();
        TextView text = findViewById(R.id.country_name);
        text.setText(Data.getNeighborhoodName());
    }

    @Override
    public boolean enableToolbar() {
        return false;
    }

    @Override
    public void onListInteraction(Object item, int position) {
        // Routes a tapped row by its server code. A code with no case here does nothing.
        String option = ((Home) item).getCodigo();
        Intent intent;

        switch (option) {
            case "APP_RES_AUTOR":
                startActivity(new Intent(this, AuthsActivity.class));
                break;
            case "APP_RES_AIKON247":
                openAccess247();
                break;
            case "APP_RES_NOTIF":
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case "APP_RES_RESERV":
                startActivity(new Intent(this, ReservationActivity.class));
                break;
            case "APP_RES_RECLAMOS":
                startActivity(new Intent(this, ClaimsActivity.class));
                break;
            case "APP_RES_COMUN":
                startActivity(new Intent(this, CommuniqueActivity.class));
                break;
            case "APP_RES_PERFIL":
                // The profile screen receives itemsProfiles, the options kept out of the main
                // list, in a bundle stored under "BUNDLE" with the key "arrayListProfile".
                intent = new Intent(this, ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("arrayListProfile", itemsProfiles);
                intent.putExtra("BUNDLE", bundle);
                startActivity(intent);
                break;
            case "APP_RES_MOVIMIENTOS":
                startActivity(new Intent(this, MovementsActivity.class));
                break;
            case "APP_RES_CASOS":
                startActivity(new Intent(this, CasesActivity.class));
                break;
            case "APP_RES_SUGERENCIA":
                // The dialog is not cancelable, so it closes only through onFinishDialog or
                // onAceptDialog.
                FragmentManager fm = getSupportFragmentManager();
                sugerencias = new FragmentSugerencias().newInstance(Data.getResidentName());
                sugerencias.setCancelable(false);
                sugerencias.show(fm, "");
                break;
        }
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {
    }

    public void openAccess247() {
        // Asks the token service for an access address. The body adds the document and password,
        // and encriptado is true only when the login mode is QR_LOGGED.
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", Data.getToken());
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("residente", Data.getDocument());
            jsonObject.put("contraseña", Data.getPassword());
            jsonObject.put("encriptado", (Data.getLoginMode() == OlympoSoftConst.QR_LOGGED) ? true : false);
        } catch (JSONException e) {
            return;
        }

        RequestBody request = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

        TokenService service = ServiceFactory.Token.create();
        Call<TokenResult> call = service.tokenPC(request);
        call.enqueue(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                try {
                    // Only estado "error" with the not-enabled log is acted on. Any other estado
                    // opens retorno as a URI with ACTION_VIEW, so the system chooses the app that
                    // handles it.
                    if (response.body().getResultado().estado.equals("error")) {
                        switch (response.body().getResultado().log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    } else {
                        hideProgress();
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().getResultado().retorno));
                        startActivity(browse);
                    }
                } catch (Exception e) {
                    // This also catches a null body and the ActivityNotFoundException that
                    // startActivity throws when no app handles the URI. "openAccess247" stays
                    // pending, so the retry button runs this method again.
                    setActionPostProgress("openAccess247");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                hideProgress();
                setActionPostProgress("openAccess247");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each retry button hides its screen and starts the retry timer with this activity as the
        // listener. The panic button opens the confirm dialog, whose buttons cancel or send.
        switch (view.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
            case R.id.floatinbtnPanic:
                newAlertaDialog();
                break;
            case R.id.btnCancelAlertPanic:
                dialogPanic.dismiss();
                break;
            case R.id.btnEnviarAletPanic:
                generateAlert();
                break;
            case R.id.btnImagenCodeQR:
                // The flag comes from the last menu load, so before any menu answer it holds
                // whatever Data last stored.
                if (Data.getAccesoRapido().equals("S")) {
                    getPuestoAccesoPinCuenta();
                } else {
                    Toast.makeText(this, "Su barrio no tiene habilitado la generacion de codigo QR", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void getPuestoAccesoPinCuenta() {
        // The progress indicator stays up until either callback hides it.
        showProgress();
        // The panic button is hidden while the request runs, and restorePanicButton puts it back
        // according to the menu flag.
        hidePanicButton();

        PuestoAccesoCuentaService.puestoAccesoPin(new Callback<TablasResult<PuestoAccesoCantidad>>() {
            @Override
            public void onResponse(Call<TablasResult<PuestoAccesoCantidad>> call, Response<TablasResult<PuestoAccesoCantidad>> response) {
                try {
                    hideProgress();
                    restorePanicButton();
                    if (response.body().resultado.getEstado().equals("ok")) {
                        // Only the first entry's count is read. A null or empty list, or a count
                        // of "0", opens the QR screen directly. A count such as "3" opens the PIN
                        // dialog, whose accept leads to validarPinResidente.
                        List<PuestoAccesoCantidad> puestoAccesoPinCuentasRealizadas = response.body().data;

                        if (puestoAccesoPinCuentasRealizadas == null || puestoAccesoPinCuentasRealizadas.size() <= 0) {
                            Intent intent = new Intent(HomeActivity.this, CodeQRActivity.class);
                            startActivity(intent);
                        } else {
                            if (!puestoAccesoPinCuentasRealizadas.get(0).getCantidad().equals("0")) {
                                FragmentManager fm = getSupportFragmentManager();
                                validarPinQR = FragmentValidarPinQR.newInstance();
                                validarPinQR.setCancelable(false);
                                validarPinQR.show(fm, "");
                            } else {
                                Intent intent = new Intent(HomeActivity.this, CodeQRActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // Token errors refresh the token and resume with "puestoAccesoPinQR". An
                        // invalid resident ends the session, and any other log is shown as a
                        // toast.
                        switch (response.body().resultado.log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("puestoAccesoPinQR");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("puestoAccesoPinQR");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                Toast.makeText(HomeActivity.this, "" + response.body().resultado.log, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // An unreadable answer leaves "puestoAccesoPinQR" pending, so the failure
                    // screen's retry asks again.
                    setActionPostProgress("puestoAccesoPinQR");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<PuestoAccesoCantidad>> call, Throwable t) {
                hideProgress();
                // The button is restored before the failure screen appears, so it matches the menu
                // flag again.
                restorePanicButton();
                setActionPostProgress("puestoAccesoPinQR");

                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    private void newAlertaDialog() {
        // The dialog is not cancelable, so only its two buttons close it: cancel dismisses it and
        // send runs generateAlert, both through this activity's onClick.
        dialogPanic = new Dialog(this);
        dialogPanic.setCancelable(false);
        dialogPanic.setContentView(R.layout.content_alert_panic);
        dialogPanic.create();
        dialogPanic.show();

        btnEnviarAletPanic = dialogPanic.findViewById(R.id.btnEnviarAletPanic);
        btnEnviarAletPanic.setOnClickListener(this);

        btnCancelAlertPanic = dialogPanic.findViewById(R.id.btnCancelAlertPanic);
        btnCancelAlertPanic.setOnClickListener(this);
    }

    /**
     * The success dialog wires only the cancel button, so it can be closed but cannot send again.
     */
    private void alertaResponseOkDialog() {
        dialogPanic = new Dialog(this);
        dialogPanic.setCancelable(false);
        dialogPanic.setContentView(R.layout.content_response_alert_panic);
        dialogPanic.create();

        btnEnviarAletPanic = dialogPanic.findViewById(R.id.btnEnviarAletPanic);
        btnCancelAlertPanic = dialogPanic.findViewById(R.id.btnCancelAlertPanic);
        btnCancelAlertPanic.setOnClickListener(this);
        dialogPanic.show();
    }

    /**
     * The error dialog shows the given text and wires both buttons, so its send button retries
     * generateAlert.
     */
    private void alertaResponseErrorDialog(String textMessage) {
        dialogPanic = new Dialog(this);
        dialogPanic.setCancelable(false);
        dialogPanic.setContentView(R.layout.content_response_error_alert_panic);
        dialogPanic.create();
        TextView textMsg = dialogPanic.findViewById(R.id.textMessage);
        textMsg.setText("" + textMessage);

        btnEnviarAletPanic = dialogPanic.findViewById(R.id.btnEnviarAletPanic);
        btnEnviarAletPanic.setOnClickListener(this);
        btnCancelAlertPanic = dialogPanic.findViewById(R.id.btnCancelAlertPanic);
        btnCancelAlertPanic.setOnClickListener(this);
        dialogPanic.show();
    }

    /**
     * Genera la llamada al wservice para poder generar la notificación del panico
     */
    private void generateAlert() {
        // dialogPanic must already exist. Each caller arrives after a panic dialog was built: the
        // send button belongs to one, and "panic" is set only inside this method's own callback.
        showProgress();
        dialogPanic.dismiss();
        PanicService.actionPanic(getRequestPanic(), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    hideProgress();
                    if (response.body().estado.equals("ok")) {
                        alertaResponseOkDialog();
                    } else {
                        // Token errors are matched in retorno here, while the other handlers match
                        // log. "No se encontro residente" and the default case both show log in
                        // the error dialog.
                        switch (response.body().retorno) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("panic");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("panic");
                                updateToken();
                                break;
                            case "No se encontro residente":
                                alertaResponseErrorDialog(response.body().log);
                                break;
                            default:
                                alertaResponseErrorDialog(response.body().log);
                                break;
                        }

                        // This second switch runs after the first, so a resident who is not
                        // enabled first sees the error dialog and is then sent to login.
                        switch (response.body().log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Shows the server log in the error dialog when reading the answer fails, or
                    // the failure text when the answer has no body.
                    alertaResponseErrorDialog(response.body() != null ? response.body().log
                            : "Ha ocurrido un error y su aviuso no pudo ser enviado. Intente de nuevo");
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // The message depends on the connection. The error dialog's send button allows a
                // manual retry, and no action is stored for the failure screens.
                hideProgress();
                if (isNetDisponible()) {
                    alertaResponseErrorDialog("Ha ocurrido un error y su aviuso no pudo ser enviado. " +
                            "Intente de nuevo");
                } else {
                    alertaResponseErrorDialog("Dispositivo sin internet, Intente de nuevo");
                }
            }
        });
    }

    /**
     * Builds the alert body: document, local date and time, and a timestamp id. It returns null if
     * the JSON cannot be built.
     */
    public RequestBody getRequestPanic() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("dniRes", Data.getDocument());
            jsonObject.put("fechaPanic", getfecha());
            jsonObject.put("horaPanic", getHora());
            jsonObject.put("idPanic", getIdPanic());
        } catch (JSONException e) {
            return null;
        }

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * With "SS", SimpleDateFormat prints the milliseconds with at least two digits, so the id is
     * 16 or 17 characters long. At 14:05:09.007 it ends in "14050907", and at 14:05:09.123 it ends
     * in "140509123". GMT-3 is a fixed offset with no daylight shift.
     */
    private String getIdPanic() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-3"));

        return simpleDateFormat.format(date);
    }

    /**
     * Day-month-year with dashes at GMT-3. This method, getHora and getIdPanic each read their own
     * Date, so calls made across a minute boundary can disagree.
     */
    private String getfecha() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-3"));

        return simpleDateFormat.format(date);
    }

    /**
     * Uses 24-hour hours and minutes, so 9:05 in the evening gives "21:05" and 9:05 in the morning
     * gives "09:05".
     */
    private String getHora() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-3"));

        return simpleDateFormat.format(date);
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    /**
     * Callers set this before asking for a token or showing a failure screen, so the resumed
     * action matches the request that failed.
     */
    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    @Override
    public void onPostTimeFailInternet() {
        // Called when the no-internet retry timer ends, and it reruns the stored action. "panic"
        // has no case here, because alert retries go through the error dialog's send button.
        hideInternet();
        switch (getActionPostProgress()) {
            case "home":
                setHomeMenu();
                break;
            case "openAccess247":
                openAccess247();
                break;
            case "FCMToken":
                callFCMService();
                break;
            case "puestoAccesoPinQR":
                getPuestoAccesoPinCuenta();
                break;
            case "ValidarPin":
                validarPinResidente(validarPin);
                break;
        }
    }

    @Override
    public void onPostTimeFailApp() {
        // Same dispatch as onPostTimeFailInternet, but for the app-failure screen.
        hideFailApp();
        switch (getActionPostProgress()) {
            case "home":
                setHomeMenu();
                break;
            case "openAccess247":
                openAccess247();
                break;
            case "FCMToken":
                callFCMService();
                break;
            case "puestoAccesoPinQR":
                getPuestoAccesoPinCuenta();
                break;
            case "ValidarPin":
                validarPinResidente(validarPin);
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A dialog restored when the screen is recreated is the one its callbacks dismiss.
        if (fragment instanceof FragmentSugerencias) {
            sugerencias = (FragmentSugerencias) fragment;
        } else if (fragment instanceof FragmentValidarPinQR) {
            validarPinQR = (FragmentValidarPinQR) fragment;
        }
    }

    @Override
    public void onFinishDialog() {
        // Closes the suggestion dialog without sending anything.
        if (sugerencias != null) {
            sugerencias.dismiss();
        }
    }

    @Override
    public void onAceptDialog(String valoracion, String sugerencia) {
        // The suggestion is sent before the dialog closes, and the send uses only the two strings,
        // not the dialog.
        enviarSugerencia(valoracion, sugerencia);
        if (sugerencias != null) {
            sugerencias.dismiss();
        }
    }

    /**
     * Metodo que genera la llamada a servicio para poder enviar la sugerencia que ha generado el
     * residente
     **/
    private void enviarSugerencia(String valoracion, String sugrencias) {
        // The body carries the account, token, resident name and document, the rating and text,
        // and the fixed app name "OLIMPOSOFT".
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("nombreCliente", Data.getResidentName());
            jsonObject.put("codCliente", Data.getDocument());
            jsonObject.put("valoracion", valoracion);
            jsonObject.put("sugerencia", sugrencias);
            jsonObject.put("app", "OLIMPOSOFT");
        } catch (JSONException e) {
            return;
        }

        RequestBody request = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

        SugerenciaService.nuevaSugerencia(request, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                hideProgress();
                try {
                    // "ok" shows a non-cancelable thank-you dialog whose OK button only closes it.
                    // A non-ok answer shows retorno as a toast, and an exception shows its
                    // message.
                    if (response.body().estado.equals("ok")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setTitle("" + Data.getResidentName())
                                .setMessage("Gracias por enviarnos tu sugerencia, esto nos ayudará a mejorar OlimpoSoft.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setCancelable(false)
                                .show()
                                .create();
                    } else {
                        Toast.makeText(HomeActivity.this, "" + response.body().retorno, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(HomeActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                restorePanicButton();
                // The toast uses fail_app when a network exists and fail_internet otherwise. No
                // action is stored for a retry.
                Toast.makeText(HomeActivity.this, isNetDisponible() ? R.string.fail_app : R.string.fail_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFinishValidarPinDialog() {
        // validarPinQR is created in getPuestoAccesoPinCuenta, just before the dialog that calls
        // this is shown, or taken in onAttachFragment when the dialog is restored.
        validarPinQR.dismiss();
    }

    @Override
    public void onAceptValidarPinDialog(final String pin) {
        // The dialog is dismissed before the check runs, and the PIN is passed on as typed.
        validarPinQR.dismiss();
        validarPinResidente(pin);
    }

    private void validarPinResidente(final String pin) {
        showProgress();
        hidePanicButton();
        // The PIN is stored before the request, so the token refresh and retry paths send it
        // again.
        validarPin = pin;
        PinResindenteService.validarPinResidente(pin, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    hideProgress();
                    restorePanicButton();
                    // Two levels are checked: estado tells whether the request worked, and retorno
                    // tells whether the PIN matched. Only "ok" at both levels opens the QR screen,
                    // carrying the PIN as the extra "pin".
                    if (response.body().estado.equals("ok")) {
                        if (response.body().retorno.equals("ok")) {
                            Intent intent = new Intent(HomeActivity.this, CodeQRActivity.class);
                            intent.putExtra("pin", pin);
                            startActivity(intent);
                        } else {
                            Toast.makeText(HomeActivity.this, "El PIN ingresado no es válido", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Token errors refresh the token and resume with "ValidarPin". An invalid
                        // resident ends the session, an empty log is ignored, and any other log is
                        // shown as a toast.
                        switch (response.body().log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("ValidarPin");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("ValidarPin");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            case "":
                                break;
                            default:
                                Toast.makeText(HomeActivity.this, "" + response.body().log, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // An unreadable answer leaves "ValidarPin" pending, so the failure screen's
                    // retry checks the same stored PIN again.
                    setActionPostProgress("ValidarPin");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                restorePanicButton();
                setActionPostProgress("ValidarPin");

                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Hides the panic button during a request; restorePanicButton shows it again.
     */
    private void hidePanicButton() {
        floatinbtnPanic.hide();
    }

    /**
     * Returns the button to the state the last menu load decided. Unlike
     * validaVisibilitiFloatBtnPanic, it also hides the button when the flag is false. It runs
     * after each request that hid the button and in enviarSugerencia's failure path.
     */
    private void restorePanicButton() {
        if (isVistibleBtnFloatAlert) {
            floatinbtnPanic.show();
        } else {
            floatinbtnPanic.hide();
        }
    }
}
