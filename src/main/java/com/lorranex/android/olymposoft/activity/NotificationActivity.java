/*
 * Shows one notification, taken either whole from the "notification" intent extra or, when that
 * extra is absent, fetched by the id in the "notificationId" extra. getContentNotification loads
 * it and hands it to showNotification, which fills the title, subtitle and icon. Through
 * createArrayString it also fills either a plain detail text or a set of fields split from the
 * detail. An expired token leads to requestToken with this activity as the callback, and that
 * callback saves the new token and fetches again. isOpenNotification records which way the screen
 * was opened, and going back from a fetched one opens NotificationsActivity.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Notification;
import com.lorranex.android.olymposoft.service.NotificationsService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends OlympoSoftActivity implements View.OnClickListener, interfaceProgressTime,
                                                        Callback<TokenResult>{

    /**
     * Set either from the intent or from the first row of the fetch; showNotification and
     * createArrayString read it.
     */
    private Notification notification;
    private TextView btnFailInternet, btnFailApp;
    private boolean isOpenNotification;
    /**
     * Stays 0 when the whole notification came in the intent; the token callback uses 0 to skip
     * fetching.
     */
    private int notificationId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Progress is shown on both paths, and showNotification hides it once the views are
        // filled.
        showProgress();

        notification = (Notification) this.getIntent().getSerializableExtra("notification");
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        if (notification == null) {
            // The id arrives as a string and is parsed, so it must hold a decimal integer.
            notificationId = Integer.parseInt(getIntent().getStringExtra("notificationId"));
            setIsOpenNotification(false);
            getContentNotification(notificationId);
        }else {
            setIsOpenNotification(true);
            showNotification();
        }
    }

    //Metodo para obtener el contenido de la notificacion por su id
    private void getContentNotification (int notificationId){
        NotificationsService.requestNotification(notificationId, new Callback<TablasResult<Notification>>() {
            @Override
            public void onResponse(Call<TablasResult<Notification>> call, Response<TablasResult<Notification>> response) {
                try {
                    if (response.body().resultado.estado.equals("ok")){
                        // Only the first row is used; an empty list throws
                        // IndexOutOfBoundsException, which the catch turns into the app-failure
                        // view.
                        notification = response.body().data.get(0);
                        showNotification();
                    } else {
                        // Only the expired-token log refreshes here, and any other log falls to
                        // the default failure view; a null log throws and reaches the catch.
                        switch (response.body().resultado.log){
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                updateToken();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabilitado = new Intent(NotificationActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                // NEW_TASK with CLEAR_TASK starts the login screen in a fresh
                                // task, so back from it does not return here.
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;
                            default:
                                showFailApp();
                                break;
                        }
                    }
                }catch (Exception e){
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Notification>> call, Throwable t) {
                hideProgress();
                if (isNetDisponible()){
                    showFailApp();
                }else{
                    showInternet();
                }
            }
        });
    }

    private void updateToken(){
        // Progress covers the token request; the fetch or the failure view comes from the token
        // callbacks below.
        showProgress();
        requestToken(this);
    }

    public boolean getIsOpenNotification() {
        return isOpenNotification;
    }

    public void setIsOpenNotification(boolean isOpenNotification) {
        this.isOpenNotification = isOpenNotification;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Only when opened by id: after the default back handling finishes this screen, the
        // notifications list is started with status "false".
        if (!getIsOpenNotification()){
            Intent intent = new Intent(NotificationActivity.this, NotificationsActivity.class);
            intent.putExtra("status", "false");
            startActivity(intent);
        }
    }

    /**
     * The title is joined with "" so a null title shows as "null"; the subtitle joins the hour and
     * the formatted date with " - ".
     */
    private void showNotification(){
        ((TextView)findViewById(R.id.notification_title)).setText(""+ notification.getTitle());
        ((TextView)findViewById(R.id.notification_subtitle)).setText(notification.getHora() +" - "+ notification.getFormatedDate());
        createArrayString(notification.getDetail(), notification.getTitle());
        ImageView imageView = findViewById(R.id.notification_image);
        imageView.setImageDrawable(notification.getIcon(0));
        // Progress is hidden only after every view is set, on both the intent path and the fetch
        // path.
        hideProgress();
    }

    /**
     * Chooses between the plain detail view and the split-field view: without a notType the title
     * decides, and with one the type code decides.
     */
    private void createArrayString(String notTextDetail, String title){
        LinearLayout contentNotification = findViewById(R.id.contentNotification);
        LinearLayout contentAceptarRechazar = findViewById(R.id.contentAceptarRechazar);

        TextView notTextViewDetail = findViewById(R.id.descripNotificaion);
        TextView namePerIngre = findViewById(R.id.namePerIngre);
        TextView dniPers = findViewById(R.id.dniPers);
        TextView puesto = findViewById(R.id.puesto);
        TextView typeAuto = findViewById(R.id.typeAuto);

        if (notification.getNotType() == null){
            // An exact, case-sensitive title match selects the split-field layout.
            if (title.equals("Aceptar/Rechazar Ingreso")) {
                contentNotification.setVisibility(View.GONE);
                contentAceptarRechazar.setVisibility(View.VISIBLE);

                // The detail is a ";"-separated record; indices 4, 5, 8 and 9 fill namePerIngre,
                // dniPers, puesto and typeAuto. For "a;b;c;d;e;f" only the first two get "e" and
                // "f". Indices 8 and 9 throw, so the catches leave them empty. split also drops
                // trailing empty parts, so "a;b;c;d;e;f;;;;" gives the same 6 parts.
                String[] notArray = notTextDetail.split(";");

                String namePerIngre_ = "";
                try {
                    namePerIngre_ = notArray[4];
                }catch (Exception e){}

                String dniPers_ = "";
                try {
                    dniPers_ = notArray[5];
                }catch (Exception e){}

                String puesto_ = "";
                try {
                    puesto_ = notArray[8];
                }catch (Exception e){}

                String typeAuto_ = "";
                try {
                    typeAuto_ = notArray[9];
                }catch (Exception e){}

                namePerIngre.setText(namePerIngre_);
                dniPers.setText(dniPers_);
                puesto.setText(puesto_);
                typeAuto.setText(typeAuto_);

            }else {
                contentNotification.setVisibility(View.VISIBLE);
                contentAceptarRechazar.setVisibility(View.GONE);
                notTextViewDetail.setText(notTextDetail);
            }
        }else {

            switch (notification.getNotType()){
                // "L" replaces the title set by showNotification and shows the same split fields
                // as the untyped accept/reject case.
                case "L":
                    ((TextView)findViewById(R.id.notification_title)).setText( "Llamado autorización de ingreso.");
                    contentNotification.setVisibility(View.GONE);
                    contentAceptarRechazar.setVisibility(View.VISIBLE);

                    String[] notArray = notTextDetail.split(";");

                    String namePerIngre_ = "";
                    try {
                        namePerIngre_ = notArray[4];
                    }catch (Exception e){}

                    String dniPers_ = "";
                    try {
                        dniPers_ = notArray[5];
                    }catch (Exception e){}

                    String puesto_ = "";
                    try {
                        puesto_ = notArray[8];
                    }catch (Exception e){}

                    String typeAuto_ = "";
                    try {
                        typeAuto_ = notArray[9];
                    }catch (Exception e){}

                    namePerIngre.setText(namePerIngre_);
                    dniPers.setText(dniPers_);
                    puesto.setText(puesto_);
                    typeAuto.setText(typeAuto_);
                    break;
                // "E", "I", "RN", "RA", "RE" and "RR" all show the detail as plain text in
                // contentNotification.
                case "E":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);
                    notTextViewDetail.setText(notTextDetail);
                    break;
                case "I":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);
                    notTextViewDetail.setText(notTextDetail);
                    break;
                case "RN":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);
                    notTextViewDetail.setText(notTextDetail);
                    break;
                case "RA":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);

                    notTextViewDetail.setText(notTextDetail);
                    break;
                case "RE":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);
                    notTextViewDetail.setText(notTextDetail);
                    break;
                case "RR":
                    contentNotification.setVisibility(View.VISIBLE);
                    contentAceptarRechazar.setVisibility(View.GONE);
                    notTextViewDetail.setText(notTextDetail);
                    break;
                // An unknown type changes no visibility, so both layouts keep whatever the layout
                // file sets.
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnFailApp:{
                // Passes this activity as the interfaceProgressTime whose onPostTime methods below
                // hide the view and fetch again.
                executeProgressTimeFailApp(this);
                break;
            }
            case R.id.btnFailInternet:{
                executeProgressTimeFailInternet(this);
                break;
            }
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        hideInternet();
        // Retries fetch by the stored id; notificationId is 0 when the notification came from the
        // intent.
        getContentNotification(notificationId);
    }

    @Override
    public void onPostTimeFailApp() {
        hideFailApp();
        getContentNotification(notificationId);
    }




    //Metodos para interfaz retrofit con la respuesta servicio token
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                // The URL version from the token answer is stored along with the token.
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());
                // Fetches again only when the screen was opened by id.
                if (notificationId != 0)getContentNotification(notificationId);
            }else{
                // A null log throws here and reaches the catch, which shows the app-failure view.
                switch (response.body().getResultado().log){
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabilitado = new Intent(NotificationActivity.this, LoginActivity.class);
                        intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabilitado);
                        finish();
                        break;
                }
                showFailApp();
            }
        }catch (Exception e){
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Hides the progress shown by updateToken before picking the failure view by network
        // state.
        hideProgress();
        if (isNetDisponible()){
            showFailApp();
        }else{
            showInternet();
        }
    }
}
