/*
 * Shows the installations fetched from InstallationService and opens CreateReservationActivity for
 * the one tapped, passing a successful reservation back to its own caller. Loading goes through
 * actionInstallationService. Its answer either fills the RecyclerView, shows the empty label,
 * sends the user to LoginActivity, or asks for a new token. The token answer arrives in this
 * activity's own onResponse, which saves the token and reloads. Request failures show an internet
 * or app-failure view, and their retry buttons lead to the onPostTime callbacks, which hide that
 * view and call actionInstallationService again.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.adapter.InstallationAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Installation;
import com.lorranex.android.olymposoft.service.InstallationService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own Callback<TokenResult>, so requestToken(this) delivers token answers to the
 * onResponse/onFailure pair at the end of the class, apart from the anonymous callback used for
 * the list.
 */
public class InstallActivity extends OlympoSoftActivity implements OnListInteractionListener,
                                                                  View.OnClickListener,
                                                                  interfaceProgressTime,
                                                                  Callback<TokenResult> {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView btnFailInternet, btnFailApp;
    /**
     * Holds the last list received with estado "ok"; it is replaced on each successful load and
     * handed to the adapter as is.
     */
    private List<Installation> installations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so the screen is built and loading starts
        // without waiting for the user's answer.
        hasPermition();
        setContentView(R.layout.activity_installation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        // The first load runs at creation; later loads come from retries and from a token refresh.
        actionInstallationService();

    }

    //Metodo para llamar al servicio
    private void actionInstallationService() {

        // Shown before every list request, including the ones repeated after a token refresh.
        showProgress();

        InstallationService.request(new Callback<TablasResult<Installation>>(){
            @Override
            public void onResponse(Call<TablasResult<Installation>> call, Response<TablasResult<Installation>> response) {
                try {
                    // A null body or a null log makes this switch throw NullPointerException,
                    // which the catch turns into the app-failure view; any log not listed here
                    // falls through to the estado check.
                    switch (response.body().resultado.log){
                        // Both token errors fetch a fresh token, with the progress still shown; its
                        // answer saves it and calls actionInstallationService again.
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            requestToken(InstallActivity.this);
                            return;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            requestToken(InstallActivity.this);
                            return;
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            // Clears the stored token as well as the login flag, while the "no
                            // habilitado" case below keeps the token.
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(InstallActivity.this, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task, so
                            // back from it does not return to this list.
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                        case "Residente no habilitado para usar app":
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent int_error_logueo = new Intent(InstallActivity.this, LoginActivity.class);
                            // The token callback at the end of the class sends the same key and
                            // text, so both paths reach the login screen the same way.
                            int_error_logueo.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            int_error_logueo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(int_error_logueo);
                            finish();
                            break;
                    }
                    // Only the token cases return, so this estado check also runs for the ones that
                    // opened login.
                    if (response.body().resultado.estado.equals("ok")) {
                        hideProgress();
                        // An empty list still gets an adapter, and the empty label is then made
                        // visible; with, say, 3 items only the adapter is set and the label keeps
                        // its layout visibility.
                        installations = response.body().data;
                        recyclerView.setAdapter(new InstallationAdapter(installations, InstallActivity.this));
                        if (response.body().data.size() == 0) findViewById(R.id.tv_empty_Installation_list).setVisibility(View.VISIBLE);
                    } else {
                        hideProgress();
                        // Any estado other than "ok" is shown as an empty list rather than as a
                        // failure.
                        findViewById(R.id.tv_empty_Installation_list).setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Installation>> call, Throwable t) {
                hideProgress();
                // With a connection the failure is shown as an app failure, and without one as an
                // internet failure; each view has its own retry button.
                if (isNetDisponible()){
                    showFailApp();
                }else{
                    showInternet();
                }
            }
        });
    }

    private void hasPermition(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checked only on API 23 and up, where runtime permissions exist; request code 3
            // identifies the answer.
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
            }
        }
    }

    @Override
    public void onListInteraction(Object item, int position) {
        // The cast expects the adapter to report only Installation items; any other type throws
        // ClassCastException.
        Installation installation = (Installation) item;

        Intent intent = new Intent(this, CreateReservationActivity.class);
        intent.putExtra("id_installation", installation.getId());
        intent.putExtra("name_installation", installation.getName());
        intent.putExtra("cost_installation", installation.getCost());
        // Started for a result so that onActivityResult can close this screen after a successful
        // reservation.
        startActivityForResult(intent, RequestConst.SELECT_INSTALLATIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for this request code is passed up; any other result leaves the list open
        // for another choice.
        if (requestCode == RequestConst.SELECT_INSTALLATIONS && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnFailInternet:{
                // Passes this activity as the interfaceProgressTime whose onPostTimeFailInternet
                // below hides the view and reloads.
                executeProgressTimeFailInternet(this);
                break;
            }
            case R.id.btnFailApp:{
                executeProgressTimeFailApp(this);
                break;
            }
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // The failure view is hidden first; actionInstallationService then shows progress itself.
        hideInternet();
        actionInstallationService();
    }

    @Override
    public void onPostTimeFailApp() {
        hideFailApp();
        actionInstallationService();
    }





    //Metodos para interfaz retrofit con la respuesta servicio token
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            // After an "ok" token the list reload starts. Otherwise the log is checked; an unknown
            // or null log shows the app-failure view.
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                actionInstallationService();
                return;
            }
            switch (response.body().getResultado().log){
                case "Residente no habilitado para usar app":
                    hideProgress();
                    Data.saveLogedIn(false);
                    Intent int_error_logueo = new Intent(InstallActivity.this, LoginActivity.class);
                    int_error_logueo.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                    int_error_logueo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(int_error_logueo);
                    finish();
                    break;
                default:
                    showFailApp();
                    break;
            }
        }catch (Exception e){
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Picks the failure view by network state, as the list callback does.
        if (isNetDisponible()){
            showFailApp();
        }else{
            showInternet();
        }
    }
}
