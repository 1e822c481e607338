/*
 * Loads the user's claims from ClaimsService and lists them in a RecyclerView through
 * ClaimAdapter. Tapping a claim opens its detail screen, the floating button opens claim creation,
 * and an "ok" result from either screen recreates this one so the list reloads. Deleting asks for
 * confirmation, then sends a JSON request with mode "B", the account, the current token and the
 * claim ID. Each request that meets a token error or a failure records its name in
 * actionPostProgress. The token callback and both retry panels replay the action named there, so
 * those name strings must match every switch below.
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
import com.lorranex.android.olymposoft.adapter.ClaimAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Claim;
import com.lorranex.android.olymposoft.service.ClaimsService;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClaimsActivity extends OlympoSoftActivity implements OnListInteractionListener, View.OnClickListener, Callback<TokenResult>, interfaceProgressTime {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView btnFailInternet, btnFailApp;
    /**
     * List taken from the last successful load; the adapter is built over this same list, and a
     * delete removes the entry from it before a new adapter is set.
     */
    private List<Claim> claims;
    /**
     * Holds "requestClaimsService" or "deleteClaim"; the initial empty value matches no case, so a
     * token result or retry before any failure replays nothing.
     */
    private String actionPostProgress = "";
    /**
     * Set when a claim is deleted, so a "deleteClaim" retry acts on the claim the user confirmed.
     */
    private Claim claim = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.list);
        // The list is rebuilt by swapping adapters, so item changes never resize the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(ClaimsActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        // The first load starts before the button listener is set; recreate() runs onCreate again
        // and so reloads the list.
        requestClaimsService();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ClaimsActivity.this, CreateClaimActivity.class);
                // The create screen's result is handled in onActivityResult, which reloads on
                // RESULT_OK.
                startActivityForResult(i, RequestConst.CREATE_CLAIM);
            }
        });
    }

    private void requestClaimsService() {
        showProgress();
        ClaimsService.request(new Callback<TablasResult<Claim>>() {
            @Override
            public void onResponse(Call<TablasResult<Claim>> call, Response<TablasResult<Claim>> response) {
                try {
                    // A null body or null resultado throws here and falls into the catch, which
                    // records this load for retry.
                    if (response.body().resultado.estado.equals("ok")) {
                        hideProgress();

                        claims = response.body().data;

                        recyclerView.setAdapter(new ClaimAdapter(claims, ClaimsActivity.this));

                        // The empty-list text is only ever made visible in this code; a recreate
                        // resets the layout to its default.
                        if (response.body().data.size() == 0) {
                            findViewById(R.id.tv_empty_claims_list).setVisibility(View.VISIBLE);
                        }
                    } else {
                        switch (response.body().resultado.log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                // Both token errors record this load before asking for a token, so
                                // the token callback runs it again.
                                setActionPostProgress("requestClaimsService");
                                requestToken(ClaimsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no v\u00e1lido":
                                setActionPostProgress("requestClaimsService");
                                requestToken(ClaimsActivity.this);
                                break;
                            // The account is logged out but the token is kept, and LoginActivity
                            // gets the message as an extra.
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(ClaimsActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            // The stored token is cleared along with the login flag, and the flags
                            // start LoginActivity in a new task with the old back stack removed.
                            case "Error al obtener entorno de trabajo. Error:Residente no v\u00e1lido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(ClaimsActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            default:
                                hideProgress();
                                // An unrecognised error is shown as an empty list, with no
                                // message.
                                findViewById(R.id.tv_empty_claims_list).setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } catch (Exception e) {
                    setActionPostProgress("requestClaimsService");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Claim>> call, Throwable t) {
                hideProgress();
                // Every transport failure records the load, so either retry button runs it again.
                setActionPostProgress("requestClaimsService");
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
        // Detail screens are also opened with CREATE_CLAIM, so an "ok" result from a detail screen
        // reloads the list too.
        if (requestCode == RequestConst.CREATE_CLAIM && resultCode == RESULT_OK)
            recreate();
    }

    @Override
    public void onListInteraction(Object item, int position) {
        // This local claim shadows the field; opening a detail leaves the delete target unchanged.
        Claim claim = (Claim) item;

        Intent intent = new Intent(ClaimsActivity.this, ClaimsDetailActivity.class);
        intent.putExtra("name_claim", claim.getClaimDescri());
        intent.putExtra("area_claim", claim.getAreaDescri());
        intent.putExtra("date_claim", claim.getDate());
        intent.putExtra("obser_claim", claim.getObs());
        intent.putExtra("id_claim", claim.getId());

        // The detail screen receives only these five text values, not the Claim object.
        startActivityForResult(intent, RequestConst.CREATE_CLAIM);
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {
        final Claim claim = (Claim) item;
        // Claims not marked for deletion ignore the delete gesture; no dialog is shown.
        if (claim.isForDelete()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_delete_claim)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteClaim(claim);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    private void deleteClaim(Claim claim) {
        // Remember the claim so a retry after a token refresh deletes the same one
        this.claim = claim;
        showProgress();
        // The request body is built at call time, so a replay after a token refresh carries the
        // token saved in onResponse.
        ClaimsService.actionClaim(getRequest(claim.getId()), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    if (response.body().estado.equals("ok")) {
                        hideProgress();
                        // Removal goes through List.remove(Object), so it depends on how Claim
                        // defines equality; the list is then shown through a fresh adapter.
                        claims.remove(claim);
                        recyclerView.setAdapter(new ClaimAdapter(claims, ClaimsActivity.this));
                        if (claims.size() == 0) {
                            findViewById(R.id.tv_empty_claims_list).setVisibility(View.VISIBLE);
                        }
                    } else {
                        switch (response.body().log) {
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("deleteClaim");
                                requestToken(ClaimsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no v\u00e1lido":
                                setActionPostProgress("deleteClaim");
                                requestToken(ClaimsActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no v\u00e1lido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(ClaimsActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(ClaimsActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                hideProgress();
                                // The server's log text is shown as-is for errors not matched
                                // above.
                                Toast.makeText(ClaimsActivity.this, response.body().log, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // A parse error records the delete so the app-failure retry deletes the same
                    // claim again.
                    setActionPostProgress("deleteClaim");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("deleteClaim");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Builds {"modo":"B","cuenta":account,"token":token,"oReclamo":{"ID":id}} from the values Data
     * holds at this moment.
     */
    public RequestBody getRequest(String id) {
        JSONObject object = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("modo", "B");
            request.put("cuenta", Data.getAccount());
            request.put("token", Data.getToken());

            object.put("ID", id);

            request.put("oReclamo", object);
        } catch (JSONException e) {
            // A JSON failure returns null instead of a body, and that null is passed on to
            // ClaimsService.actionClaim.
            return null;
        }
        MediaType mediaType = MediaType.parse("application/json");
        // The body is sent as UTF-8 JSON text through the okhttp3 create(MediaType, String)
        // overload.
        return RequestBody.create(mediaType, request.toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
     * Read by the token callback and both retry callbacks to choose which request to replay.
     */
    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                // The new token is saved before the replay, so getRequest builds the retried
                // delete with it.
                Data.saveToken(response.body().getToken());

                // The recorded action is not reset after a replay, so a later retry repeats the
                // same action.
                switch (getActionPostProgress()) {
                    case "requestClaimsService":
                        requestClaimsService();
                        break;
                    case "deleteClaim":
                        // The claim field is set only inside deleteClaim, so a null means no
                        // delete was ever attempted and nothing is replayed.
                        if(claim != null) {
                            deleteClaim(claim);
                        }
                        break;
                }
            } else {

                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intent = new Intent(ClaimsActivity.this, LoginActivity.class);
                        intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        // Any other token error shows the app-failure panel, whose retry replays
                        // the recorded action.
                        showFailApp();
                }
            }
        } catch (Exception e) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // No-internet retry: replays the recorded action in the same way as the token callback,
        // but without asking for a new token first.
        switch (getActionPostProgress()) {
            case "requestClaimsService":
                requestClaimsService();
                break;
            case "deleteClaim":
                if(claim != null) {
                    deleteClaim(claim);
                }
                break;
        }
    }

    @Override
    public void onPostTimeFailApp() {
        // App-failure retry: identical to the no-internet retry, so either panel resumes the same
        // pending request.
        switch (getActionPostProgress()) {
            case "requestClaimsService":
                requestClaimsService();
                break;
            case "deleteClaim":
                if(claim != null) {
                    deleteClaim(claim);
                }
                break;
        }
    }
}
