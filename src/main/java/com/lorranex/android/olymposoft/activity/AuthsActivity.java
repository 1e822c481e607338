/*
 * Lists the resident's access authorizations, lets the user delete one after a confirmation
 * dialog, and opens event creation from the floating button. Each server reply is judged by its
 * log text first: an invalid or expired token makes the activity call requestToken with itself as
 * the callback, and once a new token arrives the action named in actionPostProgress is run again.
 * Other failures show either the no-internet panel or the app-failure panel. Their retry buttons
 * start a timed progress whose callbacks replay that same named action. A "Residente no válido"
 * reply clears the stored token and login flag and restarts at the login screen in a new task.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.adapter.AuthAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Auth;
import com.lorranex.android.olymposoft.service.AuthsService;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing Callback<TokenResult> lets this activity be passed to requestToken, so the
 * onResponse and onFailure at the end handle every token refresh started here.
 */
public class AuthsActivity extends OlympoSoftActivity implements OnListInteractionListener, View.OnClickListener, interfaceProgressTime, Callback<TokenResult> {

    private TextView btnFailInternet;
    private TextView btnFailApp;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private List<Auth> auths;
    private View view;

    /**
     * Holds "RequestAuth", "deleteAuth" or "token", the step to replay after a refresh or retry;
     * the initial empty string matches no case, so retry callbacks do nothing until some failure
     * sets it.
     */
    private String actionPostProgress = "";

    /**
     * Set by every list tap, before the isForDelete check, so a delete can be replayed after a
     * token refresh or retry once the original argument is gone.
     */
    private Auth authDelete = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auths);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        view = findViewById(R.id.progress);

        getRequestAuth();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CREATE_EVENT pairs with the check in onActivityResult, where RESULT_OK
                // recreates the activity so the list is fetched again.
                startActivityForResult(new Intent(AuthsActivity.this, CreateEventActivity.class), RequestConst.CREATE_EVENT);
            }
        });
    }

    /**
     * Fetches the list and either fills the adapter, starts a token refresh, sends the user to
     * login, or shows a failure panel; every path hides the progress that was shown first.
     */
    private void getRequestAuth(){
        showProgress();
        AuthsService.request(new Callback<TablasResult<Auth>>() {
            @Override
            public void onResponse(Call<TablasResult<Auth>> call, Response<TablasResult<Auth>> response) {
                hideProgress();

                try {
                    // A null body on an HTTP error, or a null log, throws here and lands in the
                    // catch below as an app failure.
                    switch (response.body().resultado.log){
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            actionPostProgress = "RequestAuth";
                            showProgress();
                            requestToken(AuthsActivity.this);
                            return;
                        // For example, a "Token vencido" log sets "RequestAuth" and refreshes the
                        // token; return skips the list handling, and the token onResponse later
                        // calls getRequestAuth again with the saved token.
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            actionPostProgress = "RequestAuth";
                            showProgress();
                            requestToken(AuthsActivity.this);
                            return;
                        // This case breaks rather than returns, so the estado check below still
                        // runs after finish() has been called.
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(AuthsActivity.this, LoginActivity.class);
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                        // Unlike the case above, the token is kept; the message travels to the
                        // login screen under the "NoHabiitado" key.
                        case "Residente no habilitado para usar app":
                            hideProgress();
                            Data.saveLogedIn(false);
                            Intent intentNoHabilitado = new Intent(AuthsActivity.this, LoginActivity.class);
                            intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                            intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoHabilitado);
                            finish();
                            break;
                    }

                    // An error estado or a missing data list counts as an app failure whose retry
                    // fetches the list again.
                    if(response.body().resultado.estado.equals("error") || response.body().data == null){
                        actionPostProgress = "RequestAuth";
                        showFailApp();
                    }else{
                        // The empty label is hidden first so a reload clears it, then shown again
                        // only when the server returns zero items.
                        findViewById(R.id.tv_empty_auths_list).setVisibility(View.GONE);
                        auths = response.body().data;
                        // The adapter gets this activity as its listener, so item taps arrive in
                        // onListInteraction.
                        recyclerView.setAdapter(new AuthAdapter(auths, AuthsActivity.this));

                        if(response.body().data.size() == 0) {
                            findViewById(R.id.tv_empty_auths_list).setVisibility(View.VISIBLE);
                        }
                    }
                }catch(Exception e){
                    // Any exception while reading the reply, such as a missing body, is treated
                    // like an error estado.
                    actionPostProgress = "RequestAuth";
                    showFailApp();
                }

            }

            @Override
            public void onFailure(Call<TablasResult<Auth>> call, Throwable t) {
                hideProgress();
                actionPostProgress = "RequestAuth";
                // A failed call shows the app panel if the network is up, otherwise the
                // no-internet panel.
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recreating runs onCreate again, which refetches the list so the newly created event
        // appears; a cancelled creation keeps the current list.
        if (requestCode == RequestConst.CREATE_EVENT && resultCode == RESULT_OK) {
            recreate();
        }
    }

    @Override
    public void onListInteraction(Object object, int position) {
        // Only items marked isForDelete open the confirmation; taps on others do nothing visible.
        authDelete = (Auth) object;
        if(((Auth) object).isForDelete()){
            new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_auth)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAuth(authDelete);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Deletion goes through onListInteraction's dialog, so this callback is left empty.
     */
    @Override
    public void onListInteractionDelete(Object object, int position) {

    }

    /**
     * Sends the delete request for one authorization and, on success, removes it from the local
     * list and rebuilds the adapter instead of refetching from the server.
     */
    private void deleteAuth(Auth auth){
        showProgress();
        AuthsService.actionAuth(getRequest(auth.getId()), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                hideProgress();

                try{
                    switch (response.body().log){
                        case "Error al obtener entorno de trabajo. Error:Token no válido":
                            actionPostProgress = "deleteAuth";
                            showProgress();
                            requestToken(AuthsActivity.this);
                            return;
                        case "Error al obtener entorno de trabajo. Error:Token vencido":
                            actionPostProgress = "deleteAuth";
                            showProgress();
                            requestToken(AuthsActivity.this);
                            return;
                        case "Error al obtener entorno de trabajo. Error:Residente no válido":
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intentNoValido = new Intent(AuthsActivity.this, LoginActivity.class);
                            intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentNoValido);
                            finish();
                            break;
                    }

                    // An error estado keeps the item and arms a retry of this same delete through
                    // authDelete.
                    if(response.body().estado.equals("error")){
                        actionPostProgress = "deleteAuth";
                        showFailApp();
                    }else{
                        auths.remove(auth);
                        recyclerView.setAdapter(new AuthAdapter(auths, AuthsActivity.this));

                        // Deleting the last item shows the empty-list label.
                        if(auths.size() == 0) {
                            findViewById(R.id.tv_empty_auths_list).setVisibility(View.VISIBLE);
                        }
                    }

                    // The server's log text is shown after both the error and the success branch.
                    Toast.makeText(AuthsActivity.this, response.body().log, Toast.LENGTH_LONG).show();
                }catch(Exception e){
                    actionPostProgress = "deleteAuth";
                    showFailApp();
                }

            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                actionPostProgress = "deleteAuth";
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Builds {"modo":"B","cuenta":...,"token":...,"oAcceso":{"Id":id}} as a JSON body; on a
     * JSONException it returns null, which is passed on to actionAuth.
     */
    public RequestBody getRequest(String id){
        JSONObject parameters = new JSONObject();
        JSONObject oAccess = new JSONObject();

        try {
            parameters.put("modo", "B");
            parameters.put("cuenta", Data.getAccount());
            parameters.put("token", Data.getToken());

            oAccess.put("Id", id);

            parameters.put("oAcceso", oAccess);
        } catch (JSONException e) {
            return null;
        }

        return RequestBody.create(MediaType.parse("application/json"), parameters.toString());
    }

    @Override
    public void onClick(View v) {
        // Each retry button hides its own panel and starts the timed progress from
        // interfaceProgressTime, which later calls the matching onPostTime method below.
        switch (v.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;

            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
        }
    }

    /**
     * Replays whichever step failed last; a "deleteAuth" retry is skipped when no item was ever
     * tapped.
     */
    @Override
    public void onPostTimeFailInternet() {
        switch (getActionPostProgress()){
            case "deleteAuth":
                if (authDelete != null) {
                    deleteAuth(authDelete);
                }
                break;
            case "RequestAuth":
                getRequestAuth();
                break;
            case "token":
                requestToken(this);
                break;
        }
    }

    /**
     * Same replay as after the internet panel, so both retry buttons behave alike.
     */
    @Override
    public void onPostTimeFailApp() {
        switch (getActionPostProgress()){
            case "deleteAuth":
                if (authDelete != null) {
                    deleteAuth(authDelete);
                }
                break;
            case "RequestAuth":
                getRequestAuth();
                break;
            case "token":
                requestToken(this);
                break;
        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    /**
     * Handles the token reply started by requestToken; the new token is saved before any replay,
     * so the repeated call carries it.
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try{
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());

                // A successful refresh can still report that the resident may not use the app,
                // which sends the user to login with that message.
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabilitado = new Intent(AuthsActivity.this, LoginActivity.class);
                        intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabilitado);
                        finish();
                        break;
                }

                // "token" has no case here, so a refresh that was itself retried from a failure
                // panel replays nothing further after it succeeds.
                switch (getActionPostProgress()){
                    case "deleteAuth":
                        if (authDelete != null) {
                            deleteAuth(authDelete);
                        }
                        break;
                    case "RequestAuth":
                        getRequestAuth();
                        break;
                }
            } else {
                // A non-ok estado or an unreadable reply hides the internet panel first so only
                // the app panel shows, with "token" armed so its retry asks for a token again.
                setActionPostProgress("token");
                hideInternet();
                showFailApp();
            }
        }catch(Exception e){
            setActionPostProgress("token");
            hideInternet();
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // A failed refresh arms "token" and picks the panel from the current network state.
        hideProgress();
        setActionPostProgress("token");
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }
}
